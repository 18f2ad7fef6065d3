// Stand-in for the engine's HTTP mock service: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.support;

import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockRunContext;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.HttpMockDispatcher;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.mock.MockRunContext;
import com.eviware.soapui.model.mock.MockRunListener;
import com.eviware.soapui.model.support.XmlConfig;
import com.eviware.soapui.model.testsuite.TestAssertion;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * A mock service served over HTTP on a port and path, with the route-mode settings of its virt.
 */
public abstract class AbstractHttpMockService extends GenericMockService {

    private final List<MockRunListener> mockRunListeners = new CopyOnWriteArrayList<>();
    private String path = "/";
    private int port = 8080;
    private boolean httpSecure;
    private boolean routeModeEnabled;
    private String routeEndpoint;
    private boolean routeUnmatchedOperation;
    private boolean addUnmatchedOperation;
    private int maxNumberOfRoutedResponse;

    protected AbstractHttpMockService(WsdlProject project, String name) {
        super(project, name);
    }

    /**
     * The operation that answers the request, or null when none matches.
     */
    public abstract BaseMockOperation<?> findMockOperation(BaseMockRequest request);

    /**
     * Adds an operation that matches the result's request, for answering it locally next time.
     */
    public abstract MockOperation addMockOperationFromResult(MockResult result);

    /**
     * Answers a request that no operation matches; null when the service has no answer for it.
     */
    public MockResult dispatchUnmatched(BaseMockRequest request, BaseMockResult result) throws Exception {
        return null;
    }

    public HttpMockDispatcher createDispatcher(WsdlMockRunContext runContext) {
        return new HttpMockDispatcher(this, runContext);
    }

    public boolean hasMatchingOperation(HttpServletRequest request, MockRunContext runContext) {
        return findMockOperation(createMockRequest(request, null, runContext)) != null;
    }

    public BaseMockRequest createMockRequest(HttpServletRequest request, HttpServletResponse response, MockRunContext runContext) {
        return new BaseMockRequest(request, response, runContext);
    }

    public BaseMockResult createMockResult(MockRequest request) {
        return new BaseMockResult(request);
    }

    public MockRunListener[] getMockRunListeners() {
        return mockRunListeners.toArray(new MockRunListener[0]);
    }

    public void addMockRunListener(MockRunListener listener) {
        mockRunListeners.add(listener);
    }

    public void removeMockRunListener(MockRunListener listener) {
        mockRunListeners.remove(listener);
    }

    /**
     * The stand-in checks no assertions; a service has none.
     */
    public List<TestAssertion> getAssertionList() {
        return Collections.emptyList();
    }

    public String getAssertablePath() {
        return getName();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isHttpSecure() {
        return httpSecure;
    }

    public void setHttpSecure(boolean httpSecure) {
        this.httpSecure = httpSecure;
    }

    public boolean isRouteModeEnabled() {
        return routeModeEnabled;
    }

    public void setRouteModeEnabled(boolean routeModeEnabled) {
        this.routeModeEnabled = routeModeEnabled;
    }

    public String getRouteEndpoint() {
        return routeEndpoint;
    }

    public void setRouteEndpoint(String routeEndpoint) {
        this.routeEndpoint = routeEndpoint;
    }

    public boolean isRouteUnmatchedOperation() {
        return routeUnmatchedOperation;
    }

    public void setRouteUnmatchedOperation(boolean routeUnmatchedOperation) {
        this.routeUnmatchedOperation = routeUnmatchedOperation;
    }

    public boolean isAddUnmatchedOperation() {
        return addUnmatchedOperation;
    }

    public void setAddUnmatchedOperation(boolean addUnmatchedOperation) {
        this.addUnmatchedOperation = addUnmatchedOperation;
    }

    public int getMaxNumberOfRoutedResponse() {
        return maxNumberOfRoutedResponse;
    }

    public void setMaxNumberOfRoutedResponse(int maxNumberOfRoutedResponse) {
        this.maxNumberOfRoutedResponse = maxNumberOfRoutedResponse;
    }

    /**
     * The part of a request path below this service's path, starting with "/"; null when the
     * request is outside the path.
     */
    protected String getPathBelowService(String requestPath) {
        if (requestPath == null) {
            return null;
        }
        String servicePath = path == null ? "" : path;
        if (servicePath.endsWith("/")) {
            servicePath = servicePath.substring(0, servicePath.length() - 1);
        }
        if (servicePath.isEmpty()) {
            return requestPath;
        }
        if (requestPath.equals(servicePath)) {
            return "/";
        }
        return requestPath.startsWith(servicePath + "/") ? requestPath.substring(servicePath.length()) : null;
    }

    @Override
    public void writeConfig(Element element) {
        super.writeConfig(element);
        XmlConfig.setAttr(element, "port", port);
        XmlConfig.setAttr(element, "path", path);
        XmlConfig.setAttr(element, "httpSecure", httpSecure);
        XmlConfig.setAttr(element, "routeModeEnabled", routeModeEnabled);
        XmlConfig.setAttr(element, "routeEndpoint", routeEndpoint);
        XmlConfig.setAttr(element, "routeUnmatchedOperation", routeUnmatchedOperation);
        XmlConfig.setAttr(element, "addUnmatchedOperation", addUnmatchedOperation);
        XmlConfig.setAttr(element, "maxNumberOfRoutedResponse", maxNumberOfRoutedResponse);
    }

    @Override
    public void readConfig(Element element) {
        super.readConfig(element);
        port = XmlConfig.intAttr(element, "port", port);
        path = XmlConfig.attr(element, "path", path);
        httpSecure = XmlConfig.boolAttr(element, "httpSecure", false);
        routeModeEnabled = XmlConfig.boolAttr(element, "routeModeEnabled", false);
        routeEndpoint = XmlConfig.attr(element, "routeEndpoint", null);
        routeUnmatchedOperation = XmlConfig.boolAttr(element, "routeUnmatchedOperation", false);
        addUnmatchedOperation = XmlConfig.boolAttr(element, "addUnmatchedOperation", false);
        maxNumberOfRoutedResponse = XmlConfig.intAttr(element, "maxNumberOfRoutedResponse", 0);
    }
}
