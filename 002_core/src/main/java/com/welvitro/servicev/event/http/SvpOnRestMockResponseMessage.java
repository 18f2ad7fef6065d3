package com.welvitro.servicev.event.http;

import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIHttpVirtResponse;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;
import com.welvitro.servicev.core.model.http.impl.HttpVirtRunner;
import com.welvitro.servicev.event.SvpOnResponseMessage;

import java.util.Collections;
import java.util.List;

/**
 * Posted when a REST virt has answered a request; the exchange is one request and its response.
 */
public class SvpOnRestMockResponseMessage extends SvpOnResponseMessage<HttpVirtRunner, HttpVirtResponse> {
    public SvpOnRestMockResponseMessage(HttpVirtRunner virtRunner, HttpVirtResponse virtResponse) {
        super(virtRunner, virtResponse);
    }

    @Override
    public List<VirtAssertionResult> getVirtAssertionResults() {
        // Only SoapUI-backed responses carry assertion results; any other HttpVirtResponse yields
        // an empty list.
        return getVirtResponse() instanceof SoapUIHttpVirtResponse
                ? ((SoapUIHttpVirtResponse) getVirtResponse()).getAssertionResults() : Collections.emptyList();
    }

    @Override
    public MessageExchange getMessageExchange() {
        // Any response that is not SoapUI-backed has no exchange and yields null.
        return getVirtResponse() instanceof SoapUIHttpVirtResponse
                ? ((SoapUIHttpVirtResponse) getVirtResponse()).getMessageExchange() : null;
    }
}
