// Stand-in for the engine's REST mock response: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.rest.mock;

import com.eviware.soapui.impl.support.BaseMockResponse;

/**
 * A response of a REST mock action: HTTP status, media type, headers and content.
 */
public class RestMockResponse extends BaseMockResponse {

    public RestMockResponse(RestMockAction mockAction, String name) {
        super(mockAction, name);
    }

    /**
     * A REST response without a media type is sent without a content type.
     */
    @Override
    protected String getDefaultContentType() {
        return null;
    }
}
