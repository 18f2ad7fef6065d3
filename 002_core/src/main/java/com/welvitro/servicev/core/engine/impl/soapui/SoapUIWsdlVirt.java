package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.support.BaseMockResult;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockService;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.welvitro.servicev.core.engine.VirtContext;
import com.welvitro.servicev.core.model.http.HttpVirtRequest;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import javax.servlet.http.HttpServletResponse;

/**
 * An HTTP virt of a SOAP (WSDL) mock service.
 */
public class SoapUIWsdlVirt extends SoapUIHttpVirt<WsdlMockService> {

    public SoapUIWsdlVirt(WsdlMockService mockService, ListenerRegistry listenerRegistry) {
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
     * Answers 500 with a SOAP 1.1 server fault carrying the reason.
     */
    @Override
    HttpVirtResponse errorDispatch(HttpVirtRequest virtRequest, String reason) throws Exception {
        String fault = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(reason))
                + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
        BaseMockResult mockResult = createMockResult(virtRequest);
        HttpServletResponse response = virtRequest.getHttpServletResponse();
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/xml;charset=utf-8");
        response.getWriter().print(fault);
        mockResult.setResponseContent(fault);
        mockResult.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        mockResult.finish();
        return new SoapUIHttpVirtResponse(virtRequest, mockResult);
    }

    private BaseMockResult createMockResult(HttpVirtRequest virtRequest) throws Exception {
        return (BaseMockResult) mockService.createMockResult(mockService.createMockRequest(
                virtRequest.getHttpServletRequest(), virtRequest.getHttpServletResponse(), getMockRunContext()));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
