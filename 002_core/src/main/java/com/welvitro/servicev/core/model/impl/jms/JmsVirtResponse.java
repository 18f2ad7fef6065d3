package com.welvitro.servicev.core.model.impl.jms;

import com.welvitro.servicev.core.model.VirtResponse;

/**
 * The answer of a JMS virt to one request: the mock result of handling it.
 */
public class JmsVirtResponse implements VirtResponse {
    private final JmsMockResult mockResult;

    /**
     * The request is accepted but not kept; only the mock result is stored.
     */
    public JmsVirtResponse(JmsVirtRequest request, JmsMockResult mockResult) {
        this.mockResult = mockResult;
    }

    public JmsMockResult getMockResult() {
        return mockResult;
    }
}
