package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.impl.wsdl.mock.dispatch.MockOperationDispatcher;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterDispatcherContext;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterRuleEngine;
import com.eviware.soapui.impl.wsdl.submit.transports.jms.JMSEndpoint;
import com.eviware.soapui.impl.wsdl.teststeps.assertions.TestAssertionRegistry;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.support.AbstractModelItem;
import com.eviware.soapui.model.support.XmlConfig;
import com.eviware.soapui.model.testsuite.AssertionsListener;
import com.eviware.soapui.model.testsuite.TestAssertion;
import com.eviware.soapui.model.testsuite.TestStep;
import com.welvitro.servicev.core.model.impl.JmsMockService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * An operation of a JMS mock service: the endpoint it receives request messages on and the
 * responses it can send. A request is answered by the default response, else by the first one.
 * JMS operations have no dispatch styles, scripts, routing or assertions.
 */
public class JmsMockOperation extends AbstractModelItem implements MockOperation<JmsMockRequest, JmsMockResponse> {
    /**
     * Operation-level rules: the endpoint is fixed at construction, responses are kept in
     * insertion order, and the default response is held by name. Selection, lookup, persistence
     * and the "first response" fallback all depend on that order.
     */
    private final JmsMockService mockService;
    /**
     * Copy-on-write, so the loops in getMockResponseByName and writeConfig see a fixed snapshot
     * while responses are added or removed on other threads.
     */
    private final List<JmsMockResponse> responses = new CopyOnWriteArrayList<>();
    private JMSEndpoint endpoint;
    /**
     * Holds a response name and is resolved at every selection. When no response has that name,
     * selection falls back to the first response.
     */
    private String defaultResponse;

    public JmsMockOperation(JmsMockService mockService, String name, JMSEndpoint endpoint) {
        super(mockService, name);
        this.mockService = mockService;
        this.endpoint = endpoint;
    }

    public JMSEndpoint getEndpoint() {
        return endpoint;
    }

    public String getEndpointAsString() {
        // Throws NullPointerException when the operation was built with a null endpoint.
        return endpoint.toString();
    }

    /**
     * Adds a response sent to the given endpoint.
     */
    public JmsMockResponse addNewMockResponse(String name, JMSEndpoint responseEndpoint, String content) {
        JmsMockResponse response = new JmsMockResponse(this, name, responseEndpoint, content);
        responses.add(response);
        return response;
    }

    /**
     * The response that answers requests, or null when the operation has none.
     */
    JmsMockResponse selectMockResponse() {
        // A null default skips the lookup. An unknown name also yields null, and both cases fall
        // through to the first response.
        JmsMockResponse response = defaultResponse == null ? null : getMockResponseByName(defaultResponse);
        // With no responses the result stays null, and callers must handle that.
        if (response == null && !responses.isEmpty()) {
            response = responses.get(0);
        }
        return response;
    }

    @Override
    public GenericMockService getMockService() {
        return mockService;
    }

    @Override
    public int getMockResponseCount() {
        return responses.size();
    }

    @Override
    public JmsMockResponse getMockResponseAt(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getMockResponseCount() - 1.
        return responses.get(index);
    }

    @Override
    public JmsMockResponse getMockResponseByName(String name) {
        // Linear scan where the first match wins. Neither adding nor readConfig rejects duplicate
        // names, so a later response with the same name is never found here.
        for (JmsMockResponse response : responses) {
            if (response.getName().equals(name)) {
                return response;
            }
        }
        return null;
    }

    /**
     * Adds an empty response sent to this operation's own endpoint.
     */
    @Override
    public JmsMockResponse addNewMockResponse(String name) {
        // Empty content, sent back to the endpoint the request came in on.
        return addNewMockResponse(name, endpoint, "");
    }

    @Override
    public List<JmsMockResponse> getMockResponses() {
        // A copy, so changes to the returned list never reach the operation.
        return new ArrayList<>(responses);
    }

    @Override
    public void removeMockResponse(JmsMockResponse response) {
        // Removing the default response leaves defaultResponse naming nothing, and selection then
        // uses whatever is first.
        responses.remove(response);
    }

    @Override
    public List<? extends ModelItem> getChildren() {
        // Children are the same snapshot copy as getMockResponses.
        return getMockResponses();
    }

    @Override
    public Operation getOperation() {
        return null;
    }

    @Override
    public String getDispatchStyle() {
        return null;
    }

