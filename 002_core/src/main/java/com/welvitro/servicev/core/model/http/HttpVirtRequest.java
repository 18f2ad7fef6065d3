package com.welvitro.servicev.core.model.http;

import com.eviware.soapui.support.types.StringToStringMap;
import com.welvitro.servicev.core.model.VirtRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HTTP request received by a Virt, with the servlet response it is answered through.
 */
public interface HttpVirtRequest extends VirtRequest {
    /**
     * The live servlet request of the exchange.
     */
    HttpServletRequest getHttpServletRequest();

    /**
     * The Virt writes its answer through this response, so it must not be committed before the
     * Virt runs.
     */
    HttpServletResponse getHttpServletResponse();

    /**
     * @return the time in milliseconds the request was received.
     */
    long getTimestamp();

    String getMethod();

    String getUri();

    StringToStringMap getRequestHeaders();

    byte[] getRequestBody();
}
