package com.welvitro.servicev.event.jms;

import com.welvitro.servicev.core.model.impl.jms.JmsVirtRunner;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;

/**
 * A concrete JMS type, so handlers can subscribe to JMS virt starts alone.
 */
public class SvpOnJmsVirtStartMessage extends SvpOnVirtStartMessage<JmsVirtRunner> {
    public SvpOnJmsVirtStartMessage(JmsVirtRunner virtRunner) {
        super(virtRunner);
    }
}
