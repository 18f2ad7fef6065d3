/*
 * Runs once when the application stops. It publishes a SERVER_STOP usage event, posts a
 * SERVER_STOP AuditMessage on the event bus, and then shuts down the HTTP virt engine. Both
 * notifications are sent before the engine shutdown.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.virtserver.usage.EventType;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import de.spinscale.dropwizard.jobs.Job;
import de.spinscale.dropwizard.jobs.annotations.OnApplicationStop;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnApplicationStop
public class ShutdownJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(ShutdownJob.class);
    private final ReadyApiEventBus eventBus;
    private final HttpVirtEngine virtEngine;
    private final UsageEventPublisher usageEventPublisher;

    @Inject
    public ShutdownJob(ReadyApiEventBus eventBus, HttpVirtEngine virtEngine, UsageEventPublisher usageEventPublisher) {
        this.eventBus = eventBus;
        this.virtEngine = virtEngine;
        this.usageEventPublisher = usageEventPublisher;
    }

    @Override
    public void doJob(JobExecutionContext context) {
        logger.info("Running shutdown job");
        // The virt name is null because the event concerns the whole server, not one virt.
        usageEventPublisher.publishEvent(EventType.SERVER_STOP, null);
        // UsageTrackingJob also receives this AuditMessage, but its name check only acts on
        // SERVER_START.
        eventBus.post(new AuditMessage(AuditLog.ActivityType.SERVER_STOP, "VirtServer stopped"));
        // Runs last, after both notifications have been sent.
        virtEngine.shutDown();
    }
}
