// Stand-in for the engine's SOAP mock result: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock;

import com.eviware.soapui.impl.support.BaseMockResult;
import com.eviware.soapui.model.mock.MockRequest;

/**
 * The result of one request to a SOAP mock service.
 */
public class WsdlMockResult extends BaseMockResult {

    public WsdlMockResult(MockRequest mockRequest) {
        super(mockRequest);
    }
}
