package com.welvitro.ready.core.event.bus;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;

import org.apache.log4j.Logger;

/**
 * The application's event bus, on mbassador: messages go to the {@code @Handler} methods of the
 * registered objects whose parameter type fits the message. ReadyApiCoreModule keeps the one
 * instance that every part shares.
 */
public class ReadyApiEventBus {

    private static final Logger LOG = Logger.getLogger(ReadyApiEventBus.class);

    private final MBassador<Object> bus = new MBassador<Object>(new IPublicationErrorHandler() {
        @Override
        public void handleError(PublicationError error) {
            // Handler exceptions end here instead of reaching the poster, so post returns normally
            // even when a handler fails; the failure only shows in the log.
            LOG.error("Event handler failed: " + error.getMessage(), error.getCause());
        }
    });

    public void register(Object listener) {
        bus.subscribe(listener);
    }

    public void unregister(Object listener) {
        bus.unsubscribe(listener);
    }

    /**
     * Delivers the message to all handlers before returning.
     */
    public void post(Object message) {
        bus.publish(message);
    }

    /**
     * Returns at once; the handlers run on the bus's own threads.
     */
    public void postAsync(Object message) {
        bus.publishAsync(message);
    }
}
