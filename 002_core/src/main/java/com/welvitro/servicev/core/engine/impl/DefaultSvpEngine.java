package com.welvitro.servicev.core.engine.impl;

import com.eviware.soapui.ProjectRemovedMessage;
import com.eviware.soapui.support.factory.SoapUIFactoryRegistry;
import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.VirtEngine;
import com.welvitro.servicev.core.engine.VirtEngineFactory;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.Virt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.GuardedBy;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main SVP Engine. It manages all the Virts running in SoapUI. All
 * the Virts should be started/stopped using this class.
 */
@ReadyApiEventHandler
public class DefaultSvpEngine implements SvpEngine {
    static Logger log = LoggerFactory.getLogger(DefaultSvpEngine.class);

    @GuardedBy("virtEngines")
    private final List<VirtEngine> virtEngines = new ArrayList<>();

    /**
     * A map of virtID to the running data (runner and engine) of that Virt.
     */
    protected final Map<String, VirtRunningData> virtRunners = new ConcurrentHashMap<>();
    private final ReadyApiEventBus eventBus;

    protected static class VirtRunningData {
        public final VirtRunner runner;
        public final VirtEngine engine;

        private VirtRunningData(VirtRunner runner, VirtEngine engine) {
            this.runner = runner;
            this.engine = engine;
        }
    }

    /**
     * Creates the engine with the given protocol engines and those built by the
     * registered {@code VirtEngineFactory} instances.
     */
    @Inject
    public DefaultSvpEngine(ReadyApiEventBus eventBus, SoapUIFactoryRegistry soapUIFactoryRegistry,
            Set<VirtEngine> virtEngines) {
        this.eventBus = eventBus;
        for (VirtEngine engine : virtEngines) {
            addProtocolEngine(engine);
        }

        // Let's load the protocol engines registered in the factory registry.
        for (final VirtEngineFactory engineFactory : soapUIFactoryRegistry.getFactories(VirtEngineFactory.class)) {
            addProtocolEngine(engineFactory.buildProtocolEngine());
        }
    }

    /**
     * Adds the engine to a list of engines so that it is used when necessary.
     */
    public void addProtocolEngine(VirtEngine protocolEngine) {
        synchronized (virtEngines) {
            this.virtEngines.add(protocolEngine);
        }
    }

    @Handler
    public void handleProjectRemovedMessage(ProjectRemovedMessage message) {
        // Iterates over a copy because stop removes entries from the map during the loop.
        synchronized (virtRunners) {
            for (VirtRunningData runningData : new ArrayList<>(virtRunners.values())) {
                try {
                    // Projects are compared by identity, not equality.
                    if (runningData.runner.getVirt().getGenericMockService().getProject() == message.getProject()) {
                        stop(runningData.runner);
                    }
                } catch (SvpException e) {
                    log.error("Error stopping Virt on project close", e);
                }
            }
        }
    }

    /**
     * Starts the Virt using an engine enabled to start it.
     * <p/>
     * If the Virt is already running its existing runner is returned; otherwise
     * the first engine that can start it is used, and null is returned if none can.
     */
    @Override
    public VirtRunner start(final Virt virt) throws SvpException {
        // Lookup, start and registration happen under one lock so two concurrent starts of the
        // same Virt ID cannot both launch a runner.
        synchronized (virtRunners) {
            VirtRunningData runningData = virtRunners.get(virt.getVirtID());
            if (runningData != null) {
                return runningData.runner;
            }

            VirtEngine virtEngine = findFirstEngineThatCanStart(virt);
            if (virtEngine == null) {
                return null;
            }

            VirtRunner virtRunner = virtEngine.start(virt);
            // Registered before the start message is posted, so listeners can already find the
            // runner through getVirtRunner.
            virtRunners.put(virt.getVirtID(), new VirtRunningData(virtRunner, virtEngine));
            virtEngine.postStartMessage(virtRunner);
            return virtRunner;
        }
    }

    private VirtEngine findFirstEngineThatCanStart(Virt virt) {
        synchronized (virtEngines) {
            // Engines are tried in registration order: the injected set first, then factory-built
            // ones.
            for (VirtEngine virtEngine : virtEngines) {
                if (virtEngine.canStart(virt)) {
                    return virtEngine;
                }
            }
        }
        return null;
    }

    /**
     * Stops the Virt using the engine that started it.
     */
    @Override
    public void stop(VirtRunner runner) throws SvpException {
        // Removing first means a concurrent second stop finds nothing and only logs a warning; the
        // entry stays removed even if the engine stop throws.
        VirtRunningData removed = this.virtRunners.remove(runner.getVirt().getVirtID());
        if (removed != null) {
            removed.engine.stop(removed.runner);
        } else {
            log.warn("Tried to stop Virt but it was not running");
        }
    }

    @Override
    public VirtRunner getVirtRunner(Virt virt) {
        VirtRunningData runningData = this.virtRunners.get(virt.getVirtID());
        if (runningData != null) {
            return runningData.runner;
        }
        return null;
    }

    @Override
    public void subscribe(Object listener) {
        eventBus.register(listener);
    }

    @Override
    public void unsubscribe(Object listener) {
        eventBus.unregister(listener);
    }
}
