package com.welvitro.servicev.event.jms;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.impl.JmsMockService;

/**
 * Posted when a JMS virt has, or has not, connected to one of its endpoints.
 */
public class JmsEndpointConnectivityMessage implements ReadyApiMessage {
    private final String endpoint;
    private final JmsMockService mockService;
    private final String error;
    private final boolean connected;

    public JmsEndpointConnectivityMessage(String endpoint, JmsMockService mockService, boolean connected) {
        // Passes a null error, so error text is set only through the four-argument constructor.
        this(endpoint, mockService, null, connected);
    }

    public JmsEndpointConnectivityMessage(String endpoint, JmsMockService mockService, String error, boolean connected) {
        this.endpoint = endpoint;
        this.mockService = mockService;
        this.error = error;
        this.connected = connected;
    }
}
