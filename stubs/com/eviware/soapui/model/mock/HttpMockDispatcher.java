// Stand-in for the engine's HTTP mock dispatcher: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

import com.eviware.soapui.impl.support.AbstractHttpMockService;
import com.eviware.soapui.impl.support.BaseMockOperation;
import com.eviware.soapui.impl.support.BaseMockRequest;
import com.eviware.soapui.impl.support.BaseMockResult;
import com.eviware.soapui.impl.wsdl.mock.DispatchException;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockRunContext;
import com.eviware.soapui.impl.wsdl.monitor.jettyproxy.RequestRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers servlet requests from an HTTP mock service: picks the operation that matches the
 * request, writes the response it selects and keeps the latest results.
 */
public class HttpMockDispatcher implements MockDispatcher {

    private static final Logger log = LoggerFactory.getLogger(HttpMockDispatcher.class);
    private static final int MAX_RESULTS = 100;

    private final AbstractHttpMockService mockService;
    private final WsdlMockRunContext runContext;
    private final List<MockResult> results = new ArrayList<>();
    private volatile RequestRouter requestRouter;

    public HttpMockDispatcher(AbstractHttpMockService mockService, WsdlMockRunContext runContext) {
        this.mockService = mockService;
        this.runContext = runContext;
    }

    /**
     * A request that no operation matches (and that the service has no other answer for) fails
     * with a DispatchException and nothing written.
     */
    @Override
    public MockResult dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws DispatchException {
        try {
            BaseMockRequest mockRequest = mockService.createMockRequest(request, response, runContext);
            BaseMockResult result = mockService.createMockResult(mockRequest);
            BaseMockOperation<?> mockOperation = mockService.findMockOperation(mockRequest);
            if (mockOperation != null) {
                mockOperation.dispatch(mockRequest, result);
                return recordResult(result);
            }
            MockResult unmatched = mockService.dispatchUnmatched(mockRequest, result);
            if (unmatched != null) {
                return recordResult(unmatched);
            }
            throw new DispatchException("Missing operation for request [" + request.getMethod() + " "
                    + request.getPathInfo() + "] in mock service [" + mockService.getName() + "]");
        } catch (DispatchException e) {
            throw e;
        } catch (Exception e) {
            throw new DispatchException(e);
        }
    }

    /**
     * Answers the request with the result the given call makes, e.g. by routing it elsewhere.
     */
    public MockResult dispatchCustomRequest(HttpServletRequest request, HttpServletResponse response,
                                            Callable<MockResult> dispatch) throws DispatchException {
        try {
            MockResult result = dispatch.call();
            return result == null ? null : recordResult(result);
        } catch (DispatchException e) {
            throw e;
        } catch (Exception e) {
            throw new DispatchException(e);
        }
    }

    public RequestRouter getRequestRouter() {
        return requestRouter;
    }

    public void setRequestRouter(RequestRouter requestRouter) {
        this.requestRouter = requestRouter;
    }

    public synchronized int getMockResultCount() {
        return results.size();
    }

    public synchronized MockResult getMockResultAt(int index) {
        return results.get(index);
    }

    public synchronized void clearResults() {
        results.clear();
    }

    private MockResult recordResult(MockResult result) {
        synchronized (this) {
            results.add(result);
            while (results.size() > MAX_RESULTS) {
                results.remove(0);
            }
        }
        for (MockRunListener listener : mockService.getMockRunListeners()) {
            try {
                listener.onMockResult(result);
            } catch (Throwable e) {
                log.error("Error invoking MockRunListener.onMockResult", e);
            }
        }
        return result;
    }
}
