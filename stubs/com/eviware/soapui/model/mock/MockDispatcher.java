// Stand-in for the engine's mock dispatcher: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

import com.eviware.soapui.impl.wsdl.mock.DispatchException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers one servlet request from a mock service.
 */
public interface MockDispatcher {

    MockResult dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws DispatchException;
}
