package com.welvitro.servicev.core.model.http.impl;

import com.eviware.soapui.support.SoapUITools;
import com.eviware.soapui.support.types.StringToStringMap;
import com.welvitro.servicev.core.engine.impl.soapui.HttpServletRequestWithCachedContent;
import com.welvitro.servicev.core.model.http.HttpVirtRequest;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request as received by the HTTP virt server. Its body is cached, so the Virt can read it
 * again; method, URI, headers and body are copied at once, because the server reuses the servlet
 * request once answered while logs read them later.
 */
public class HttpVirtRequestImpl implements HttpVirtRequest {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Taken when the object is built, that is, when the server hands over the request.
     */
    private final long timestamp = System.currentTimeMillis();
    private final String method;
    private final String uri;
    private final StringToStringMap requestHeaders = new StringToStringMap();
    private final byte[] requestBody;

    public HttpVirtRequestImpl(HttpServletRequest request, HttpServletResponse response) {
        // Wrapped first, and the body below is read from the wrapper, so the body is still
        // readable later through getHttpServletRequest.
        this.request = new HttpServletRequestWithCachedContent(request);
        this.response = response;
        method = request.getMethod();
        String query = request.getQueryString();
        // The query is kept in the URI: "/a/b" with query "x=1" gives "/a/b?x=1".
        uri = query == null ? request.getRequestURI() : request.getRequestURI() + "?" + query;
        // A repeated header keeps only its first value, since getHeader returns the first.
        for (Enumeration names = request.getHeaderNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            requestHeaders.put(name, request.getHeader(name));
        }
        requestBody = readBody(this.request);
    }

    private static byte[] readBody(HttpServletRequest request) {
        try {
            return SoapUITools.readAll(request.getInputStream(), 0).toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Override
    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    @Override
    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public StringToStringMap getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public byte[] getRequestBody() {
        return requestBody;
    }
}
