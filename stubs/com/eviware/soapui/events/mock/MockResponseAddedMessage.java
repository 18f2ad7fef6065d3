// Stand-in for the engine's mock-response-added event: written from this project's callers; not the engine itself.
package com.eviware.soapui.events.mock;

import com.eviware.soapui.model.mock.GenericMockResponse;
import com.eviware.soapui.model.mock.GenericMockService;

/**
 * A response was added to an operation of a mock service.
 */
public class MockResponseAddedMessage {

    private final GenericMockService mockService;
    private final GenericMockResponse response;

    public MockResponseAddedMessage(GenericMockService mockService, GenericMockResponse response) {
        this.mockService = mockService;
        this.response = response;
    }

    public boolean isForMe(GenericMockService service) {
        return mockService == service;
    }

    public GenericMockResponse getResponse() {
        return response;
    }
}
