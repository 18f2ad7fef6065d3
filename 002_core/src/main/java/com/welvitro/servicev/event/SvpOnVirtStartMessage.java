package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.engine.VirtRunner;

/**
 * Posted once a Virt has started, with the runner that runs it.
 */
public class SvpOnVirtStartMessage<R extends VirtRunner> implements ReadyApiMessage {
    /**
     * Keeps a reference to the runner, so listeners see its current state, not a snapshot.
     */
    private final R virtRunner;

    public SvpOnVirtStartMessage(R virtRunner) {
        this.virtRunner = virtRunner;
    }

    public R getVirtRunner() {
        return virtRunner;
    }
}
