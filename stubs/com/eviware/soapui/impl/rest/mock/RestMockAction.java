// Stand-in for the engine's REST mock action: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.rest.mock;

import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.support.BaseMockOperation;

/**
 * The mock of one resource path and HTTP method. Path segments written as {name} match any one
 * segment.
 */
public class RestMockAction extends BaseMockOperation<RestMockResponse> {

    private final RestRequestInterface.HttpMethod method;
    private final String resourcePath;

    public RestMockAction(RestMockService mockService, RestRequestInterface.HttpMethod method, String resourcePath) {
        super(mockService, resourcePath);
        this.method = method;
        this.resourcePath = resourcePath;
    }

    public RestRequestInterface.HttpMethod getMethod() {
        return method;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    @Override
    protected RestMockResponse createMockResponse(String name) {
        return new RestMockResponse(this, name);
    }

    /**
     * How well the path (below the service path) matches: -1 for no match, otherwise the number
     * of literal segments that matched, so that literal paths win over templates.
     */
    public int matchPath(String path) {
        String[] expected = segments(resourcePath);
        String[] actual = segments(path);
        if (expected.length != actual.length) {
            return -1;
        }
        int literals = 0;
        for (int i = 0; i < expected.length; i++) {
            boolean template = expected[i].startsWith("{") && expected[i].endsWith("}");
            if (template) {
                if (actual[i].isEmpty()) {
                    return -1;
                }
            } else if (expected[i].equals(actual[i])) {
                literals++;
            } else {
                return -1;
            }
        }
        return literals;
    }

    private static String[] segments(String path) {
        String trimmed = path == null ? "" : path.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/", -1);
    }
}
