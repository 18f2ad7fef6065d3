package com.welvitro.servicev.event.http;

import com.welvitro.servicev.core.model.http.HttpVirtRequest;
import com.welvitro.servicev.core.model.http.impl.HttpVirtRunner;
import com.welvitro.servicev.event.SvpOnRequestMessage;

/**
 * Fixes the type parameters to HTTP, so handlers can subscribe to HTTP requests alone.
 */
public class SvpOnHttpRequestMessage extends SvpOnRequestMessage<HttpVirtRunner, HttpVirtRequest> {
    public SvpOnHttpRequestMessage(HttpVirtRunner virtRunner, HttpVirtRequest virtRequest) {
        super(virtRunner, virtRequest);
    }
}
