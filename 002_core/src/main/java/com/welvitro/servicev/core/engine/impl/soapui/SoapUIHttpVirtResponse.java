package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.rest.panels.mock.DefaultMockResultMessageExchange;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.iface.Response;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.eviware.soapui.support.types.StringToStringMap;
import com.eviware.soapui.support.types.StringToStringsMap;
import com.welvitro.servicev.core.model.http.HttpVirtRequest;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import java.util.Collections;
import java.util.List;

/**
 * The answer of a soapUI HTTP virt: the mock result its mock service dispatched the request to.
 * Logs keep it as a message exchange whose response is this object.
 */
public class SoapUIHttpVirtResponse implements HttpVirtResponse, Response {
    private final HttpVirtRequest virtRequest;
    private final MockResult mockResult;
    private final MessageExchange messageExchange;

    public SoapUIHttpVirtResponse(HttpVirtRequest virtRequest, MockResult mockResult) {
        this.virtRequest = virtRequest;
        this.mockResult = mockResult;
        // Built after the other fields are set, because the exchange is handed this object as its
        // response.
        messageExchange = new DefaultMockResultMessageExchange(mockResult, this);
    }

    public MockResult getMockResult() {
        return mockResult;
    }

    public MessageExchange getMessageExchange() {
        return messageExchange;
    }

    public List<VirtAssertionResult> getAssertionResults() {
        List<VirtAssertionResult> results = mockResult.getAssertionResults();
        // Never null: a missing result list becomes an empty, immutable list.
        return results == null ? Collections.emptyList() : results;
    }

    @Override
    public HttpVirtRequest getVirtRequest() {
        return virtRequest;
    }

    @Override
    public int getStatusCode() {
        return mockResult.getStatusCode();
    }

    @Override
    public long getTimeTaken() {
        return mockResult.getTimeTaken();
    }

    @Override
    public StringToStringMap getResponseHeaders() {
        StringToStringsMap headers = mockResult.getResponseHeaders();
        // Missing headers give a new empty map, so callers need no null check.
        return headers == null ? new StringToStringMap() : headers.toStringToStringMap();
    }

    @Override
    public byte[] getResponseBody() {
        byte[] data = mockResult.getRawResponseData();
        // Missing raw data gives an empty body rather than null.
        return data == null ? new byte[0] : data;
    }
}
