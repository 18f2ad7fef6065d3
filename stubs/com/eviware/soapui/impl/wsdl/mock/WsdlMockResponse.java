// Stand-in for the engine's SOAP mock response: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock;

import com.eviware.soapui.impl.support.BaseMockResponse;

/**
 * A response of a SOAP mock operation; XML unless another content type is set.
 */
public class WsdlMockResponse extends BaseMockResponse {

    public WsdlMockResponse(WsdlMockOperation mockOperation, String name) {
        super(mockOperation, name);
    }

    @Override
    protected String getDefaultContentType() {
        // Fixed to the SOAP 1.1 type here; the engine follows the operation's SOAP version, using
        // application/soap+xml for SOAP 1.2.
        return "text/xml;charset=UTF-8";
    }
}
