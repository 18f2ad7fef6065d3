/*
 * Template for protocol engines that wraps starting and stopping with shared steps. start first
 * asks the engine license whether another Virt may start and throws SvpException when the limit is
 * reached; otherwise it hands off to doStart. stop runs doStop and then posts the subclass-built
 * stop message on the event bus. The start message is posted separately through postStartMessage,
 * which callers invoke after start returns.
 */
package com.welvitro.servicev.core.engine.impl;

import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.engine.VirtEngine;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVirtEngine<VirtType extends Virt, VirtRunnerType extends VirtRunner> implements
        VirtEngine<VirtType, VirtRunnerType> {
    protected final VirtEngineLicense engineLicense;
    protected final ReadyApiEventBus eventBus;

    private static final Logger log = LoggerFactory.getLogger(AbstractVirtEngine.class);

    protected AbstractVirtEngine(VirtEngineLicense engineLicense, ReadyApiEventBus eventBus) {
        this.engineLicense = engineLicense;
        this.eventBus = eventBus;
    }

    @Override
    public final VirtRunner start(VirtType virt) throws SvpException {
        // The check happens before doStart, so a refused start creates no runner and posts no
        // message.
        if (!engineLicense.shouldAllowStartVirt()) {
            log.info("License check for number of running virts exceeded. Currently running: "
                    + engineLicense.getRunnersCount());
            throw new SvpException("We're sorry, but you've reached the limit of concurrent running virts pool.");
        }
        return doStart(virt);
    }

    protected abstract VirtRunnerType doStart(VirtType virt) throws SvpException;

    @Override
    public void postStartMessage(VirtRunnerType runner) {
        eventBus.post(createVirtStartMessage(runner));
    }

    @Override
    public final void stop(VirtRunnerType runner) throws SvpException {
        doStop(runner);
        // Posted only after doStop returns; if doStop throws, no stop message is sent.
        eventBus.post(createVirtStopMessage(runner));
    }

    @Override
    public abstract boolean canStart(Virt virt);

    protected abstract void doStop(VirtRunnerType runner) throws SvpException;

    protected abstract SvpOnVirtStartMessage<VirtRunnerType> createVirtStartMessage(VirtRunnerType runner);

    protected abstract SvpOnVirtStopMessage<VirtRunnerType> createVirtStopMessage(VirtRunnerType runner);
}
