package com.welvitro.servicev.core.model.http;

import com.eviware.soapui.support.types.StringToStringMap;
import com.welvitro.servicev.core.model.VirtResponse;

/**
 * The HTTP answer a Virt gave to a request.
 */
public interface HttpVirtResponse extends VirtResponse {
    /**
     * The request this answers, with the method, URI, headers and body it arrived with.
     */
    HttpVirtRequest getVirtRequest();

    int getStatusCode();

    long getTimeTaken();

    StringToStringMap getResponseHeaders();

    byte[] getResponseBody();
}
