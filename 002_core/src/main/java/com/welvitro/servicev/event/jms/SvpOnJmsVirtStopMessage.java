package com.welvitro.servicev.event.jms;

import com.welvitro.servicev.core.model.impl.jms.JmsVirtRunner;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;

/**
 * A concrete JMS type, so handlers can subscribe to JMS virt stops alone.
 */
public class SvpOnJmsVirtStopMessage extends SvpOnVirtStopMessage<JmsVirtRunner> {
    public SvpOnJmsVirtStopMessage(JmsVirtRunner virtRunner) {
        super(virtRunner);
    }
}
