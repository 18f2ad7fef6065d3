package com.welvitro.ready.core;

import com.welvitro.ready.core.event.bus.ReadyApiEventBus;

/**
 * Static access to the shared event bus, for code that is not created by Guice.
 */
public class EventBus {

    private EventBus() {
    }

    /**
     * The same bus that Guice-created code gets through ReadyApiCoreModule.
     */
    public static ReadyApiEventBus getEventBus() {
        return ReadyApiCoreModule.getEventBus();
    }
}
