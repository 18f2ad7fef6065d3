// Stand-in for the engine's REST mock service: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.rest.mock;

import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.support.AbstractHttpMockService;
import com.eviware.soapui.impl.support.BaseMockOperation;
import com.eviware.soapui.impl.support.BaseMockRequest;
import com.eviware.soapui.impl.support.BaseMockResult;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.support.XmlConfig;
import com.eviware.soapui.ready.virt.SvpMockService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A REST mock service. A request is answered by the action with the request's HTTP method whose
 * resource path matches the request path below the service path (literal segments winning over
 * {templates}).
 */
public class RestMockService extends AbstractHttpMockService implements SvpMockService {

    private boolean autoOptionsEnabled;
    private boolean responsePropertyExpansion = true;

    public RestMockService(WsdlProject project, String name) {
        super(project, name);
    }

    public RestMockAction addEmptyMockAction(RestRequestInterface.HttpMethod method, String resourcePath) {
        RestMockAction mockAction = new RestMockAction(this, method, resourcePath);
        addMockOperation(mockAction);
        return mockAction;
    }

    @SuppressWarnings("unchecked")
    public List<RestMockAction> getMockActions() {
        return (List<RestMockAction>) getMockOperationList();
    }

    public boolean isAutoOptionsEnabled() {
        return autoOptionsEnabled;
    }

    /**
     * When on, an OPTIONS request to a path that has actions but no OPTIONS action is answered
     * with 200 and an Allow header listing the path's methods.
     */
    public void setAutoOptionsEnabled(boolean autoOptionsEnabled) {
        this.autoOptionsEnabled = autoOptionsEnabled;
    }

    /**
     * Kept with the service; the stand-in never expands properties in responses.
     */
    public boolean isResponsePropertyExpansion() {
        return responsePropertyExpansion;
    }

    public void setResponsePropertyExpansion(boolean responsePropertyExpansion) {
        this.responsePropertyExpansion = responsePropertyExpansion;
    }

    @Override
    public BaseMockOperation<?> findMockOperation(BaseMockRequest request) {
        String path = getPathBelowService(request.getPath());
        RestRequestInterface.HttpMethod method = request.getMethod();
        if (path == null || method == null) {
            return null;
        }
        RestMockAction best = null;
        int bestScore = -1;
        for (RestMockAction mockAction : getMockActions()) {
            if (mockAction.getMethod() == method) {
                int score = mockAction.matchPath(path);
                if (score > bestScore) {
                    best = mockAction;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    @Override
    public MockResult dispatchUnmatched(BaseMockRequest request, BaseMockResult result) throws Exception {
        if (!autoOptionsEnabled || request.getMethod() != RestRequestInterface.HttpMethod.OPTIONS) {
            return null;
        }
        String path = getPathBelowService(request.getPath());
        Set<String> methods = new LinkedHashSet<>();
        for (RestMockAction mockAction : getMockActions()) {
            if (path != null && mockAction.matchPath(path) >= 0) {
                methods.add(mockAction.getMethod().name());
            }
        }
        if (methods.isEmpty()) {
            return null;
        }
        methods.add(RestRequestInterface.HttpMethod.OPTIONS.name());
        request.getHttpResponse().setStatus(200);
        result.setStatusCode(200);
        result.addHeader("Allow", String.join(", ", methods));
        result.setResponseContent("");
        result.writeRawResponseData(new byte[0]);
        return result;
    }

    /**
     * Adds an action for the routed request's method and path below the service path.
     */
    @Override
    public MockOperation addMockOperationFromResult(MockResult result) {
        MockRequest request = (MockRequest) result.getMockRequest();
        String path = getPathBelowService(request.getPath());
        return addEmptyMockAction(request.getMethod(), path == null ? request.getPath() : path);
    }

    @Override
    public void writeConfig(Element element) {
        super.writeConfig(element);
        XmlConfig.setAttr(element, "autoOptions", autoOptionsEnabled);
        XmlConfig.setAttr(element, "responsePropertyExpansion", responsePropertyExpansion);
        for (RestMockAction mockAction : getMockActions()) {
            Element actionElement = XmlConfig.add(element, "mockAction");
            XmlConfig.setAttr(actionElement, "method", mockAction.getMethod().name());
            XmlConfig.setAttr(actionElement, "resourcePath", mockAction.getResourcePath());
            mockAction.writeConfig(actionElement);
        }
    }

    @Override
    public void readConfig(Element element) {
        super.readConfig(element);
        autoOptionsEnabled = XmlConfig.boolAttr(element, "autoOptions", false);
        responsePropertyExpansion = XmlConfig.boolAttr(element, "responsePropertyExpansion", true);
        for (Element actionElement : XmlConfig.children(element, "mockAction")) {
            RestMockAction mockAction = addEmptyMockAction(
                    RestRequestInterface.HttpMethod.valueOf(actionElement.getAttribute("method")),
                    actionElement.getAttribute("resourcePath"));
            mockAction.setName(XmlConfig.attr(actionElement, "name", mockAction.getName()));
            mockAction.readConfig(actionElement);
        }
    }
}
