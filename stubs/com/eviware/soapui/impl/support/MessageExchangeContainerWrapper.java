// Stand-in for the engine's exchange view of a message container: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.support;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.iface.Response;
import com.eviware.soapui.support.types.StringToStringMap;
import com.eviware.soapui.support.types.StringToStringsMap;
import com.welvitro.servicev.core.model.impl.jms.JmsMockResult;
import com.welvitro.servicev.core.model.impl.jms.MessageRoute;

import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Shows the route of one JMS message (request, and the reply if one was sent) as a message
 * exchange.
 */
public class MessageExchangeContainerWrapper implements MessageExchange {

    private final MessageRoute messageRoute;
    private final String endpoint;
    private final StringToStringMap properties = new StringToStringMap();

    public MessageExchangeContainerWrapper(MessageRoute messageRoute, String endpoint) {
        this.messageRoute = messageRoute;
        this.endpoint = endpoint;
    }

    public MessageRoute getMessageRoute() {
        return messageRoute;
    }

    @Override
    public Operation getOperation() {
        return null;
    }

    @Override
    public ModelItem getModelItem() {
        return messageRoute.getModelItem();
    }

    @Override
    public long getTimestamp() {
        return messageRoute.getTimestamp();
    }

    @Override
    public long getTimeTaken() {
        return messageRoute.getTimeTaken();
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
        return textOf(result().getIncomingMessage());
    }

    @Override
    public String getResponseContent() {
        return result().getResponseContent();
    }

    @Override
    public String getRequestContentAsXml() {
        return getRequestContent();
    }

    @Override
    public String getResponseContentAsXml() {
        return getResponseContent();
    }

    @Override
    public StringToStringsMap getRequestHeaders() {
        return new StringToStringsMap(result().getRequestHeaders());
    }

    @Override
    public StringToStringsMap getResponseHeaders() {
        return result().getResponseHeaders();
    }

    @Override
    public Attachment[] getRequestAttachments() {
        return new Attachment[0];
    }

    @Override
    public Attachment[] getResponseAttachments() {
        return new Attachment[0];
    }

    @Override
    public String[] getMessages() {
        return messageRoute.getMessages();
    }

    @Override
    public boolean isDiscarded() {
        return messageRoute.isDiscarded();
    }

    @Override
    public boolean hasRawData() {
        return messageRoute.hasRawData();
    }

    @Override
    public byte[] getRawRequestData() {
        String content = getRequestContent();
        return content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getRawResponseData() {
        String content = getResponseContent();
        return content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Attachment[] getRequestAttachmentsForPart(String partName) {
        return new Attachment[0];
    }

    @Override
    public Attachment[] getResponseAttachmentsForPart(String partName) {
        return new Attachment[0];
    }

    @Override
    public boolean hasRequest(boolean ignoreEmpty) {
        String content = getRequestContent();
        return ignoreEmpty ? content != null && !content.isEmpty() : content != null;
    }

    @Override
    public boolean hasResponse() {
        return result().hasResponse();
    }

    @Override
    public Response getResponse() {
        Object response = messageRoute.getVirtResponse();
        return response instanceof Response ? (Response) response : null;
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    private JmsMockResult result() {
        return messageRoute.getMockResult();
    }

    /**
     * The text of a text message; null for other messages or none.
     */
    private static String textOf(Message message) {
        if (message instanceof TextMessage) {
            try {
                return ((TextMessage) message).getText();
            } catch (JMSException e) {
                return null;
            }
        }
        return null;
    }
}
