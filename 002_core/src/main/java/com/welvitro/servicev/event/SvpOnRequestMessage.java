package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.VirtRequest;

/**
 * Posted when a running Virt receives a request, before it answers.
 */
public class SvpOnRequestMessage<R extends VirtRunner, Req extends VirtRequest> implements ReadyApiMessage {
    /**
     * The type parameters let handlers subscribe to one protocol's subclass and get a typed runner
     * and request without casts.
     */
    private final R virtRunner;
    private final Req virtRequest;

    public SvpOnRequestMessage(R virtRunner, Req virtRequest) {
        this.virtRunner = virtRunner;
        this.virtRequest = virtRequest;
    }

    public R getVirtRunner() {
        return virtRunner;
    }

    public Req getVirtRequest() {
        return virtRequest;
    }
}
