// Stand-in for the engine's HTTP mock request: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

import com.eviware.soapui.impl.rest.RestRequestInterface;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HTTP request received by a mock service, with the servlet response it is answered on.
 */
public interface MockRequest extends GenericMockRequest {

    HttpServletRequest getHttpRequest();

    HttpServletResponse getHttpResponse();

    RestRequestInterface.HttpMethod getMethod();

    String getPath();

    MockRunContext getRequestContext();
}
