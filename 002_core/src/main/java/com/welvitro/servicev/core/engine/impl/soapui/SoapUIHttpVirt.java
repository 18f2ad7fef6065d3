/*
 * Base for HTTP virts, meaning the REST and SOAP subclasses, that serve requests through a soapUI
 * AbstractHttpMockService. The constructor gives the mock service a facade that acts as both
 * MockDispatcher and MockRunner, builds the run context and the dispatcher from it, and wires an
 * HttpVirtRequestRouter into that dispatcher for route mode. A regular dispatch wraps the request
 * so its body can be read several times, and adds CORS headers when enabled. It then lets
 * MockRunListeners answer first, rejects paths outside the virt's path, and either dispatches
 * normally or tunnels the request to the route endpoint. Any exception is handed to the subclass's
 * errorDispatch. Most settings are read and written on the mock service, and changes to path and
 * route endpoint are also pushed to the router.
 */
package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.analytics.Analytics;
import com.eviware.soapui.analytics.ReadyApiActions;
import com.eviware.soapui.impl.support.AbstractHttpMockService;
import com.eviware.soapui.impl.support.BaseMockResult;
import com.eviware.soapui.impl.wsdl.mock.DispatchException;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockRunContext;
import com.eviware.soapui.impl.wsdl.monitor.SoapMonitorListenerCallBack;
import com.eviware.soapui.impl.wsdl.monitor.jettyproxy.HttpVirtRequestRouter;
import com.eviware.soapui.impl.wsdl.monitor.jettyproxy.RequestRouter;
import com.eviware.soapui.impl.wsdl.submit.HttpMessageExchange;
import com.eviware.soapui.impl.wsdl.support.assertions.AssertionsSupport;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.HttpMockDispatcher;
import com.eviware.soapui.model.mock.MockDispatcher;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResponse;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.mock.MockRunContext;
import com.eviware.soapui.model.mock.MockRunListener;
import com.eviware.soapui.model.mock.MockRunner;
import com.eviware.soapui.ready.LicenseCheckUtils;
import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.eviware.soapui.ready.virt.constraints.error.VirtError;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.engine.impl.AbstractVirt;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.VirtDispatchException;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.core.model.http.HttpVirtRequest;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;
import com.welvitro.servicev.core.model.http.impl.HttpVirtRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SoapUIHttpVirt<T extends AbstractHttpMockService> extends AbstractVirt<HttpVirtRunner, T, HttpVirtResponse, HttpVirtRequest> implements HttpVirt {

    private final WsdlMockRunContext mockRunContext;
    private final HttpMockDispatcher dispatcher;
    private RequestRouter requestRouter;
    private volatile boolean corsEnabled;

    /**
     * start, stop, release and setMaxResults do nothing here, and result counts and lookups come
     * from the runner's transaction log, not the dispatcher.
     */
    private class SoapUIMockRunnerFacade implements MockDispatcher, MockRunner<MockRequest, MockResponse> {

        @Override
        public void start() throws Exception { }

        @Override
        public void stop() { }

        @Override
        public boolean isRunning() {
            return SoapUIHttpVirt.this.isRunning();
        }

        @Override
        public MockRunContext getMockContext() {
            return mockRunContext;
        }

        @Override
        public MockResult dispatchRequest(HttpServletRequest httpServletRequest, HttpServletResponse servletResponse) throws DispatchException {
            return dispatcher.dispatchRequest(httpServletRequest, servletResponse);
        }

        @Override
        public MockResult<MockRequest, MockResponse> dispatchRequest(MockRequest mockRequest, MockResponse mockResponse) throws DispatchException {
            // The MockRequest form is reduced to its servlet request and response and sent to the
            // servlet overload.
            return dispatchRequest(mockRequest.getHttpRequest(), mockRequest.getHttpResponse());
        }

        @Override
        public int getMockResultCount() {
            return virtRunner.getTransactionLog().getResultCount();
        }

        @Override
        public MockResult getMockResultAt(int index) {
            List<MessageExchange> result = virtRunner.getTransactionLog().getResultAt(index);
            // An HTTP transaction is expected to hold exactly one message exchange. With two, for
            // example, an error is logged and null returned. With one, the mock result is returned
            // only if its response is a SoapUIHttpVirtResponse.
            if (result.size() == 1) {
                com.eviware.soapui.model.iface.Response response = result.get(0).getResponse();
                return response instanceof SoapUIHttpVirtResponse ? ((SoapUIHttpVirtResponse) response).getMockResult() : null;
            } else {
                log.error("Found " + result.size() + " messages in transaction, this is not an HTTP Message Exchange.");
                return null;
            }
        }

        @Override
        public void setLogEnabled(boolean enabled) {
            virtRunner.getTransactionLog().setEnabled( enabled );
        }

        @Override
        public void clearResults() {
            virtRunner.getTransactionLog().clearResults();
        }

        @Override
        public void setMaxResults(long maxResults) { }

        @Override
        public void release() { }
    }

    private SoapUIMockRunnerFacade facade = new SoapUIMockRunnerFacade();

    private static final Logger log = LoggerFactory.getLogger(SoapUIHttpVirt.class);

    protected SoapUIHttpVirt(T mockService, ListenerRegistry listenerRegistry) {
        super(mockService, listenerRegistry, log);

        mockService.setMockRunner(facade);
        // The context needs the mock service, and the dispatcher is created from the context, so
        // these two steps must stay in this order.
        mockRunContext = new WsdlMockRunContext( mockService, null  );
        dispatcher = mockService.createDispatcher(mockRunContext);

        // The route endpoint and path read here are only the router's starting values, and
        // setRouteEndpoint and setPath keep it up to date afterwards.
        requestRouter = new HttpVirtRequestRouter( new SoapMonitorListenerCallBack(), mockService.getProject(),  mockService.getRouteEndpoint(), mockService.getPath(), mockService.getMockRunner().getMockContext());
        dispatcher.setRequestRouter( requestRouter );
    }

    @SuppressWarnings("unchecked")
    private List<? extends VirtAssertionResult> applyAssertions(HttpMessageExchange httpMessageExchange) {
        // Runs the mock service's assertion list against one exchange at the service's assertable
        // path, labelled "Virt Level".
        return AssertionsSupport.applyAssertions(mockService.getAssertionList(), httpMessageExchange, mockRunContext, mockService.getAssertablePath(), "Virt Level");
    }

    @Override
    public String getRouteEndpoint() {
        return mockService.getRouteEndpoint();
    }

    @Override
    public void setRouteEndpoint(String routeEndpoint) {
        mockService.setRouteEndpoint( routeEndpoint );
        // The router holds its own copy of the endpoint, so without this call routed requests
        // would keep going to the old one.
        requestRouter.setRouteEndpoint( routeEndpoint );
    }

    @Override
    public boolean isRouteUnmatchedOperation() {
        return mockService.isRouteUnmatchedOperation();
    }

    @Override
    public void setRouteUnmatchedOperation(boolean routeUnmatched) {
        mockService.setRouteUnmatchedOperation( routeUnmatched );
    }

    @Override
    public boolean isAddUnmatchedOperation() {
        return mockService.isAddUnmatchedOperation();
    }

    @Override
    public void setAddUnmatchedOperation(boolean addUnmatchedOperation) {
        mockService.setAddUnmatchedOperation( addUnmatchedOperation );
    }

    @Override
    public int getMaxNumberOfRoutedResponses() {
        return mockService.getMaxNumberOfRoutedResponse();
    }

    @Override
    public void setMaxNumberOfRoutedResponses(int maxResponses) {
        mockService.setMaxNumberOfRoutedResponse( maxResponses );
    }

    @Override
    public HttpVirtRunner getVirtRunner() {
        return virtRunner;
    }


    @Override
    protected MockRunner getMockRunner() {
        return facade;
    }

    @Override
    protected WsdlMockRunContext getMockRunContext() {
        return mockRunContext;
    }

    @Override
    public int getPort() {
        return mockService.getPort();
    }

    @Override
    public void setPort(int port) {
        mockService.setPort( port );
    }

    @Override
    public boolean isHttpSecure() {
        return mockService.isHttpSecure();
    }

    @Override
    public void setHttpSecure(boolean httpSecure) {
        mockService.setHttpSecure( httpSecure );
    }

    @Override
    public String getPath() {
        return mockService.getPath();
    }

    @Override
    public void setPath(String path) {
        mockService.setPath( path );
        // As with the route endpoint, the router holds its own virt path and must be updated too.
        requestRouter.setVirtPath( path );
    }

    /**
     * With CORS enabled, every answer allows cross-origin calls from the request's origin.
     */
    public void setCorsEnabled(boolean corsEnabled) {
        this.corsEnabled = corsEnabled;
    }

    public MockDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public void synchTo(RemoteVirtState remoteVirt) {
        remoteVirt.setTitle( getName() );
        remoteVirt.setVirtType( getClass().getSimpleName());

        VirtItemHelper.setPathOn( remoteVirt, getPath() );
        VirtItemHelper.setHttpSecureOn( remoteVirt,  isHttpSecure() );
        VirtItemHelper.setPortOn( remoteVirt, getPort() );
        VirtItemHelper.setRouteModeEnabled( remoteVirt, isRouteModeEnabled() );
        remoteVirt.setDescription(getDescription());
        remoteVirt.setRunning(getVirtRunner() != null && getVirtRunner().isRunning());
    }

    public boolean isRouteModeEnabled() {
        return mockService.isRouteModeEnabled();
    }

    public void setRouteModeEnabled(boolean routeModeEnabled) {
        Analytics.trackAction(ReadyApiActions.VIRT_ROUTE_MODE, String.valueOf(routeModeEnabled ));
        mockService.setRouteModeEnabled( routeModeEnabled );
    }

    @Override
    protected boolean shouldCheckVirtError(VirtError virtError) {
        // Only codes above 200 are checked. For example, 200 gives false while 201 and 404 give
        // true.
        if (virtError.getErrorCode() > 200) {
            return true;
        }

        return false;
    }

    protected void createErrorResponse(BaseMockResult mockResult) throws IOException {
        VirtError virtError = getConstraints().getVirtError();

        HttpServletResponse httpServletResponse = mockResult.getMockRequest().getHttpResponse();
        // Status is set before the body is written, and a null error body becomes an empty one.
        // The mock result records the same code and body, then is finished.
        httpServletResponse.setStatus(virtError.getErrorCode());
        String responseContent = virtError.getResponseContent();
        if (responseContent == null) {
            responseContent = "";
        }
        httpServletResponse.getWriter().print(responseContent);
        mockResult.setResponseContent(responseContent);
        mockResult.setStatusCode(virtError.getErrorCode());
        mockResult.finish();
    }

    /**
     * The answer with the virt's simulated error, for the REST and SOAP virts' errorDispatch.
     */
    HttpVirtResponse simulatedErrorResponse(HttpVirtRequest virtRequest) throws Exception {
        // Builds a soapUI mock request and result from the virt request's servlet pair, then fills
        // the result with the configured simulated error.
        BaseMockResult mockResult = createMockResult(virtRequest);
        createErrorResponse(mockResult);
        return new SoapUIHttpVirtResponse(virtRequest, mockResult);
    }

    /**
     * Answers 500 with the given body, for the REST and SOAP virts' errorDispatch.
     */
    HttpVirtResponse internalErrorResponse(HttpVirtRequest virtRequest, String contentType, String body) throws Exception {
        BaseMockResult mockResult = createMockResult(virtRequest);
        HttpServletResponse response = virtRequest.getHttpServletResponse();
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType(contentType);
        response.getWriter().print(body);
        mockResult.setResponseContent(body);
        mockResult.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        mockResult.finish();
        return new SoapUIHttpVirtResponse(virtRequest, mockResult);
    }

    private BaseMockResult createMockResult(HttpVirtRequest virtRequest) throws Exception {
        return (BaseMockResult) mockService.createMockResult(mockService.createMockRequest(
                virtRequest.getHttpServletRequest(), virtRequest.getHttpServletResponse(), getMockRunContext()));
    }


    /**
     * Each subclass builds its own error answer here. regularDispatch calls it with the
     * exception's message as the reason.
     */
    abstract HttpVirtResponse errorDispatch(HttpVirtRequest httpVirtRequest, String reason) throws Exception;

    @Override
    protected HttpVirtResponse regularDispatch( HttpVirtRequest httpVirtRequest ) throws VirtDispatchException {
        try {
            // Unlicensed use gets no simulated delay, and because hasAccess is passed on, its
            // requests are never tunnelled to the route endpoint either.
            boolean hasAccess = LicenseCheckUtils.userHasAccessToServiceV();
            if (hasAccess) {
                simulateDelay();
            }

            return getHttpVirtResponse( httpVirtRequest, hasAccess );
        } catch (Exception e) {
            // A failure while building the answer becomes an error answer from the subclass. If
            // that also throws, the second exception is wrapped in VirtDispatchException.
            try {
                return errorDispatch(httpVirtRequest, e.getMessage());
            } catch (Exception ex) {
               throw new VirtDispatchException( ex );
            }
        }
    }

    protected HttpVirtResponse getHttpVirtResponse(HttpVirtRequest httpVirtRequest, boolean hasAccess) throws Exception {

        // The request is wrapped because listeners, hasMatchingOperation and the dispatcher may
        // each read the body, and the wrapper serves it again from its buffer on each read.
        final HttpServletRequest multiReadableRequest = new HttpServletRequestWithCachedContent( httpVirtRequest.getHttpServletRequest() );
        final HttpServletResponse httpServletResponse = httpVirtRequest.getHttpServletResponse();
        if (corsEnabled) {
            String origin = multiReadableRequest.getHeader("Origin");
            // The caller's Origin is echoed, or "*" when none is sent, and any headers named in a
            // preflight's Access-Control-Request-Headers are allowed back unchanged.
            httpServletResponse.setHeader("Access-Control-Allow-Origin", origin == null ? "*" : origin);
            httpServletResponse.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS");
            String requestHeaders = multiReadableRequest.getHeader("Access-Control-Request-Headers");
            if (requestHeaders != null) {
                httpServletResponse.setHeader("Access-Control-Allow-Headers", requestHeaders);
            }
        }

        // A listener that returns a result answers the request, and normal dispatch and the path
        // check are then skipped.
        MockResult result = informListenersOnMockRequest( multiReadableRequest, httpServletResponse );
        if (result == null) {
            if (getPath() != null) {
                // This is a plain prefix test. With path "/api", a pathInfo of "/other" or a
                // missing one gets 404 and a null answer, while "/api/x" and also "/apix" pass.
                if (multiReadableRequest.getPathInfo() == null
                        || !multiReadableRequest.getPathInfo().startsWith(getPath())) {
                    httpServletResponse.setStatus(404);
                    return null;
                }
            }

            boolean hasMatchingOperation = mockService.hasMatchingOperation(multiReadableRequest, mockRunContext);

            // Requests are tunnelled only when all four hold: the user is licensed, route mode is
            // on, no operation matches, and routing unmatched operations is on. Any other
            // combination is dispatched normally.
            if (!hasAccess || !isRouteModeEnabled() || hasMatchingOperation || !isRouteUnmatchedOperation()) {
                result = dispatcher.dispatchRequest(multiReadableRequest, httpServletResponse);
            } else {
                // The callable lets the dispatcher run its own custom-request handling while
                // tunnelRequest produces the actual result.
                result = dispatcher.dispatchCustomRequest( multiReadableRequest, httpServletResponse, new Callable<MockResult>() {
                    public MockResult call() throws Exception {
                        return tunnelRequest( multiReadableRequest, httpServletResponse );
                    }
                });


                if( isAddUnmatchedOperation()) {
                    // The routed result becomes a new mock operation, and is recorded as that
                    // operation's routed result.
                    mockService.addMockOperationFromResult( result ).setMockResultRoutedOperation( result );
                }
            }

        }

        if (result != null) {
            // The result is finished before being wrapped, and a null result means no answer is
            // returned.
            result.finish();
            return new SoapUIHttpVirtResponse(httpVirtRequest, result);
        } else {
            return null;
        }

    }

    protected MockResult tunnelRequest(HttpServletRequest multiReadableRequest, HttpServletResponse httpServletResponse) throws DispatchException {
        try {
            // A mock request and result are built around the cached request, and the router fills
            // the result from the route endpoint. Any failure is rethrown as DispatchException.
            MockRequest routeMockRequest = mockService.createMockRequest(multiReadableRequest, httpServletResponse, mockRunContext);
            MockResult routeMockResult = mockService.createMockResult( routeMockRequest );
            requestRouter.routeMockRequest(routeMockRequest, routeMockResult);

            return routeMockResult;
        } catch (Exception e) {
           throw new DispatchException( e );
        }
    }

    protected void setRequestRouter(RequestRouter requestRouter) {
        // tunnelRequest and the path and endpoint setters use the router stored here.
        this.requestRouter = requestRouter;
    }


    private MockResult informListenersOnMockRequest(HttpServletRequest httpRequest,
                                                    HttpServletResponse httpResponse) {
        MockRunListener[] listeners = getMockRunListeners();

        // Listeners are asked in the order getMockRunListeners gives, and the first non-null
        // result wins. A listener that throws is logged and skipped, so the ones after it are
        // still asked.
        for (MockRunListener listener : listeners) {
            try {
                MockResult result = listener.onMockRequest(facade, httpRequest, httpResponse);

                if (result != null) {
                    return result;
                }
            } catch (Throwable e) {
                log.error("Error invoking MockRunListener.onMockRequest", e);
            }
        }

        return null;
    }


    protected MockRunListener[] getMockRunListeners() {
        // Listeners from the registry come first, then the generic mock service's own, and that
        // order decides which listener may answer a request first.
        List<MockRunListener> listeners = listenerRegistry.getListeners(MockRunListener.class);
        Collections.addAll(listeners, getGenericMockService().getMockRunListeners());
        return listeners.toArray(new MockRunListener[listeners.size()]);
    }

    @Override
    public void onStart(HttpVirtRunner runner) {
        // The base start runs before listeners are told, and each listener's failure is logged
        // without stopping the others.
        super.onStart( runner );

        for (MockRunListener listener : getMockRunListeners()) {
            try {
                listener.onMockRunnerStart(getMockRunner());
            } catch (Throwable e) {
                log.error("Error invoking MockRunListener on virt start", e);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dispatcher results are cleared after the base stop and before listeners are told the
        // runner stopped.
        dispatcher.clearResults();
        for (MockRunListener listener : getMockRunListeners()) {
            try {
                listener.onMockRunnerStop(getMockRunner());
            } catch (Throwable e) {
                log.error("Error invoking MockRunListener on virt stop", e);
            }
        }
    }
}
