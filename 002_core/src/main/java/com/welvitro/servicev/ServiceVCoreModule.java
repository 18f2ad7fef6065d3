package com.welvitro.servicev;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.VirtEngine;
import com.welvitro.servicev.core.engine.impl.DefaultSvpEngine;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.servicev.core.model.impl.jms.JmsVirtEngine;

/**
 * Joins the Virt engine: one SVP engine over the HTTP and JMS protocol engines.
 */
public class ServiceVCoreModule extends AbstractModule {

    @Override
    protected void configure() {
        // Singleton scope: every injection of SvpEngine gets the same DefaultSvpEngine.
        bind(SvpEngine.class).to(DefaultSvpEngine.class).in(Scopes.SINGLETON);

        // Each addBinding adds one member to the injected Set<VirtEngine>. Another protocol engine
        // needs only one more line here.
        Multibinder<VirtEngine> virtEngines = Multibinder.newSetBinder(binder(), VirtEngine.class);
        virtEngines.addBinding().to(HttpVirtEngine.class);
        virtEngines.addBinding().to(JmsVirtEngine.class);
    }
}
