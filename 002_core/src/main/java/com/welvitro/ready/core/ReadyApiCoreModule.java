package com.welvitro.ready.core;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.core.utils.MachineResourceService;

/**
 * Core platform bindings: the one shared event bus, and registration on it of every Guice-created
 * instance whose class carries {@link ReadyApiEventHandler}.
 */
public class ReadyApiCoreModule extends AbstractModule {

    public static final String READY_API_NAME = "Welvitro";

    /**
     * Static, so every injector and the static getter share one bus; instances from several
     * injectors all register on it.
     */
    private static final ReadyApiEventBus EVENT_BUS = new ReadyApiEventBus();

    public static ReadyApiEventBus getEventBus() {
        return EVENT_BUS;
    }

    @Override
    protected void configure() {
        bind(ReadyApiEventBus.class).toInstance(EVENT_BUS);
        bind(MachineResourceService.class).in(Scopes.SINGLETON);
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                // Only the class's own annotation counts: ReadyApiEventHandler is not @Inherited,
                // so subclasses of an annotated class are not registered.
                if (type.getRawType().isAnnotationPresent(ReadyApiEventHandler.class)) {
                    encounter.register(new InjectionListener<I>() {
                        @Override
                        public void afterInjection(I injectee) {
                            // Runs after injection, so handlers see their fields set; this module
                            // never unregisters, so callers must do it, as the listener test does.
                            EVENT_BUS.register(injectee);
                        }
                    });
                }
            }
        });
    }
}
