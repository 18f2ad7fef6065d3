package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RemoteVirtStateTest {

    @Test
    public void aRunningStateReadBackKeepsItsStartTimeAndCounters() throws Exception {
        RemoteVirtState state = new RemoteVirtState("virt");
        state.setRunning(true);
        state.setStartTime(1000L);
        state.addRequest();
        ObjectMapper mapper = new ObjectMapper();

        // Writing to JSON and reading back must keep the running flag, the start time and the
        // received count. One addRequest call makes the count 1.
        RemoteVirtState read = mapper.readValue(mapper.writeValueAsString(state), RemoteVirtState.class);

        assertTrue(read.isRunning());
        assertEquals(1000L, read.getStartTime());
        assertEquals(1, read.getReceived());
    }
}
