package com.welvitro.servicev.core.model.impl;

import com.eviware.soapui.impl.wsdl.mock.dispatch.MockOperationDispatcher;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterDispatcherContext;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterRuleEngine;
import com.eviware.soapui.impl.wsdl.teststeps.assertions.TestAssertionRegistry;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.mock.GenericMockResponse;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.settings.Settings;
import com.eviware.soapui.model.testsuite.Assertable;
import com.eviware.soapui.model.testsuite.AssertionsListener;
import com.eviware.soapui.model.testsuite.TestAssertion;
import com.eviware.soapui.model.testsuite.TestStep;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class SerializableMockOperationFacade implements MockOperation {

    private String name;


    /**
     * Leaves name null until setName is called.
     */
    protected SerializableMockOperationFacade() {

    }

    /**
     * A null operation is allowed and leaves name null instead of throwing.
     */
    public SerializableMockOperationFacade(MockOperation mockOperation) {
        if( mockOperation != null ) {
            name = mockOperation.getName();
        }
    }

    /**
     * No link back to a mock service is kept, so this is always null.
     */
    @JsonIgnore
    @Override
    public GenericMockService getMockService() {
        return null;
    }

    /**
     * Always reports zero responses, which fits getMockResponseAt and getMockResponseByName always
     * returning null.
     */
    @JsonIgnore
    @Override
    public int getMockResponseCount() {
        return 0;
    }

    @JsonIgnore
    @Override
    public GenericMockResponse getMockResponseAt(int index) {
        return null;
    }

    @JsonIgnore
    @Override
    public GenericMockResponse getMockResponseByName(String name) {
        return null;
    }

    /**
     * Creates nothing and returns null, and later calls still see zero responses.
     */
    @JsonIgnore
    @Override
    public GenericMockResponse addNewMockResponse(String name) {
        return null;
    }

    @JsonIgnore
    @Override
    public Operation getOperation() {
        return null;
    }

    @JsonIgnore
    @Override
    public String getDispatchStyle() {
        return null;
    }

    /**
     * Changes nothing and returns null, so getDispatchStyle stays null afterwards.
     */
    @JsonIgnore
    @Override
    public MockOperationDispatcher setDispatchStyle(String dispatchStyle) {
        return null;
    }

    @JsonIgnore
    @Override
    public String getDefaultResponse() {
        return null;
    }

    /**
     * Routing is always reported as off, and the routing setters below discard their arguments.
     */
    @JsonIgnore
    @Override
    public boolean isRouteEnabled() {
        return false;
    }

    @JsonIgnore
    @Override
    public void setRouteEnabled(boolean enabled) {

    }

    @JsonIgnore
    @Override
    public boolean isSaveRoutedResponse() {
        return false;
    }

    @JsonIgnore
    @Override
    public void setSaveRoutedResponse(boolean saveRoutedResponse) {

    }

    @JsonIgnore
    @Override
    public void setDefaultResponse(String defaultResponse) {

    }

    /**
     * No dispatcher exists, so code that dispatches through this facade gets null.
     */
    @JsonIgnore
    @Override
    public MockOperationDispatcher getDispatcher() {
        return null;
    }

    @JsonIgnore
    @Override
    public MockResult getLastMockResult() {
        return null;
    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    @JsonIgnore
    @Override
    public List getMockResponses() {
        return null;
    }

    @JsonIgnore
    @Override
    public void removeMockResponse(GenericMockResponse response) {

    }

    @JsonIgnore
    @Override
    public void addResponseFromResult(MockResult result) {

    }

    @JsonIgnore
    @Override
    public String getScript() {
        return null;
    }

    @JsonIgnore
    @Override
    public void setScript(String script) {

    }

    @JsonIgnore
    @Override
    public String getDispatchXPath() {
        return null;
    }

    @JsonIgnore
    @Override
    public void setDispatchXPath(String xpath) {

    }

    @JsonIgnore
    @Override
    public String getScriptHelpUrl() {
        return null;
    }

    @JsonIgnore
    @Override
    public void setMockResultRoutedOperation(MockResult mockResult) {

    }

    @JsonIgnore
    @Override
    public ParameterRuleEngine getParameterRuleEngine(ParameterDispatcherContext context) {
        return null;
    }

    /**
     * Assertions are not kept: adding returns null and changes nothing, and the count stays zero.
     */
    @JsonIgnore
    @Override
    public TestAssertion addAssertion(String assertionName) {
        return null;
    }

    @JsonIgnore
    @Override
    public void addAssertionsListener(AssertionsListener listener) {

    }

    @JsonIgnore
    @Override
    public int getAssertionCount() {
        return 0;
    }

    @JsonIgnore
    @Override
    public TestAssertion getAssertionAt(int index) {
        return null;
    }

    @JsonIgnore
    @Override
    public void removeAssertionsListener(AssertionsListener listener) {

    }

    @JsonIgnore
    @Override
    public void removeAssertion(TestAssertion assertion) {

    }

    /**
     * No status is computed, so this is null rather than any AssertionStatus value.
     */
    @JsonIgnore
    @Override
    public Assertable.AssertionStatus getAssertionStatus() {
        return null;
    }

    @JsonIgnore
    @Override
    public String getAssertableContentAsXml() {
        return null;
    }

    @JsonIgnore
    @Override
    public String getAssertableContent() {
        return null;
    }

    @JsonIgnore
    @Override
    public String getDefaultAssertableContent() {
        return null;
    }

    @JsonIgnore
    @Override
    public TestAssertionRegistry.AssertableType getAssertableType() {
        return null;
    }

    @JsonIgnore
    @Override
    public List<TestAssertion> getAssertionList() {
        return null;
    }

    @JsonIgnore
    @Override
    public TestAssertion getAssertionByName(String name) {
        return null;
    }

    /**
     * Model-tree links (model item, test step, interface, parent, children) are all null, so a
     * snapshot cannot be walked back to a project.
     */
    @JsonIgnore
    @Override
    public ModelItem getModelItem() {
        return null;
    }

    @JsonIgnore
    @Override
    public TestStep getTestStep() {
        return null;
    }

    @JsonIgnore
    @Override
    public Interface getInterface() {
        return null;
    }

    @JsonIgnore
    @Override
    public TestAssertion cloneAssertion(TestAssertion source, String name) {
        return null;
    }

    @JsonIgnore
    @Override
    public Map<String, TestAssertion> getAssertions() {
        return null;
    }

    @JsonIgnore
    @Override
    public TestAssertion moveAssertion(int ix, int offset) {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Lets a snapshot's name be set after the no-argument constructor has run.
     */
    public void setName( String name ) {
        this.name = name;
    }

    @JsonIgnore
    @Override
    public String getId() {
        return null;
    }

    @JsonIgnore
    @Override
    public ImageIcon getIcon() {
        return null;
    }

    @JsonIgnore
    @Override
    public String getDescription() {
        return null;
    }

    @JsonIgnore
    @Override
    public Settings getSettings() {
        return null;
    }

    @JsonIgnore
    @Override
    public List<? extends ModelItem> getChildren() {
        return null;
    }

    @JsonIgnore
    @Override
    public ModelItem getParent() {
        return null;
    }

    /**
     * Listeners are neither stored nor notified, and no change events are ever fired.
     */
    @JsonIgnore
    @Override
    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {

    }

    @JsonIgnore
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {

    }

    @JsonIgnore
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {

    }

    @JsonIgnore
    @Override
    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {

    }

    /**
     * Holds no resources, so there is nothing to free.
     */
    @JsonIgnore
    @Override
    public void release() {

    }
}
