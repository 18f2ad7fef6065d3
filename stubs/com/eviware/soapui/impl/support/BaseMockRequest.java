// Stand-in for the engine's HTTP mock request: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.support;

import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockRunContext;
import com.eviware.soapui.support.types.StringToStringsMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet request received by an HTTP mock service; its body is read once, when first asked for.
 */
public class BaseMockRequest implements MockRequest {

    private final HttpServletRequest httpRequest;
    private final HttpServletResponse httpResponse;
    private final MockRunContext context;
    private byte[] rawRequestData;
    // Read while the request is live: response events are handled after the server has recycled it.
    private final String method;
    private final String path;
    private final String requestUrl;
    private final StringToStringsMap requestHeaders = new StringToStringsMap();

    public BaseMockRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, MockRunContext context) {
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
        this.context = context;
        this.method = httpRequest.getMethod();
        this.path = httpRequest.getPathInfo();
        this.requestUrl = httpRequest.getRequestURL().toString();
        Enumeration<?> names = httpRequest.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = String.valueOf(names.nextElement());
            for (Object value : Collections.list(httpRequest.getHeaders(name))) {
                requestHeaders.add(name, String.valueOf(value));
            }
        }
    }

    @Override
    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    @Override
    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

    /**
     * Null for a method that no REST action can have.
     */
    @Override
    public RestRequestInterface.HttpMethod getMethod() {
        try {
            return RestRequestInterface.HttpMethod.valueOf(method.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getPath() {
        return path;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public MockRunContext getRequestContext() {
        return context;
    }

    public synchronized byte[] getRawRequestData() throws IOException {
        if (rawRequestData == null) {
            InputStream in = httpRequest.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            rawRequestData = out.toByteArray();
        }
        return rawRequestData;
    }

    public String getRequestContent() throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String encoding = httpRequest.getCharacterEncoding();
        if (encoding != null && Charset.isSupported(encoding)) {
            charset = Charset.forName(encoding);
        }
        return new String(getRawRequestData(), charset);
    }

    public StringToStringsMap getRequestHeaders() {
        return requestHeaders;
    }
}
