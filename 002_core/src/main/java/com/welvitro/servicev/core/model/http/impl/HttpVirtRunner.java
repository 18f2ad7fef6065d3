package com.welvitro.servicev.core.model.http.impl;

import com.eviware.soapui.model.iface.MessageExchange;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.engine.impl.AbstractVirtRunner;
import com.welvitro.servicev.core.engine.impl.VirtTransactionLog;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.event.SvpOnResponseMessage;

import java.util.Collections;

import net.engio.mbassy.listener.Handler;

/**
 * Runs one HTTP virt; each exchange it answers is added to its transaction log from the response
 * message.
 */
public class HttpVirtRunner extends AbstractVirtRunner<HttpVirt, MessageExchange> {

    public HttpVirtRunner(HttpVirt virt, ReadyApiEventBus eventBus) {
        super(virt, eventBus);
        // Made after super, with this runner, and reports through the same event bus.
        this.transactionLog = new VirtTransactionLog<>(this, eventBus);
        // Registered last: the handler writes to transactionLog, which must exist before any
        // message can arrive.
        getEventBus().register(this);
    }

    @Handler
    public void handleHttpVirtResponse(SvpOnResponseMessage message) {
        // The bus delivers every runner's responses, so others are ignored.
        if (!isMessageForMe(message.getVirtRunner()) || message.getMessageExchange() == null) return;
        // The exchange is logged as a one-element list.
        transactionLog.addTransaction(Collections.singletonList(message.getMessageExchange()));
        // Results are filed under the virt's name.
        virtAssertionsSummary.addAssertionResults(virt.getName(), message.getVirtAssertionResults());
    }
}
