package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.support.BaseMockResult;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.welvitro.servicev.core.engine.VirtContext;
import com.welvitro.servicev.core.model.http.HttpVirtRequest;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import javax.servlet.http.HttpServletResponse;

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
        BaseMockResult mockResult = createMockResult(virtRequest);
        createErrorResponse(mockResult);
        return new SoapUIHttpVirtResponse(virtRequest, mockResult);
    }

    /**
     * Answers 500 with the reason as plain text.
     */
    @Override
    HttpVirtResponse errorDispatch(HttpVirtRequest virtRequest, String reason) throws Exception {
        BaseMockResult mockResult = createMockResult(virtRequest);
        HttpServletResponse response = virtRequest.getHttpServletResponse();
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/plain");
        response.getWriter().print(String.valueOf(reason));
        mockResult.setResponseContent(String.valueOf(reason));
        mockResult.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        mockResult.finish();
        return new SoapUIHttpVirtResponse(virtRequest, mockResult);
    }

    private BaseMockResult createMockResult(HttpVirtRequest virtRequest) throws Exception {
        return (BaseMockResult) mockService.createMockResult(mockService.createMockRequest(
                virtRequest.getHttpServletRequest(), virtRequest.getHttpServletResponse(), getMockRunContext()));
    }
}
