package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.model.mock.GenericMockRequest;

import javax.jms.Message;

/**
 * The mock service's view of a request message received by a JMS virt.
 */
public class JmsMockRequest implements GenericMockRequest {
    /**
     * Delegates to the virt request, so both views always return the same message.
     */
    private final JmsVirtRequest virtRequest;

    public JmsMockRequest(JmsVirtRequest virtRequest) {
        this.virtRequest = virtRequest;
    }

    public Message getMessage() {
        return virtRequest.getMessage();
    }

    public JmsVirtRequest getVirtRequest() {
        return virtRequest;
    }
}
