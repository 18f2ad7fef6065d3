package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockService;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.google.inject.Inject;
import com.welvitro.servicev.core.engine.impl.jms.JmsVirt;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.impl.JmsMockService;

/**
 * Makes Virts without a user interface: a REST, SOAP or JMS Virt by the kind of mock service.
 */
public class SoapUIHeadlessVirtFactory implements SoapUIVirtFactory {
    private final ListenerRegistry listenerRegistry;

    @Inject
    public SoapUIHeadlessVirtFactory(ListenerRegistry listenerRegistry) {
        // Every Virt this factory makes is given this same registry.
        this.listenerRegistry = listenerRegistry;
    }

    /**
     * @throws IllegalArgumentException for a kind of mock service no Virt runs.
     */
    @Override
    public Virt getVirt(SvpMockService mockService) {
        // Checked in order REST, WSDL, JMS. A service of more than one kind gets the first match.
        if (mockService instanceof RestMockService) {
            return new SoapUIRestVirt((RestMockService) mockService, listenerRegistry);
        } else if (mockService instanceof WsdlMockService) {
            return new SoapUIWsdlVirt((WsdlMockService) mockService, listenerRegistry);
        } else if (mockService instanceof JmsMockService) {
            return new JmsVirt((JmsMockService) mockService, listenerRegistry);
        }
        // A null mockService also reaches here, since instanceof is false for null, and getClass
        // then throws NullPointerException.
        throw new IllegalArgumentException("No virt runs mock services of type " + mockService.getClass().getName());
    }
}
