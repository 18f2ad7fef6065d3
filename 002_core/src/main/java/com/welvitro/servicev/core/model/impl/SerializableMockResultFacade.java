/*
 * Serializable copy of a mock result that captures its timestamp, status code, assertion results
 * and whether it came from a WSDL mock, and wraps its request, response and operation in their own
 * facades. Jackson writes a "type" property with each instance and uses it on reading to pick this
 * class or the JMS subclass. Response-writing and header members are @JsonIgnore stubs, so an
 * instance cannot send a response. It only carries the captured data.
 */
package com.welvitro.servicev.core.model.impl;

import com.eviware.soapui.impl.wsdl.mock.WsdlMockResult;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.GenericMockRequest;
import com.eviware.soapui.model.mock.GenericMockResponse;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockResponse;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.eviware.soapui.support.action.swing.ActionList;
import com.eviware.soapui.support.types.StringToStringsMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.welvitro.servicev.core.model.SerializableMockRequestFacade;
import com.welvitro.servicev.core.model.SerializableMockResponseFacade;
import com.welvitro.servicev.core.model.jms.JmsMockResultFacade;

import java.io.IOException;
import java.util.List;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        visible = true
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = JmsMockResultFacade.class, name = "JMS")
})
public class SerializableMockResultFacade implements MockResult<GenericMockRequest, GenericMockResponse> {
    public static final String FACADE_TYPE_SOAP_REST = "SOAP/REST";
    private SerializableMockRequestFacade mockRequest;
    private SerializableMockResponseFacade mockResponse;
    private SerializableMockOperationFacade mockOperation;
    private long timeStamp;
    private boolean wsdlResult;
    private List<VirtAssertionResult> assertionResults;
    private int statusCode;
    // Field initializers run before either constructor body, so this default holds unless the JSON
    // creator replaces it.
    private String type = FACADE_TYPE_SOAP_REST;


    // Sets type to the JSON value exactly: "JMS" stays "JMS", and a missing property gives null
    // rather than the SOAP/REST default.
    @JsonCreator
    public SerializableMockResultFacade(@JsonProperty("type") String resultType) {
        type = resultType;
    }

    // A null source leaves everything at defaults, with type still "SOAP/REST" from the field
    // initializer.
    public SerializableMockResultFacade(MockResult mockResult) {
        if (mockResult != null) {
            timeStamp = mockResult.getTimestamp();
            statusCode = mockResult.getStatusCode();
            // True only when the source is a WsdlMockResult; REST and other results give false.
            wsdlResult = mockResult instanceof WsdlMockResult;
            assertionResults = mockResult.getAssertionResults();
            // Each nested object is wrapped in a facade, so none of the live request, response or
            // operation objects are kept.
            mockRequest = new SerializableMockRequestFacade(mockResult.getMockRequest());
            mockResponse = new SerializableMockResponseFacade(mockResult.getMockResponse());
            mockOperation = new SerializableMockOperationFacade(mockResult.getMockOperation());
        }
    }

    @Override
    public SerializableMockRequestFacade getMockRequest() {
        return mockRequest;
    }

    // Headers and content are not captured, so both return null here.
    @JsonIgnore
    @Override
    public StringToStringsMap getResponseHeaders() {
        return null;
    }

    @JsonIgnore
    @Override
    public String getResponseContent() {
        return null;
    }

    @Override
    public MockResponse getMockResponse() {
        return mockResponse;
    }

    @Override
    public MockOperation getMockOperation() {
        return mockOperation;
    }

    @JsonIgnore
    @Override
    public ActionList getActions() {
        return null;
    }

    // Always reports zero; the enclosing exchange snapshot keeps its own timeTaken.
    @JsonIgnore
    @Override
    public long getTimeTaken() {
        return 0;
    }

    @JsonIgnore
    @Override
    public void setTimeTaken(long timeTaken) {

    }

    @Override
    public long getTimestamp() {
        return timeStamp;
    }

    // Named to match getTimestamp, so the JSON property is "timestamp" even though the field is
    // timeStamp.
    public void setTimestamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @JsonIgnore
    @Override
    public void finish() {

    }

    // Returns a new empty array on each call and never null.
    @JsonIgnore
    @Override
    public byte[] getRawResponseData() {
        return new byte[0];
    }

    @JsonIgnore
    @Override
    public void addHeader(String name, String value) {

    }

    @JsonIgnore
    @Override
    public boolean isCommitted() {
        return false;
    }

    @JsonIgnore
    @Override
    public void setResponseContent(String content) {

    }

    @JsonIgnore
    @Override
    public void setContentType(String contentType) {

    }

    @JsonIgnore
    @Override
    public void writeRawResponseData(byte[] data) throws IOException {

    }

    @Override
    public List<VirtAssertionResult> getAssertionResults() {
        return assertionResults;
    }

    @JsonIgnore
    @Override
    public MessageExchange getMessageExchange() {
        return null;
    }

    @JsonIgnore
    @Override
    public void setMessageExchange(MessageExchange messageExchange) {

    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @JsonIgnore
    @Override
    public void addAssertionResult(VirtAssertionResult result) {

    }

    // Has no @JsonIgnore, so this flag is written out and can tell WSDL-based snapshots apart
    // after reading.
    public boolean isWsdlResult() {
        return wsdlResult;
    }

}
