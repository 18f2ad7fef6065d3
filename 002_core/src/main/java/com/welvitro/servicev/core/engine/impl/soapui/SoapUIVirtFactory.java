package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.ready.virt.SvpMockService;
import com.google.inject.ImplementedBy;
import com.welvitro.servicev.core.model.Virt;

/**
 * Makes the Virt that runs a mock service.
 */
@ImplementedBy(SoapUIHeadlessVirtFactory.class)
public interface SoapUIVirtFactory {
    Virt getVirt(SvpMockService mockService);
}
