/*
 * Holds a parsed API spec, exposes its root extensions and fills a REST mock service with actions
 * built from it.
 */
package com.welvitro.virtserver.virt;

import com.eviware.soapui.impl.rest.mock.RestMockService;

import java.io.IOException;
import java.util.Map;

public interface SwaggerVirtBuilderHelper<SpecType> {

    SpecType getParsedSpec();

    Map<String, Object> getExtensions();

    void buildMock(RestMockService mockService) throws IOException;
}
