package com.welvitro.servicev.core.model.impl.jms;

import com.welvitro.servicev.core.model.VirtRequest;

import javax.jms.Message;

/**
 * One JMS message received on the endpoint of a mock operation.
 */
public class JmsVirtRequest implements VirtRequest {
    /**
     * The operation whose endpoint received the message. It links the request to the responses
     * that can answer it.
     */
    private final JmsMockOperation mockOperation;
    private final Message message;

    public JmsVirtRequest(JmsMockOperation mockOperation, Message message) {
        this.mockOperation = mockOperation;
        this.message = message;
    }

    public JmsMockOperation getMockOperation() {
        return mockOperation;
    }

    public Message getMessage() {
        return message;
    }
}
