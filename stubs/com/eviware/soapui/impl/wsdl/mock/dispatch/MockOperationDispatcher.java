// Stand-in for the engine's response dispatcher of a mock operation: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock.dispatch;

import com.eviware.soapui.model.mock.MockRequest;

/**
 * Picks which response of a mock operation answers a request.
 */
public interface MockOperationDispatcher {

    /**
     * The name of the chosen response, or null to let the operation answer with its default.
     */
    String selectResponseName(MockRequest request);
}
