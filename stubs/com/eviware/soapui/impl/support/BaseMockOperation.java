// Stand-in for the engine's HTTP mock operation: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.support;

import com.eviware.soapui.impl.wsdl.mock.DispatchException;
import com.eviware.soapui.impl.wsdl.mock.dispatch.MockOperationDispatcher;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterDispatcherContext;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterOperation;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterRule;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterRuleEngine;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterType;
import com.eviware.soapui.impl.wsdl.mock.dispatch.RestParameterDispatcher;
import com.eviware.soapui.impl.wsdl.teststeps.assertions.TestAssertionRegistry;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.support.AbstractModelItem;
import com.eviware.soapui.model.support.XmlConfig;
import com.eviware.soapui.model.testsuite.AssertionsListener;
import com.eviware.soapui.model.testsuite.TestAssertion;
import com.eviware.soapui.model.testsuite.TestStep;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * An operation of an HTTP mock service with its responses. A request is answered by the response
 * its dispatcher names, else by the default response, else by the first response.
 * <p>
 * The stand-in checks no assertions: an operation has none and cannot be given any.
 */
public abstract class BaseMockOperation<Resp extends BaseMockResponse> extends AbstractModelItem
        implements MockOperation<MockRequest, Resp> {

    private final AbstractHttpMockService mockService;
    private final List<Resp> responses = new CopyOnWriteArrayList<>();
    private String defaultResponse;
    private String dispatchStyle;
    private MockOperationDispatcher dispatcher;
    private boolean routeEnabled;
    private boolean saveRoutedResponse;
    private String script;
    private String dispatchXPath;
    private volatile MockResult<MockRequest, Resp> lastMockResult;

    protected BaseMockOperation(AbstractHttpMockService mockService, String name) {
        super(mockService, name);
        this.mockService = mockService;
    }

    protected abstract Resp createMockResponse(String name);

    @Override
    public GenericMockService getMockService() {
        return mockService;
    }

    @Override
    public int getMockResponseCount() {
        return responses.size();
    }

    @Override
    public Resp getMockResponseAt(int index) {
        return responses.get(index);
    }

    @Override
    public Resp getMockResponseByName(String name) {
        for (Resp response : responses) {
            if (response.getName().equals(name)) {
                return response;
            }
        }
        return null;
    }

    @Override
    public Resp addNewMockResponse(String name) {
        Resp response = createMockResponse(name);
        responses.add(response);
        return response;
    }

    @Override
    public List<Resp> getMockResponses() {
        return new ArrayList<>(responses);
    }

    @Override
    public void removeMockResponse(Resp response) {
        responses.remove(response);
    }

    @Override
    public List<? extends ModelItem> getChildren() {
        return getMockResponses();
    }

    @Override
    public Operation getOperation() {
        return null;
    }

    @Override
    public String getDispatchStyle() {
        return dispatchStyle;
    }

    /**
     * The parameter style gets a new, empty parameter dispatcher; any other style answers with the
     * default response.
     */
    @Override
    public MockOperationDispatcher setDispatchStyle(String dispatchStyle) {
        this.dispatchStyle = dispatchStyle;
        // Every style but the parameter style gets no dispatcher here, so none of them picks a
        // response. SoapUI instead gives each style, such as sequence or script, a dispatcher of
        // its own.
        dispatcher = RestParameterDispatcher.STYLE.equals(dispatchStyle) ? new RestParameterDispatcher(this) : null;
        return dispatcher;
    }

    @Override
    public MockOperationDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(MockOperationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public String getDefaultResponse() {
        return defaultResponse;
    }

    @Override
    public void setDefaultResponse(String defaultResponse) {
        this.defaultResponse = defaultResponse;
    }

    @Override
    public boolean isRouteEnabled() {
        return routeEnabled;
    }

    @Override
    public void setRouteEnabled(boolean routeEnabled) {
        this.routeEnabled = routeEnabled;
    }

    @Override
    public boolean isSaveRoutedResponse() {
        return saveRoutedResponse;
    }

    @Override
    public void setSaveRoutedResponse(boolean saveRoutedResponse) {
        this.saveRoutedResponse = saveRoutedResponse;
    }

    @Override
    public MockResult<MockRequest, Resp> getLastMockResult() {
        return lastMockResult;
    }

    /**
     * Adds a response that repeats what the result wrote: status, headers and content.
     */
    @Override
    public void addResponseFromResult(MockResult<MockRequest, Resp> result) {
        Resp response = addNewMockResponse("Recorded Response " + (responses.size() + 1));
        response.setResponseHttpStatus(result.getStatusCode());
        StringToStringsMap headers = new StringToStringsMap();
        if (result.getResponseHeaders() != null) {
            for (Map.Entry<String, List<String>> header : result.getResponseHeaders().entrySet()) {
                if ("Content-Type".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                    response.setContentType(header.getValue().get(0));
                } else {
                    headers.put(header.getKey(), new ArrayList<>(header.getValue()));
                }
            }
        }
        response.setResponseHeaders(headers);
        response.setResponseContent(result.getResponseContent());
    }

    /**
     * Keeps a routed result as this operation's response, which then answers by default.
     */
    @Override
    public void setMockResultRoutedOperation(MockResult mockResult) {
        addResponseFromResult(mockResult);
        setDefaultResponse(responses.get(responses.size() - 1).getName());
    }

    @Override
    public String getScript() {
        return script;
    }

    @Override
    public void setScript(String script) {
        this.script = script;
    }

    @Override
    public String getDispatchXPath() {
        return dispatchXPath;
    }

    @Override
    public void setDispatchXPath(String dispatchXPath) {
        this.dispatchXPath = dispatchXPath;
    }

    @Override
    public String getScriptHelpUrl() {
        return null;
    }

    @Override
    public ParameterRuleEngine getParameterRuleEngine(ParameterDispatcherContext context) {
        return dispatcher instanceof RestParameterDispatcher ? ((RestParameterDispatcher) dispatcher).getRuleEngine() : null;
    }

    /**
     * The response that answers the request, or null when the operation has none.
     */
    public Resp selectMockResponse(MockRequest request) {
        if (dispatcher != null) {
            String name = dispatcher.selectResponseName(request);
            Resp response = name == null ? null : getMockResponseByName(name);
            if (response != null) {
                return response;
            }
        }
        if (defaultResponse != null) {
            Resp response = getMockResponseByName(defaultResponse);
            if (response != null) {
                return response;
            }
        }
        return responses.isEmpty() ? null : responses.get(0);
    }

    /**
     * Answers the request with the selected response and records the result on this operation.
     */
    @SuppressWarnings("unchecked")
    public void dispatch(MockRequest request, BaseMockResult result) throws DispatchException, IOException {
        result.setMockOperation(this);
        Resp response = selectMockResponse(request);
        if (response == null) {
            throw new DispatchException("Missing response in mock operation [" + getName() + "]");
        }
        response.execute(result);
        lastMockResult = (MockResult<MockRequest, Resp>) (MockResult) result;
    }

    // The stand-in checks no assertions.

    @Override
    public TestAssertion addAssertion(String assertionName) {
        throw new UnsupportedOperationException("Assertions are not supported by this engine");
    }

    @Override
    public void addAssertionsListener(AssertionsListener listener) {
    }

    @Override
    public void removeAssertionsListener(AssertionsListener listener) {
    }

    @Override
    public int getAssertionCount() {
        return 0;
    }

    @Override
    public TestAssertion getAssertionAt(int index) {
        throw new IndexOutOfBoundsException("No assertion at " + index);
    }

    @Override
    public void removeAssertion(TestAssertion assertion) {
    }

    @Override
    public AssertionStatus getAssertionStatus() {
        return AssertionStatus.UNKNOWN;
    }

    @Override
    public String getAssertableContentAsXml() {
        return getAssertableContent();
    }

    @Override
    public String getAssertableContent() {
        MockResult<MockRequest, Resp> result = lastMockResult;
        return result == null ? null : result.getResponseContent();
    }

    @Override
    public String getDefaultAssertableContent() {
        return "";
    }

    @Override
    public TestAssertionRegistry.AssertableType getAssertableType() {
        return TestAssertionRegistry.AssertableType.RESPONSE;
    }

    @Override
    public List<TestAssertion> getAssertionList() {
        return Collections.emptyList();
    }

    @Override
    public TestAssertion getAssertionByName(String name) {
        return null;
    }

    @Override
    public ModelItem getModelItem() {
        return this;
    }

    @Override
    public TestStep getTestStep() {
        return null;
    }

    @Override
    public Interface getInterface() {
        return null;
    }

    @Override
    public TestAssertion cloneAssertion(TestAssertion source, String name) {
        throw new UnsupportedOperationException("Assertions are not supported by this engine");
    }

    @Override
    public Map<String, TestAssertion> getAssertions() {
        return Collections.emptyMap();
    }

    @Override
    public TestAssertion moveAssertion(int ix, int offset) {
        throw new IndexOutOfBoundsException("No assertion at " + ix);
    }

    @Override
    public void release() {
        lastMockResult = null;
    }

    public void writeConfig(Element element) {
        XmlConfig.setAttr(element, "name", getName());
        XmlConfig.setAttr(element, "id", getId());
        XmlConfig.setAttr(element, "dispatchStyle", dispatchStyle);
        XmlConfig.setAttr(element, "defaultResponse", defaultResponse);
        XmlConfig.setAttr(element, "routeEnabled", routeEnabled);
        XmlConfig.setAttr(element, "saveRoutedResponse", saveRoutedResponse);
        XmlConfig.addText(element, "description", getDescription());
        XmlConfig.writeSettings(element, getSettings());
        if (dispatcher instanceof RestParameterDispatcher) {
            for (ParameterRule rule : ((RestParameterDispatcher) dispatcher).getRuleEngine().getRules()) {
                Element ruleElement = XmlConfig.add(element, "rule");
                XmlConfig.setAttr(ruleElement, "name", rule.getName());
                XmlConfig.setAttr(ruleElement, "response", rule.getReturnResponseName());
                for (ParameterRule.Condition condition : rule.getConditions()) {
                    Element conditionElement = XmlConfig.add(ruleElement, "condition");
                    conditionElement.setAttribute("type", condition.getType().name());
                    conditionElement.setAttribute("name", condition.getName());
                    conditionElement.setAttribute("value", condition.getValue());
                    conditionElement.setAttribute("operation", condition.getOperation().name());
                }
            }
        }
        for (Resp response : responses) {
            response.writeConfig(XmlConfig.add(element, "response"));
        }
    }

    public void readConfig(Element element) {
        setId(XmlConfig.attr(element, "id", getId()));
        setDescription(XmlConfig.childText(element, "description"));
        XmlConfig.readSettings(element, getSettings());
        routeEnabled = XmlConfig.boolAttr(element, "routeEnabled", false);
        saveRoutedResponse = XmlConfig.boolAttr(element, "saveRoutedResponse", false);
        setDispatchStyle(XmlConfig.attr(element, "dispatchStyle", null));
        if (dispatcher instanceof RestParameterDispatcher) {
            for (Element ruleElement : XmlConfig.children(element, "rule")) {
                ParameterRule rule = ((RestParameterDispatcher) dispatcher).addRule(ruleElement.getAttribute("name"));
                rule.setReturnResponseName(XmlConfig.attr(ruleElement, "response", null));
                for (Element conditionElement : XmlConfig.children(ruleElement, "condition")) {
                    rule.addCondition(ParameterType.valueOf(conditionElement.getAttribute("type")),
                            conditionElement.getAttribute("name"), conditionElement.getAttribute("value"),
                            ParameterOperation.valueOf(conditionElement.getAttribute("operation")));
                }
            }
        }
        for (Element responseElement : XmlConfig.children(element, "response")) {
            addNewMockResponse(responseElement.getAttribute("name")).readConfig(responseElement);
        }
        defaultResponse = XmlConfig.attr(element, "defaultResponse", null);
    }
}
