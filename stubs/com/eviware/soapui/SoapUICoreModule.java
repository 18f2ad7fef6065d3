// Stand-in for the engine's Guice module: written from this project's callers; not the engine itself.
package com.eviware.soapui;

import com.eviware.soapui.support.factory.SoapUIFactoryRegistry;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;

/**
 * Binds the engine objects that the project's classes inject.
 */
public class SoapUICoreModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SoapUIFactoryRegistry.class).in(Scopes.SINGLETON);
        bind(ListenerRegistry.class).in(Scopes.SINGLETON);
    }

    /**
     * The same core that {@link SoapUI#getSettings()} reads from.
     */
    @Provides
    DefaultSoapUICore provideSoapUICore() {
        return SoapUI.getSoapUICore();
    }
}
