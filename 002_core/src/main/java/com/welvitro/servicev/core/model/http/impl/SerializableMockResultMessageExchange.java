/*
 * Freezes one mock request/response exchange into a plain object whose state lives in fields, so
 * it can outlive the live exchange and be written out by Jackson. It can be built from a live
 * MessageExchange, which copies the content, headers, raw bytes and properties, or from a JMS
 * MessageRoute, which copies timing, headers and flags and leaves content, properties and raw data
 * null. Each getter returns the captured value as it was at construction. Members marked
 * @JsonIgnore return empty arrays or null, or throw, and Jackson skips them when it writes the
 * object.
 */
package com.welvitro.servicev.core.model.http.impl;

import com.eviware.soapui.impl.rest.panels.mock.MockResultMessageExchange;
import com.eviware.soapui.impl.wsdl.monitor.JProxyServletWsdlMonitorMessageExchange;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.iface.Response;
import com.eviware.soapui.support.StringUtils;
import com.eviware.soapui.support.types.StringToStringMap;
import com.eviware.soapui.support.types.StringToStringsMap;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.servicev.core.model.SerializableModelItemFacade;
import com.welvitro.servicev.core.model.impl.SerializableMockResultFacade;
import com.welvitro.servicev.core.model.impl.jms.MessageRoute;
import com.welvitro.servicev.core.model.jms.JmsMockResultFacade;

public class SerializableMockResultMessageExchange implements MockResultMessageExchange {

    private long timestamp;
    private long timeTaken;
    private String endpoint;
    private StringToStringMap properties;
    private String requestContent;
    private String responseContent;
    private String requestContentAsXml;
    private String responseContentAsXml;
    private StringToStringsMap requestHeaders;
    private StringToStringsMap responseHeaders;
    private String[] messages;
    private boolean discarded;
    private boolean hasRawData;
    private byte[] rawRequestData;
    private byte[] rawResponseData;
    private SerializableModelItemFacade modelItem;
    private boolean tunneledResponse;
    private SerializableMockResultFacade mockResult;

    /**
     * Leaves every field at its Java default: null references, zero times and false flags.
     */
    protected SerializableMockResultMessageExchange() {
    }

    /**
     * The source must also be a MockResultMessageExchange, because the last step casts it to that
     * type and a ClassCastException is thrown otherwise.
     */
    public SerializableMockResultMessageExchange(MessageExchange exchange) {
        timestamp = exchange.getTimestamp();
        timeTaken = exchange.getTimeTaken();
        endpoint = exchange.getEndpoint();
        properties = exchange.getProperties();
        requestContent = exchange.getRequestContent();
        responseContent = exchange.getResponseContent();
        requestContentAsXml = exchange.getRequestContentAsXml();
        responseContentAsXml = exchange.getResponseContentAsXml();
        requestHeaders = exchange.getRequestHeaders();
        responseHeaders = exchange.getResponseHeaders();
        messages = exchange.getMessages();
        discarded = exchange.isDiscarded();
        hasRawData = exchange.hasRawData();
        rawRequestData = exchange.getRawRequestData();
        rawResponseData = exchange.getRawResponseData();
        // Only a JProxyServletWsdlMonitorMessageExchange source counts as tunneled; every other
        // source type and the route constructor give false.
        tunneledResponse = exchange instanceof JProxyServletWsdlMonitorMessageExchange;
        // The live model item and mock result are wrapped in serializable facades and are not kept
        // themselves.
        modelItem = new SerializableModelItemFacade(exchange.getModelItem());
        mockResult = new SerializableMockResultFacade(((MockResultMessageExchange) exchange).getMockResult());
    }

    /**
     * Sets no request or response content, XML content, properties or raw bytes, so those getters
     * return null for snapshots built here.
     */
    public SerializableMockResultMessageExchange(MessageRoute route) {
        timestamp = route.getTimestamp();
        timeTaken = route.getTimeTaken();
        // Goes through the request's virt request to its mock operation's endpoint object and
        // stores it as text.
        endpoint = route.getRequest().getVirtRequest().getMockOperation().getEndpoint().toString();
        // Request headers come from the virt response's mock result and are wrapped in a new
        // StringToStringsMap, while response headers come from the route's own mock result.
        requestHeaders = new StringToStringsMap(route.getVirtResponse().getMockResult().getRequestHeaders());
        responseHeaders = route.getMockResult().getResponseHeaders();
        messages = route.getMessages();
        discarded = route.isDiscarded();
        hasRawData = route.hasRawData();
        tunneledResponse = false;
        modelItem = new SerializableModelItemFacade(route.getModelItem());
        // JmsMockResultFacade is stored in the SerializableMockResultFacade field, and on output
        // it is tagged "JMS" by that base class's type info.
        mockResult = new JmsMockResultFacade(route.getMockResult());
    }

    /**
     * No live operation is kept, so this always returns null.
     */
    @JsonIgnore
    @Override
    public Operation getOperation() {
        return null;
    }

    @Override
    public ModelItem getModelItem() {
        return modelItem;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getTimeTaken() {
        return timeTaken;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public StringToStringMap getProperties() {
        return properties;
    }

    @Override
    public String getRequestContent() {
        return requestContent;
    }

    @Override
    public String getResponseContent() {
        return responseContent;
    }

    @Override
    public String getRequestContentAsXml() {
        return requestContentAsXml;
    }

    @Override
    public String getResponseContentAsXml() {
        return responseContentAsXml;
    }

    @Override
    public StringToStringsMap getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public StringToStringsMap getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Attachments are not captured, so a new empty array is returned on each call.
     */
    @JsonIgnore
    @Override
    public Attachment[] getRequestAttachments() {
        return new Attachment[0];
    }

    @JsonIgnore
    @Override
    public Attachment[] getResponseAttachments() {
        return new Attachment[0];
    }

    @Override
    public String[] getMessages() {
        return messages;
    }

    @Override
    public boolean isDiscarded() {
        return discarded;
    }

    @Override
    public boolean hasRawData() {
        return hasRawData;
    }

    @Override
    public byte[] getRawRequestData() {
        return rawRequestData;
    }

    @Override
    public byte[] getRawResponseData() {
        return rawResponseData;
    }

    @JsonIgnore
    @Override
    public Attachment[] getRequestAttachmentsForPart(String partName) {
        return new Attachment[0];
    }

    @JsonIgnore
    @Override
    public Attachment[] getResponseAttachmentsForPart(String partName) {
        return new Attachment[0];
    }

    /**
     * With ignoreEmpty the content must be non-null and non-empty; without it, non-null is enough,
     * so "" gives false for hasRequest(true) but true for hasRequest(false).
     */
    @Override
    public boolean hasRequest(boolean ignoreEmpty) {
        if(ignoreEmpty) {
            return !StringUtils.isNullOrEmpty(requestContent);
        }

        if( requestContent != null) {
            return true;
        }

        return false;
    }

    /**
     * Only null counts as missing, so an empty response string still reports true.
     */
    @Override
    public boolean hasResponse() {
        if( responseContent != null) {
            return true;
        }

        return false;
    }

    @JsonIgnore
    @Override
    public Response getResponse() {
        throw new UnsupportedOperationException();
    }

    /**
     * Null on route-built snapshots, where properties is never set.
     */
    @Override
    public String getProperty(String propertyName) {
        return properties == null ? null : properties.get(propertyName);
    }

    @Override
    public boolean isTunneledResponse() {
        return tunneledResponse;
    }

    @Override
    public SerializableMockResultFacade getMockResult() {
        return mockResult;
    }



}
