// Stand-in for the engine's HTTP mock response: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.support;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.mock.MockResponse;
import com.eviware.soapui.model.support.AbstractModelItem;
import com.eviware.soapui.model.support.XmlConfig;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A response of an HTTP mock operation: status, content type, headers and content, written as
 * they are to the client.
 */
public abstract class BaseMockResponse extends AbstractModelItem implements MockResponse {

    private int responseHttpStatus = 200;
    private String contentType;
    private StringToStringsMap responseHeaders = new StringToStringsMap();
    private String responseContent;

    protected BaseMockResponse(ModelItem mockOperation, String name) {
        super(mockOperation, name);
    }

    public int getResponseHttpStatus() {
        return responseHttpStatus;
    }

    public void setResponseHttpStatus(int responseHttpStatus) {
        this.responseHttpStatus = responseHttpStatus;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public StringToStringsMap getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(StringToStringsMap responseHeaders) {
        this.responseHeaders = responseHeaders == null ? new StringToStringsMap() : responseHeaders;
    }

    public String getResponseContent() {
        return responseContent;
    }

    public void setResponseContent(String responseContent) {
        this.responseContent = responseContent;
    }

    /**
     * Content type used when none is set on the response.
     */
    protected abstract String getDefaultContentType();

    /**
     * Writes this response's status, headers, content type and content to the result's client.
     */
    public void execute(BaseMockResult result) throws IOException {
        result.setMockResponse(this);
        result.setStatusCode(responseHttpStatus);
        if (result.getMockRequest().getHttpResponse() != null) {
            result.getMockRequest().getHttpResponse().setStatus(responseHttpStatus);
        }
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            for (String value : header.getValue()) {
                result.addHeader(header.getKey(), value == null ? "" : value);
            }
        }
        String type = contentType != null && !contentType.isEmpty() ? contentType : getDefaultContentType();
        if (type != null) {
            result.setContentType(type);
        }
        // The stored content goes out with no property expansion and no response script. SoapUI
        // mock responses expand properties and run their script before writing.
        String content = responseContent == null ? "" : responseContent;
        result.setResponseContent(content);
        result.writeRawResponseData(content.getBytes(StandardCharsets.UTF_8));
    }

    public void writeConfig(Element element) {
        XmlConfig.setAttr(element, "name", getName());
        XmlConfig.setAttr(element, "id", getId());
        XmlConfig.setAttr(element, "status", responseHttpStatus);
        XmlConfig.setAttr(element, "mediaType", contentType);
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            for (String value : header.getValue()) {
                Element headerElement = XmlConfig.add(element, "header");
                headerElement.setAttribute("name", header.getKey());
                headerElement.setTextContent(value == null ? "" : value);
            }
        }
        XmlConfig.addText(element, "content", responseContent);
    }

    public void readConfig(Element element) {
        setId(XmlConfig.attr(element, "id", getId()));
        responseHttpStatus = XmlConfig.intAttr(element, "status", 200);
        contentType = XmlConfig.attr(element, "mediaType", null);
        responseHeaders = new StringToStringsMap();
        for (Element headerElement : XmlConfig.children(element, "header")) {
            responseHeaders.add(headerElement.getAttribute("name"), headerElement.getTextContent());
        }
        responseContent = XmlConfig.childText(element, "content");
    }
}
