// Stand-in for the engine's request router: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.monitor.jettyproxy;

import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResult;

/**
 * Passes a mock request on to a real endpoint and writes its answer into the result.
 */
public interface RequestRouter {

    void setRouteEndpoint(String routeEndpoint);

    void setVirtPath(String virtPath);

    void routeMockRequest(MockRequest mockRequest, MockResult mockResult) throws Exception;
}
