// Stand-in for the engine's message exchange: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.iface;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.support.types.StringToStringMap;
import com.eviware.soapui.support.types.StringToStringsMap;

/**
 * One request and its response, as recorded in a transaction log.
 */
public interface MessageExchange {

    Operation getOperation();

    ModelItem getModelItem();

    long getTimestamp();

    long getTimeTaken();

    String getEndpoint();

    StringToStringMap getProperties();

    String getRequestContent();

    String getResponseContent();

    String getRequestContentAsXml();

    String getResponseContentAsXml();

    StringToStringsMap getRequestHeaders();

    StringToStringsMap getResponseHeaders();

    Attachment[] getRequestAttachments();

    Attachment[] getResponseAttachments();

    String[] getMessages();

    boolean isDiscarded();

    boolean hasRawData();

    byte[] getRawRequestData();

    byte[] getRawResponseData();

    Attachment[] getRequestAttachmentsForPart(String partName);

    Attachment[] getResponseAttachmentsForPart(String partName);

    boolean hasRequest(boolean ignoreEmpty);

    boolean hasResponse();

    Response getResponse();

    String getProperty(String name);
}
