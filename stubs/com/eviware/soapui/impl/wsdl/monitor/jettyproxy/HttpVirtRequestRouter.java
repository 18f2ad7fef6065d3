// Stand-in for the engine's request router of HTTP virts: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.monitor.jettyproxy;

import com.eviware.soapui.impl.rest.panels.mock.DefaultMockResultMessageExchange;
import com.eviware.soapui.impl.support.BaseMockRequest;
import com.eviware.soapui.impl.support.BaseMockResult;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.monitor.SoapMonitorListenerCallBack;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.mock.MockRunContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Passes a request of an HTTP virt on to its route endpoint: the request path below the virt's
 * path is appended to the endpoint, and the endpoint's status, headers and body are written back.
 */
public class HttpVirtRequestRouter implements RequestRouter {

    private static final Set<String> HOP_HEADERS = new HashSet<>(Arrays.asList(
            "host", "connection", "content-length", "transfer-encoding", "keep-alive"));

    private final SoapMonitorListenerCallBack callBack;
    private final WsdlProject project;
    private final MockRunContext runContext;
    private volatile String routeEndpoint;
    private volatile String virtPath;

    public HttpVirtRequestRouter(SoapMonitorListenerCallBack callBack, WsdlProject project, String routeEndpoint,
                                 String virtPath, MockRunContext runContext) {
        this.callBack = callBack;
        this.project = project;
        this.routeEndpoint = routeEndpoint;
        this.virtPath = virtPath;
        this.runContext = runContext;
    }

    public WsdlProject getProject() {
        return project;
    }

    public MockRunContext getRunContext() {
        return runContext;
    }

    @Override
    public void setRouteEndpoint(String routeEndpoint) {
        this.routeEndpoint = routeEndpoint;
    }

    @Override
    public void setVirtPath(String virtPath) {
        this.virtPath = virtPath;
    }

    @Override
    public void routeMockRequest(MockRequest mockRequest, MockResult mockResult) throws Exception {
        String endpoint = routeEndpoint;
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IOException("No route endpoint set");
        }
        HttpServletRequest request = mockRequest.getHttpRequest();
        HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl(endpoint, request)).openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setInstanceFollowRedirects(false);
        for (String name : Collections.list(request.getHeaderNames())) {
            if (!HOP_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                for (String value : Collections.list(request.getHeaders(name))) {
                    connection.addRequestProperty(name, value);
                }
            }
        }
        byte[] body = mockRequest instanceof BaseMockRequest ? ((BaseMockRequest) mockRequest).getRawRequestData() : new byte[0];
        if (body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    content.write(buffer, 0, read);
                }
            }
        }

        HttpServletResponse response = mockRequest.getHttpResponse();
        response.setStatus(status);
        if (mockResult instanceof BaseMockResult) {
            ((BaseMockResult) mockResult).setStatusCode(status);
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            String name = header.getKey();
            if (name == null || HOP_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                continue;
            }
            for (String value : header.getValue()) {
                if (name.equalsIgnoreCase("Content-Type")) {
                    mockResult.setContentType(value);
                } else {
                    mockResult.addHeader(name, value);
                }
            }
        }
        byte[] data = content.toByteArray();
        mockResult.setResponseContent(new String(data, StandardCharsets.UTF_8));
        mockResult.writeRawResponseData(data);
        callBack.onMessageExchange(new DefaultMockResultMessageExchange(mockResult, null));
    }

    private String targetUrl(String endpoint, HttpServletRequest request) {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        String base = virtPath == null ? "" : virtPath;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!base.isEmpty() && path.startsWith(base)) {
            path = path.substring(base.length());
        }
        String target = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        target += path;
        if (request.getQueryString() != null) {
            target += "?" + request.getQueryString();
        }
        return target;
    }
}
