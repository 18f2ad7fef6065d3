// Stand-in for the engine's mock result: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.eviware.soapui.support.action.swing.ActionList;
import com.eviware.soapui.support.types.StringToStringMap;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.IOException;
import java.util.List;

/**
 * The outcome of dispatching one request: the request, the chosen response, what was written and
 * the timing.
 */
public interface MockResult<Req extends GenericMockRequest, Resp extends GenericMockResponse> {

    Req getMockRequest();

    StringToStringsMap getResponseHeaders();

    String getResponseContent();

    Resp getMockResponse();

    MockOperation<Req, Resp> getMockOperation();

    ActionList getActions();

    long getTimeTaken();

    void setTimeTaken(long timeTaken);

    long getTimestamp();

    void finish();

    byte[] getRawResponseData();

    void addHeader(String name, String value);

    boolean isCommitted();

    void setResponseContent(String content);

    void setContentType(String contentType);

    void writeRawResponseData(byte[] data) throws IOException;

    List<VirtAssertionResult> getAssertionResults();

    void addAssertionResult(VirtAssertionResult result);

    MessageExchange getMessageExchange();

    void setMessageExchange(MessageExchange messageExchange);

    int getStatusCode();

    default boolean hasResponse() {
        return getMockResponse() != null;
    }

    /**
     * Results that do not keep the request headers answer an empty map.
     */
    default StringToStringMap getRequestHeaders() {
        return new StringToStringMap();
    }
}
