package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.wsdl.mock.WsdlMockService;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.welvitro.servicev.core.engine.VirtContext;
import com.welvitro.servicev.core.model.http.HttpVirtRequest;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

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
        return simulatedErrorResponse(virtRequest);
    }

    /**
     * Answers 500 with a SOAP 1.1 server fault carrying the reason.
     */
    @Override
    HttpVirtResponse errorDispatch(HttpVirtRequest virtRequest, String reason) throws Exception {
        // The reason is placed in XML text, so it is escaped first. A null reason becomes "null".
        String fault = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(reason))
                + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
        return internalErrorResponse(virtRequest, "text/xml;charset=utf-8", fault);
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the ampersands of the entities added later are not
        // escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
