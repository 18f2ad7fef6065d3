/*
 * Carries only the path and HTTP method of a mock request, in a form Jackson can write, while
 * still serving wherever a MockRequest is expected. Every other accessor is marked JsonIgnore and
 * returns null, an empty array or nothing, so serialization sees just the path and method
 * properties.
 */
package com.welvitro.servicev.core.model;

import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.mock.GenericMockRequest;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockRunContext;
import com.eviware.soapui.support.types.StringToStringsMap;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * In effect, a serializable subset of an actual MockRequest.
 * Serializable (with jackson) to be more precise. We have a use case - publish mock responses -
 * in which we want to send some info wrt MockRequests that are easily serializable over the wire and/or
 * persisted.
 */
public class SerializableMockRequestFacade implements MockRequest {

    private String path;
    private RestRequestInterface.HttpMethod method;


    /**
     * Leaves path and method null.
     */
    protected SerializableMockRequestFacade() {
    }

    /**
     * A null request, or a GenericMockRequest that is not also a MockRequest, leaves path and
     * method null; otherwise both are read once here, so later changes to the source request are
     * not seen.
     */
    public SerializableMockRequestFacade(GenericMockRequest mockRequest) {
        if (mockRequest != null && mockRequest instanceof MockRequest) {
            this.path = ((MockRequest) mockRequest).getPath();
            this.method = ((MockRequest) mockRequest).getMethod();
        }
    }

    @JsonIgnore
    public Attachment[] getRequestAttachments() {
        // An empty array, not null: a facade never holds attachments.
        return new Attachment[0];
    }

    /**
     * No servlet objects are kept, so the servlet request and response, the contexts, the headers
     * and the XML content are all null.
     */
    @JsonIgnore
    @Override
    public HttpServletRequest getHttpRequest() {
        return null;
    }

    @JsonIgnore
    public StringToStringsMap getRequestHeaders() {
        return null;
    }

    @Override
    public RestRequestInterface.HttpMethod getMethod() {
        return method;
    }

    @Override
    public String getPath() {
        return path;
    }

    @JsonIgnore
    @Override
    public HttpServletResponse getHttpResponse() {
        return null;
    }

    @JsonIgnore
    public MockRunContext getContext() {
        return null;
    }

    @JsonIgnore
    @Override
    public MockRunContext getRequestContext() {
        return null;
    }

    @JsonIgnore
    public XmlObject getContentElement() throws XmlException {
        return null;
    }

    @JsonIgnore
    public String getRequestContent() {
        return null;
    }

    /**
     * Stores nothing; the facade holds only path and method.
     */
    @JsonIgnore
    public void setRequestContent(String s) {
    }

    @JsonIgnore
    public byte[] getRawRequestData() {
        // An empty array, while getRequestContent gives null.
        return new byte[0];
    }

    @JsonIgnore
    public String getProtocol() {
        return null;
    }

    @JsonIgnore
    public XmlObject getRequestXmlObject() throws XmlException {
        return null;
    }
}
