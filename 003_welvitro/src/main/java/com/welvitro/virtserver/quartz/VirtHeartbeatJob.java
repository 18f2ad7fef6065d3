/*
 * Sends a server heartbeat usage event at start and then every 30 seconds, carrying the virt names
 * that UsageTrackingJob currently holds as live. Nothing is sent until that job has finished its
 * first run.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.virtserver.usage.EventType;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import de.spinscale.dropwizard.jobs.Job;
import de.spinscale.dropwizard.jobs.annotations.On;
import de.spinscale.dropwizard.jobs.annotations.OnApplicationStart;

import org.quartz.JobExecutionContext;

@OnApplicationStart
@On("*/30 * * * * ?")
public class VirtHeartbeatJob extends Job {

    private final UsageTrackingJob usageTrackingJob;
    private final UsageEventPublisher usageEventPublisher;

    @Inject
    public VirtHeartbeatJob(final UsageEventPublisher usageEventPublisher, final UsageTrackingJob usageTrackingJob) {
        this.usageEventPublisher = usageEventPublisher;
        this.usageTrackingJob = usageTrackingJob;
    }

    @Override
    public void doJob(JobExecutionContext context) {
        // On the application-start run, UsageTrackingJob may not have finished seeding yet, and
        // then this run publishes nothing.
        if(usageTrackingJob.isInitialized()) {
            // The virt name is null because the event concerns the whole server. The live list
            // itself is passed along.
            usageEventPublisher.publishEvent(EventType.SERVER_HB,null,usageTrackingJob.getLiveVirts());
        }
    }
}
