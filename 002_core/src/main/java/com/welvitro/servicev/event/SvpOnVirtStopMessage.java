package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.engine.VirtRunner;

/**
 * Posted once a Virt has stopped, with the runner that ran it.
 */
public class SvpOnVirtStopMessage<R extends VirtRunner> implements ReadyApiMessage {
    /**
     * Keeps a reference to the runner, so listeners see its current state, not a snapshot.
     */
    private final R virtRunner;

    public SvpOnVirtStopMessage(R virtRunner) {
        this.virtRunner = virtRunner;
    }

    public R getVirtRunner() {
        return virtRunner;
    }
}
