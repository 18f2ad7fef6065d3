// Stand-in for the engine's HTTP mock result: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.support;

import com.eviware.soapui.impl.rest.panels.mock.DefaultMockResultMessageExchange;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResponse;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.eviware.soapui.support.action.swing.ActionList;
import com.eviware.soapui.support.types.StringToStringMap;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The result of one HTTP request: what was written to the servlet response (status, headers,
 * content) and when. Headers, content type and raw data go to the servlet response as they are
 * set; setStatusCode and setResponseContent only record what the caller wrote itself.
 */
public class BaseMockResult implements MockResult<MockRequest, MockResponse> {

    private static final Logger log = LoggerFactory.getLogger(BaseMockResult.class);

    private final MockRequest mockRequest;
    private final long timestamp = System.currentTimeMillis();
    private final StringToStringsMap responseHeaders = new StringToStringsMap();
    private final List<VirtAssertionResult> assertionResults = new ArrayList<>();
    private MockResponse mockResponse;
    private MockOperation mockOperation;
    private long timeTaken = -1;
    private int statusCode = 200;
    private String responseContent;
    private byte[] rawResponseData = new byte[0];
    private boolean committed;
    private MessageExchange messageExchange;

    public BaseMockResult(MockRequest mockRequest) {
        this.mockRequest = mockRequest;
    }

    @Override
    public MockRequest getMockRequest() {
        return mockRequest;
    }

    @Override
    public synchronized StringToStringsMap getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * The request headers as one value per name (several values joined by ", ").
     */
    @Override
    public StringToStringMap getRequestHeaders() {
        if (mockRequest instanceof BaseMockRequest) {
            return ((BaseMockRequest) mockRequest).getRequestHeaders().toStringToStringMap();
        }
        return new StringToStringMap();
    }

    @Override
    public String getResponseContent() {
        return responseContent;
    }

    @Override
    public void setResponseContent(String content) {
        this.responseContent = content;
    }

    @Override
    public MockResponse getMockResponse() {
        return mockResponse;
    }

    public void setMockResponse(MockResponse mockResponse) {
        this.mockResponse = mockResponse;
    }

    @Override
    public MockOperation getMockOperation() {
        return mockOperation;
    }

    public void setMockOperation(MockOperation mockOperation) {
        this.mockOperation = mockOperation;
    }

    /**
     * The stand-in has no desktop actions.
     */
    @Override
    public ActionList getActions() {
        return null;
    }

    @Override
    public long getTimeTaken() {
        return timeTaken < 0 ? System.currentTimeMillis() - timestamp : timeTaken;
    }

    @Override
    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Fixes the time taken and flushes what was written to the client.
     */
    @Override
    public void finish() {
        if (timeTaken < 0) {
            timeTaken = System.currentTimeMillis() - timestamp;
        }
        HttpServletResponse httpResponse = mockRequest.getHttpResponse();
        if (httpResponse != null) {
            try {
                httpResponse.flushBuffer();
            } catch (IOException e) {
                log.debug("Could not flush the mock response", e);
            }
        }
        committed = true;
    }

    @Override
    public byte[] getRawResponseData() {
        return rawResponseData;
    }

    @Override
    public synchronized void addHeader(String name, String value) {
        responseHeaders.add(name, value);
        HttpServletResponse httpResponse = mockRequest.getHttpResponse();
        if (httpResponse != null) {
            httpResponse.addHeader(name, value);
        }
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void setContentType(String contentType) {
        synchronized (this) {
            responseHeaders.put("Content-Type", new ArrayList<>(Collections.singletonList(contentType)));
        }
        HttpServletResponse httpResponse = mockRequest.getHttpResponse();
        if (httpResponse != null) {
            httpResponse.setContentType(contentType);
        }
    }

    /**
     * Writes the body to the client; the response counts as committed from here on.
     */
    @Override
    public void writeRawResponseData(byte[] data) throws IOException {
        rawResponseData = data;
        HttpServletResponse httpResponse = mockRequest.getHttpResponse();
        if (httpResponse != null) {
            httpResponse.setContentLength(data.length);
            OutputStream out = httpResponse.getOutputStream();
            out.write(data);
            out.flush();
        }
        committed = true;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public synchronized List<VirtAssertionResult> getAssertionResults() {
        return new ArrayList<>(assertionResults);
    }

    @Override
    public synchronized void addAssertionResult(VirtAssertionResult result) {
        assertionResults.add(result);
    }

    /**
     * The exchange set on this result, or else a new exchange over it that has no response object.
     */
    @Override
    public MessageExchange getMessageExchange() {
        MessageExchange exchange = messageExchange;
        return exchange != null ? exchange : new DefaultMockResultMessageExchange(this, null);
    }

    @Override
    public void setMessageExchange(MessageExchange messageExchange) {
        this.messageExchange = messageExchange;
    }
}