    @Override
    public MockOperationDispatcher setDispatchStyle(String dispatchStyle) {
        return null;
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
        return false;
    }

    @Override
    public void setRouteEnabled(boolean enabled) {
    }

    @Override
    public boolean isSaveRoutedResponse() {
        return false;
    }

    @Override
    public void setSaveRoutedResponse(boolean saveRoutedResponse) {
    }

    @Override
    public MockOperationDispatcher getDispatcher() {
        return null;
    }

    /**
     * Results are kept by the virt's dispatcher and transaction log, not by the operation.
     */
    @Override
    public MockResult<JmsMockRequest, JmsMockResponse> getLastMockResult() {
        return null;
    }

    @Override
    public void addResponseFromResult(MockResult<JmsMockRequest, JmsMockResponse> result) {
        // The number comes from the current count. With two responses the new one is "Recorded
        // Response 3", and after removals a number can repeat an existing name.
        addNewMockResponse("Recorded Response " + (responses.size() + 1), endpoint, result.getResponseContent());
    }

    @Override
    public String getScript() {
        return null;
    }

    @Override
    public void setScript(String script) {
    }

    @Override
    public String getDispatchXPath() {
        return null;
    }

    @Override
    public void setDispatchXPath(String xpath) {
    }

    @Override
    public String getScriptHelpUrl() {
        return null;
    }

    @Override
    public void setMockResultRoutedOperation(MockResult mockResult) {
    }

    @Override
    public ParameterRuleEngine getParameterRuleEngine(ParameterDispatcherContext context) {
        return null;
    }

    @Override
    public TestAssertion addAssertion(String assertionName) {
        // Throws rather than returning null, since the assertion count is always 0 and nothing
        // could be added.
        throw new UnsupportedOperationException("JMS mock operations have no assertions");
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
        // Every index is out of range, because getAssertionCount is always 0.
        throw new IndexOutOfBoundsException("No assertion at " + index);
    }

    @Override
    public void removeAssertion(TestAssertion assertion) {
    }

    @Override
    public AssertionStatus getAssertionStatus() {
        // UNKNOWN, since nothing is ever asserted.
        return AssertionStatus.UNKNOWN;
    }

    @Override
    public String getAssertableContentAsXml() {
        return null;
    }

    @Override
    public String getAssertableContent() {
        return null;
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
        throw new UnsupportedOperationException("JMS mock operations have no assertions");
    }

    @Override
    public Map<String, TestAssertion> getAssertions() {
        return Collections.emptyMap();
    }

    @Override
    public TestAssertion moveAssertion(int ix, int offset) {
        // No assertion exists to move, so every index is out of range.
        throw new IndexOutOfBoundsException("No assertion at " + ix);
    }

    @Override
    public void release() {
    }

    /**
     * Writes responses in list order, and readConfig appends them back in that order, which keeps
     * the same fallback response. The name and endpoint attributes written here are not read back;
     * those come from the constructor.
     */
    public void writeConfig(Element element) {
        XmlConfig.setAttr(element, "name", getName());
        XmlConfig.setAttr(element, "id", getId());
        XmlConfig.setAttr(element, "endpoint", endpoint);
        XmlConfig.setAttr(element, "defaultResponse", defaultResponse);
        XmlConfig.addText(element, "description", getDescription());
        for (JmsMockResponse response : responses) {
            Element responseElement = XmlConfig.add(element, "response");
            XmlConfig.setAttr(responseElement, "name", response.getName());
            XmlConfig.setAttr(responseElement, "endpoint", response.getEndpoint());
            XmlConfig.addText(responseElement, "content", response.getResponseContent());
        }
    }

    public void readConfig(Element element) {
        // Keeps the current id when the attribute is absent.
        setId(XmlConfig.attr(element, "id", getId()));
        setDescription(XmlConfig.childText(element, "description"));
        // An absent attribute leaves no default, so selection uses the first response.
        defaultResponse = XmlConfig.attr(element, "defaultResponse", null);
        // Appends to any responses already present rather than replacing them.
        for (Element responseElement : XmlConfig.children(element, "response")) {
            // Each response's endpoint is rebuilt from its string attribute.
            addNewMockResponse(responseElement.getAttribute("name"),
                    new JMSEndpoint(responseElement.getAttribute("endpoint")),
                    XmlConfig.childText(responseElement, "content"));
        }
    }
}
