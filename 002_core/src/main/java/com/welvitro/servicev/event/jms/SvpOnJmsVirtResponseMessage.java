package com.welvitro.servicev.event.jms;

import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.welvitro.servicev.core.model.impl.jms.JmsVirtResponse;
import com.welvitro.servicev.core.model.impl.jms.JmsVirtRunner;
import com.welvitro.servicev.core.model.impl.jms.MessageRoute;
import com.welvitro.servicev.event.SvpOnResponseMessage;

import java.util.List;

/**
 * Posted when a JMS virt has handled a request message; the exchange is recorded as its message
 * route.
 */
public class SvpOnJmsVirtResponseMessage extends SvpOnResponseMessage<JmsVirtRunner, JmsVirtResponse> {
    public SvpOnJmsVirtResponseMessage(JmsVirtRunner virtRunner, JmsVirtResponse virtResponse) {
        super(virtRunner, virtResponse);
    }

    public MessageRoute getMessageRoute() {
        // Read through the mock result at every call, so the route always matches the result this
        // response holds.
        return getVirtResponse().getMockResult().getMessageRoute();
    }

    @Override
    public List<VirtAssertionResult> getVirtAssertionResults() {
        return getVirtResponse().getMockResult().getAssertionResults();
    }

    @Override
    public Object getMessageContainer() {
        // The route stands for the exchange, so getMessageExchange stays null for JMS.
        return getMessageRoute();
    }
}
