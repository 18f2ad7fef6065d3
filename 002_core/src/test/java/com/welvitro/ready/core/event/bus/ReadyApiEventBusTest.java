package com.welvitro.ready.core.event.bus;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.core.event.ReadyApiEventHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.engio.mbassy.listener.Handler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReadyApiEventBusTest {

    @ReadyApiEventHandler
    public static class Listener {
        final List<String> received = new CopyOnWriteArrayList<>();
        final CountDownLatch asyncReceived = new CountDownLatch(1);

        @Handler
        public void handle(String message) {
            received.add(message);
            if (message.startsWith("async")) {
                asyncReceived.countDown();
            }
        }
    }

    @Test
    public void guiceCreatedHandlerReceivesFromEveryFaceOfTheBus() throws Exception {
        // The listener is never registered by the test. It receives events only because the module
        // registers Guice-created handlers annotated with ReadyApiEventHandler.
        Injector injector = Guice.createInjector(new ReadyApiCoreModule());
        Listener listener = injector.getInstance(Listener.class);
        ReadyApiEventBus injectedBus = injector.getInstance(ReadyApiEventBus.class);

        // Posts on the static bus while the listener came from the injector, so this fails unless
        // both reach the same handlers.
        ReadyApiCoreModule.getEventBus().post("sync");
        assertEquals("delivered before post returns", 1, listener.received.size());

        injectedBus.postAsync("async");
        // Waits at most five seconds, so a lost async delivery fails the test instead of hanging
        // it.
        assertTrue(listener.asyncReceived.await(5, TimeUnit.SECONDS));

        injectedBus.unregister(listener);
        ReadyApiCoreModule.getEventBus().post("after unregister");
        // "after unregister" is absent. Unregistering through the injected bus also detaches the
        // listener from the static bus.
        assertEquals("[sync, async]", listener.received.toString());
    }
}
