/*
 * Records one JMS mock exchange: the request with its incoming message, an optional response with
 * its outgoing message, timing figures and the assertion results gathered for it. The constructor
 * takes the endpoint and incoming message from the request, links itself into the response when
 * there is one, then builds a JmsVirtResponse and a MessageRoute around this object. Header views
 * are rebuilt on each call from the standard JMS header fields of the stored messages. The message
 * exchange is produced from the route and endpoint and cannot be replaced.
 */
package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.impl.support.MessageExchangeContainerWrapper;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.eviware.soapui.support.DateUtil;
import com.eviware.soapui.support.UISupport;
import com.eviware.soapui.support.action.swing.ActionList;
import com.eviware.soapui.support.types.StringToStringMap;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

public class JmsMockResult implements MockResult<JmsMockRequest, JmsMockResponse> {
    private final JmsMockRequest mockRequest;
    private final Message incomingMessage;
    @Nullable
    private final JmsMockResponse mockResponse;
    @Nullable
    private final Message outgoingMessage;
    private final JmsVirtResponse virtResponse;
    private long timestamp;
    private long timeTaken;

    /**
     * Filled only through addAssertionResult; callers outside get a read-only view from
     * getAssertionResults.
     */
    private List<VirtAssertionResult> assertionResults = new ArrayList<>();

    private final MessageRoute messageRoute;
    private final String endpoint;

    public JmsMockResult(JmsMockRequest mockRequest, @Nullable JmsMockResponse mockResponse,
                         @Nullable Message outgoingMessage, long timestamp, long timeTaken) {
        this.mockRequest = mockRequest;
        this.mockResponse = mockResponse;
        // The incoming message is read from the request once, so later changes to the request's
        // message are not reflected here.
        this.incomingMessage = mockRequest.getMessage();
        this.outgoingMessage = outgoingMessage;
        this.timestamp = timestamp;
        this.timeTaken = timeTaken;
        // Captured once for getMessageExchange; the request must carry a virt request with a mock
        // operation, or construction fails with a NullPointerException.
        this.endpoint = mockRequest.getVirtRequest().getMockOperation().getEndpointAsString();
        // Only a real response gets the back-link to this result; failed results built by
        // failedResponseFor leave no response to update.
        if (this.mockResponse != null) {
            this.mockResponse.setLatestMockResult(this);
        }

        // Both helpers receive this result itself; virtResponse is built first, so messageRoute is
        // still unassigned while the JmsVirtResponse constructor runs.
        virtResponse = new JmsVirtResponse(mockRequest.getVirtRequest(), this);

        messageRoute = new MessageRoute(this);
    }

    /**
     * Builds a result with no response and no outgoing message, stamped with the current time and
     * zero time taken, so hasResponse is false, getResponseContent gives "" and the response
     * headers map is empty.
     */
    public static JmsMockResult failedResponseFor(JmsMockRequest request) {
        return new JmsMockResult(request, null, null, System.currentTimeMillis(), 0);
    }

    @Override
    public boolean hasResponse() {
        return mockResponse != null;
    }

    public JmsVirtResponse getJmsVirtResponse() {
        return virtResponse;
    }

    @Override
    public JmsMockRequest getMockRequest() {
        return mockRequest;
    }

    @Override
    public StringToStringsMap getResponseHeaders() {
        // outgoingMessage may be null, in which case getHeadersOf returns an empty map.
        return getHeadersOf(outgoingMessage);
    }

    @Override
    public StringToStringMap getRequestHeaders() {
        // Each header key holds exactly one value, so flattening to a single-valued map loses
        // nothing.
        return getHeadersOf(incomingMessage).toStringToStringMap();
    }

    @Override
    public String getResponseContent() {
        // A failed result has no response and reports empty content rather than null.
        return mockResponse == null ? "" : mockResponse.getResponseContent();
    }

    @Override
    @Nullable
    public JmsMockResponse getMockResponse() {
        return mockResponse;
    }

    @Override
    public MockOperation<JmsMockRequest, JmsMockResponse> getMockOperation() {
        return mockRequest.getVirtRequest().getMockOperation();
    }

