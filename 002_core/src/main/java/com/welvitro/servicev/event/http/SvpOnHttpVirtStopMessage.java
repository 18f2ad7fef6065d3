package com.welvitro.servicev.event.http;

import com.welvitro.servicev.core.model.http.impl.HttpVirtRunner;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;

/**
 * A concrete HTTP type, so handlers can subscribe to HTTP virt stops alone.
 */
public class SvpOnHttpVirtStopMessage extends SvpOnVirtStopMessage<HttpVirtRunner> {
    public SvpOnHttpVirtStopMessage(HttpVirtRunner virtRunner) {
        super(virtRunner);
    }
}
