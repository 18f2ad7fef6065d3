// Stand-in for the engine's mock runner: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

import com.eviware.soapui.impl.wsdl.mock.DispatchException;
import com.eviware.soapui.model.Releasable;

/**
 * Runs a mock service: dispatches requests to it and keeps the results.
 */
public interface MockRunner<Req extends GenericMockRequest, Resp extends GenericMockResponse> extends Releasable {

    void start() throws Exception;

    void stop();

    boolean isRunning();

    MockRunContext getMockContext();

    MockResult<Req, Resp> dispatchRequest(Req request, Resp response) throws DispatchException;

    int getMockResultCount();

    MockResult<Req, Resp> getMockResultAt(int index);

    void setLogEnabled(boolean enabled);

    void clearResults();

    void setMaxResults(long maxResults);
}
