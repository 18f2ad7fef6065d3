// Stand-in for the engine's mock-operation-added event: written from this project's callers; not the engine itself.
package com.eviware.soapui.events.mock;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockOperation;

/**
 * An operation was added to a mock service.
 */
public class MockOperationAddedMessage {

    private final GenericMockService mockService;
    private final MockOperation operation;

    public MockOperationAddedMessage(GenericMockService mockService, MockOperation operation) {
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
