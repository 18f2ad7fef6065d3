package com.welvitro.servicev.event;

import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.VirtResponse;

import java.util.List;

/**
 * Posted when a running Virt has answered a request. The protocol's message says how the exchange
 * is recorded: as one message exchange, or as a container of several messages.
 */
public abstract class SvpOnResponseMessage<R extends VirtRunner, Resp extends VirtResponse> implements ReadyApiMessage {
    /**
     * Subclasses decide how the exchange is recorded by overriding at most one of
     * getMessageContainer and getMessageExchange.
     */
    private final R virtRunner;
    private final Resp virtResponse;

    protected SvpOnResponseMessage(R virtRunner, Resp virtResponse) {
        this.virtRunner = virtRunner;
        this.virtResponse = virtResponse;
    }

    public R getVirtRunner() {
        return virtRunner;
    }

    public Resp getVirtResponse() {
        return virtResponse;
    }

    /**
     * The HTTP subclasses return an empty list, never null, when there are no results.
     */
    public abstract List<VirtAssertionResult> getVirtAssertionResults();

    /**
     * @return the messages of the exchange when it consists of several, else null.
     */
    public Object getMessageContainer() {
        // Overridden for JMS and left null by the HTTP messages.
        return null;
    }

    /**
     * @return the exchange when it is one request and its response, else null.
     */
    public MessageExchange getMessageExchange() {
        // Overridden by the HTTP messages and left null for JMS.
        return null;
    }
}