    @Override
    public ActionList getActions() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public long getTimeTaken() {
        return timeTaken;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    @Override
    public void finish() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public byte[] getRawResponseData() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void addHeader(String key, String value) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean isCommitted() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void setResponseContent(String content) {
        throw new UnsupportedOperationException("setResponseContent");
    }

    @Override
    public void setContentType(String contentType) {
        throw new UnsupportedOperationException("setContentType");
    }

    @Override
    public void writeRawResponseData(byte[] data) throws IOException {
        throw new UnsupportedOperationException("writeRawResponseData");
    }

    @Override
    public List<VirtAssertionResult> getAssertionResults() {
        // The wrapper is a live view, so results added later through addAssertionResult show up in
        // a list obtained earlier.
        return Collections.unmodifiableList(assertionResults);
    }

    @Override
    public MessageExchange getMessageExchange() {
        // A new wrapper is made on every call, all over the same route and endpoint.
        return new MessageExchangeContainerWrapper(messageRoute, endpoint);
    }

    @Override
    public void setMessageExchange(MessageExchange messageExchange) {
        throw new UnsupportedOperationException("Cannot set MessageExchange for JMS");
    }

    @Override
    public int getStatusCode() {
        // Always 0, as no transport status is recorded for a JMS exchange.
        return 0;
    }

    public void addAssertionResult(VirtAssertionResult assertionResult) {
        assertionResults.add(assertionResult);
    }

    public Message getIncomingMessage() {
        return incomingMessage;
    }

    @Nullable
    public Message getOutgoingMessage() {
        return outgoingMessage;
    }

    private static StringToStringsMap getHeadersOf(Message msg) {
        StringToStringsMap stringToStringsMap = new StringToStringsMap();
        // A null message yields an empty map rather than an error.
        if (msg != null) {
            try {
                Destination replyTo = msg.getJMSReplyTo();
                // A missing reply-to destination is stored as "" so the entry is present even
                // without a value.
                String replyToString = (replyTo == null) ? "" : replyTo.toString();

                stringToStringsMap.put("JMSDestination", Collections.singletonList((msg.getJMSDestination() != null) ? msg.getJMSDestination().toString() : ""));
                // The delivery mode is the raw JMS constant as text, for example "2" for
                // persistent delivery.
                stringToStringsMap.put("JMSDeliveryMode", Collections.singletonList(Integer.toString(msg.getJMSDeliveryMode())));
                stringToStringsMap.put("JMSExpiration", Collections.singletonList(Long.toString(msg.getJMSExpiration())));
                stringToStringsMap.put("JMSPriority", Collections.singletonList(Integer.toString(msg.getJMSPriority())));
                // Message ID, correlation ID and type go in exactly as returned, so their single
                // value may be null.
                stringToStringsMap.put("JMSMessageID", Collections.singletonList(msg.getJMSMessageID()));
                // The epoch-millisecond timestamp is turned into a readable date with milliseconds
                // via DateUtil.
                stringToStringsMap.put("JMSTimestamp", Collections.singletonList(dateString(msg.getJMSTimestamp())));
                stringToStringsMap.put("JMSCorrelationID", Collections.singletonList(msg.getJMSCorrelationID()));
                stringToStringsMap.put("JMSReplyTo", Collections.singletonList(replyToString));
                stringToStringsMap.put("JMSType", Collections.singletonList(msg.getJMSType()));
                stringToStringsMap.put("JMSRedelivered", Collections.singletonList(Boolean.toString(msg.getJMSRedelivered())));

            } catch (JMSException e) {
                // Entries put before the failing getter stay in the map; the error is shown in a
                // dialog and the partial map is still returned.
                UISupport.showErrorMessage("Impossible to populate all JMS Headers due to '" + e + "'");
            }
        }

        return stringToStringsMap;
    }

    private static String dateString(long dateMillis) {
        return DateUtil.formatSimpleWithMillis(new Date(dateMillis));
    }

    public MessageRoute getMessageRoute() {
        return messageRoute;
    }
}
