// Stand-in for the engine's mock-operation-removed event: written from this project's callers; not the engine itself.
package com.eviware.soapui.events.mock;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockOperation;

/**
 * An operation was removed from a mock service.
 */
public class MockOperationRemovedMessage {

    private final GenericMockService mockService;
    private final MockOperation operation;

    public MockOperationRemovedMessage(GenericMockService mockService, MockOperation operation) {
        this.mockService = mockService;
        this.operation = operation;
    }

    public boolean isForMe(GenericMockService service) {
        return mockService == service;
    }

    public MockOperation getOperation() {
        return operation;
    }
}
