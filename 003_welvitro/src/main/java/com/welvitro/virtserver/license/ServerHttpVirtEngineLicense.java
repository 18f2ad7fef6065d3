/*
 * Counts running virts from start and stop events on the event bus. Each time a start is
 * requested, it compares that count with the limit from the license manager. When the count has
 * reached the limit, it posts an async LicenseLimitReachedMessage carrying the license info and
 * refuses the start. The counter is an AtomicInteger, so handlers and checks update and read it
 * without locks.
 */
package com.welvitro.virtserver.license;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;
import com.welvitro.servicev.event.license.LicenseLimitReachedMessage;

import java.util.concurrent.atomic.AtomicInteger;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 VirtEngineLicense implementation for ready-api virt-server
 */
@ReadyApiEventHandler
public class ServerHttpVirtEngineLicense implements VirtEngineLicense {

    private static final Logger log = LoggerFactory.getLogger(ServerHttpVirtEngineLicense.class);

    private final AtomicInteger runningVirts = new AtomicInteger(0);
    protected final ReadyApiEventBus eventBus;
    private LicenseManagerService licenseManager;

    @Inject
    public ServerHttpVirtEngineLicense(ReadyApiEventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Injected optionally from the binding named VirtServer; shouldAllowStartVirt needs it to be
     * set before it is called.
     */
    @Inject(optional = true)
    public void setLicenseManagerService(@Named("VirtServer") LicenseManagerService licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean shouldAllowStartVirt() {
        int numberOfAllowedRunningVirts = licenseManager.getNumberOfAllowedRunningVirts();
        int actualRunners = runningVirts.get();

        // Example: with a limit of 2 and 2 running, 2 >= 2, so the start is refused and the
        // message reports trying to run 3.
        boolean limitReached = actualRunners >= numberOfAllowedRunningVirts;

        if (limitReached) {
            final String message = "Trying to run " + (actualRunners + 1) + " virts concurrently."
                    + " License limit for allowed virts " + numberOfAllowedRunningVirts;

            log.debug(message);
            eventBus.postAsync(new LicenseLimitReachedMessage(message, licenseManager.getLicenseInfo()));
        }

        return !limitReached;
    }

    @Override
    public int getRunnersCount() {
        return runningVirts.get();
    }

    @SuppressWarnings("unused")
    @Handler
    protected void handleVirtStart(SvpOnVirtStartMessage message) {
        // The check does not reserve a slot; the count only rises when the start event arrives.
        runningVirts.incrementAndGet();
    }

    @SuppressWarnings("unused")
    @Handler
    protected void handleVirtStop(SvpOnVirtStopMessage message) {
        runningVirts.decrementAndGet();
    }
}
