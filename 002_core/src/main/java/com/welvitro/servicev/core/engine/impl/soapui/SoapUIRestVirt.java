package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.welvitro.servicev.core.engine.VirtContext;
import com.welvitro.servicev.core.model.http.HttpVirtRequest;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

/**
 * An HTTP virt of a REST mock service.
 */
public class SoapUIRestVirt extends SoapUIHttpVirt<RestMockService> {

    public SoapUIRestVirt(RestMockService mockService, ListenerRegistry listenerRegistry) {
        super(mockService, listenerRegistry);
    }

    /**
     * Answers with the virt's simulated error.
     */
    @Override
    protected HttpVirtResponse errorDispatch(VirtContext context, HttpVirtRequest virtRequest) throws Exception {
        // Same answer as the WSDL virt: the virt's own simulated error for this request.
        return simulatedErrorResponse(virtRequest);
    }

    /**
     * Answers 500 with the reason as plain text.
     */
    @Override
    HttpVirtResponse errorDispatch(HttpVirtRequest virtRequest, String reason) throws Exception {
        // String.valueOf turns a null reason into the text "null" instead of failing.
        return internalErrorResponse(virtRequest, "text/plain", String.valueOf(reason));
    }
}
