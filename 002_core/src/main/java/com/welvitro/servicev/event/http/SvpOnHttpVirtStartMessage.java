package com.welvitro.servicev.event.http;

import com.welvitro.servicev.core.model.http.impl.HttpVirtRunner;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;

/**
 * A concrete HTTP type, so handlers can subscribe to HTTP virt starts alone.
 */
public class SvpOnHttpVirtStartMessage extends SvpOnVirtStartMessage<HttpVirtRunner> {
    public SvpOnHttpVirtStartMessage(HttpVirtRunner virtRunner) {
        super(virtRunner);
    }
}
