// Stand-in for the engine's message exchange over a mock result: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.rest.panels.mock;

import com.eviware.soapui.impl.support.BaseMockRequest;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.iface.Response;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.support.types.StringToStringMap;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * The exchange of one HTTP mock request and the result written for it. Values are read from the
 * live result each time they are asked for.
 */
public class DefaultMockResultMessageExchange implements MockResultMessageExchange {

    private final MockResult mockResult;
    private final Response response;
    private final StringToStringMap properties = new StringToStringMap();

    /**
     * @param response what getResponse() answers, e.g. the virt response made from the result
     */
    public DefaultMockResultMessageExchange(MockResult mockResult, Response response) {
        this.mockResult = mockResult;
        this.response = response;
    }

    @Override
    public MockResult getMockResult() {
        return mockResult;
    }

    @Override
    public boolean isTunneledResponse() {
        return false;
    }

    @Override
    public Operation getOperation() {
        MockOperation mockOperation = mockResult.getMockOperation();
        return mockOperation == null ? null : mockOperation.getOperation();
    }

    @Override
    public ModelItem getModelItem() {
        return mockResult.getMockOperation();
    }

    @Override
    public long getTimestamp() {
        return mockResult.getTimestamp();
    }

    @Override
    public long getTimeTaken() {
        return mockResult.getTimeTaken();
    }

    @Override
    public String getEndpoint() {
        Object mockRequest = mockResult.getMockRequest();
        if (mockRequest instanceof BaseMockRequest) {
            return ((BaseMockRequest) mockRequest).getRequestUrl();
        }
        HttpServletRequest request = httpRequest();
        return request == null ? null : request.getRequestURL().toString();
    }

    @Override
    public StringToStringMap getProperties() {
        return properties;
    }

    @Override
    public String getRequestContent() {
        Object request = mockResult.getMockRequest();
        if (request instanceof BaseMockRequest) {
            try {
                return ((BaseMockRequest) request).getRequestContent();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getResponseContent() {
        return mockResult.getResponseContent();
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
        Object request = mockResult.getMockRequest();
        if (request instanceof BaseMockRequest) {
            return ((BaseMockRequest) request).getRequestHeaders();
        }
        return new StringToStringsMap(mockResult.getRequestHeaders());
    }

    @Override
    public StringToStringsMap getResponseHeaders() {
        return mockResult.getResponseHeaders();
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
        return new String[0];
    }

    @Override
    public boolean isDiscarded() {
        return false;
    }

    @Override
    public boolean hasRawData() {
        return true;
    }

    @Override
    public byte[] getRawRequestData() {
        Object request = mockResult.getMockRequest();
        if (request instanceof BaseMockRequest) {
            try {
                return ((BaseMockRequest) request).getRawRequestData();
            } catch (IOException e) {
                return new byte[0];
            }
        }
        return new byte[0];
    }

    @Override
    public byte[] getRawResponseData() {
        byte[] raw = mockResult.getRawResponseData();
        if ((raw == null || raw.length == 0) && mockResult.getResponseContent() != null) {
            return mockResult.getResponseContent().getBytes(StandardCharsets.UTF_8);
        }
        return raw;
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
        return mockResult.getResponseContent() != null;
    }

    @Override
    public Response getResponse() {
        return response;
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    private HttpServletRequest httpRequest() {
        Object request = mockResult.getMockRequest();
        return request instanceof MockRequest ? ((MockRequest) request).getHttpRequest() : null;
    }
}
