package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.model.ModelItem;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * The path of one request message through a JMS virt: the message received and, when one was sent,
 * the response message. This is what the virt's transaction log records.
 */
public class MessageRoute {
    private final JmsMockResult mockResult;

    public MessageRoute(JmsMockResult mockResult) {
        this.mockResult = mockResult;
    }

    public long getTimestamp() {
        return mockResult.getTimestamp();
    }

    public long getTimeTaken() {
        return mockResult.getTimeTaken();
    }

    public JmsMockRequest getRequest() {
        return mockResult.getMockRequest();
    }

    public JmsVirtResponse getVirtResponse() {
        return mockResult.getJmsVirtResponse();
    }

    public JmsMockResult getMockResult() {
        return mockResult;
    }

    /**
     * The content of the request message, then that of the response when one was sent.
     */
    public String[] getMessages() {
        // Non-text messages and text that cannot be read fall back to the message's string form. A
        // null message gives "null".
        String request = contentOf(mockResult.getIncomingMessage());
        // One element when no response was sent, two otherwise, so callers must not assume index 1
        // exists.
        return mockResult.hasResponse() ? new String[]{request, mockResult.getResponseContent()} : new String[]{request};
    }

    /**
     * A route is always kept.
     */
    public boolean isDiscarded() {
        return false;
    }

    /**
     * JMS messages are recorded as their content and headers, not as raw bytes.
     */
    public boolean hasRawData() {
        return false;
    }

    public ModelItem getModelItem() {
        // The operation that handled the request, not the service.
        return mockResult.getMockOperation();
    }

    private static String contentOf(Message message) {
        try {
            return message instanceof TextMessage ? ((TextMessage) message).getText() : String.valueOf(message);
        } catch (JMSException e) {
            return String.valueOf(message);
        }
    }
}
