/*
 * Tracks per-deployment request statistics and which virts are live, feeding both to usage events.
 * Event bus handlers react to virt start, auto-start, stop, removal and deployment: they publish
 * usage events, keep liveVirts current, and open or close statistics rows.
 * statisticsIdsByDeployment holds the statistics row currently open for each tracked deployment,
 * and request-count updates are written to that row. On its first run doJob seeds state from
 * auto-started deployments that are running. Every later run opens a fresh row for each tracked
 * deployment. VirtHeartbeatJob reads liveVirts and waits for initialized before sending
 * heartbeats.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtAutoStartedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtRequestAmountUpdateMessage;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.dao.StatisticsDAO;
import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;
import com.welvitro.virtserver.usage.EventType;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import de.spinscale.dropwizard.jobs.Job;
import de.spinscale.dropwizard.jobs.annotations.On;
import de.spinscale.dropwizard.jobs.annotations.OnApplicationStart;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.engio.mbassy.listener.Handler;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes on application start and every hour, one second past the full hour.
 */
@OnApplicationStart
@On("1 0 0/1 * * ?")
@ReadyApiEventHandler
public class UsageTrackingJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(UsageTrackingJob.class);
    /**
     * Maps a deployment id to the id returned by insertStatistics for its current row. An entry
     * exists only from start or auto-start until the deployment is stopped or removed.
     */
    private final Map<Long, Long> statisticsIdsByDeployment = new ConcurrentHashMap<>();
    /**
     * Event handlers change it while the heartbeat job reads it, so it is copy-on-write. Stopping a
     * virt removes only one entry per name.
     */
    private final List<String> liveVirts = new CopyOnWriteArrayList<>();
    private final StatisticsDAO statisticsDao;
    private final DeploymentDAO deploymentDao;
    private final DeploymentResourceV2 deploymentResource;
    private final UsageEventPublisher usageEventPublisher;
    /**
     * volatile because VirtHeartbeatJob calls isInitialized from its own job thread.
     */
    private volatile boolean initialized = false;
    /**
     * Read once at construction; later changes to the configuration are not seen.
     */
    private final boolean trackingUsage;

    /**
     * Creates a new UsageTrackingJob with the given DAOs and resource
     *
     * @param deploymentDao the DeploymentDAO to be used
     * @param deploymentResource the DeploymentResource to be used
     * @param statisticsDao the StatisticsDAO to be used
     */
    @Inject
    public UsageTrackingJob(final ConfigurationContainer configuration, final StatisticsDAO statisticsDao,
            final DeploymentDAO deploymentDao, final DeploymentResourceV2 deploymentResource,
                            UsageEventPublisher usageEventPublisher) {
        this.statisticsDao = statisticsDao;
        this.deploymentDao = deploymentDao;
        this.deploymentResource = deploymentResource;
        this.trackingUsage = configuration.isTrackingUsage();
        this.usageEventPublisher = usageEventPublisher;
    }

    @Override
    public void doJob(JobExecutionContext context) {
        if (trackingUsage) {
            logger.debug("Running UsageTrackingJob");
            if(!initialized) {
                // getDeploymentSummary is called twice for each running deployment: once in this
                // filter and again in registerAutoStartedVirt.
                deploymentDao.getAutoStartedDeploymentIDs()
                        .stream()
                        .filter(this::isDeploymentRunning)
                        .forEach(deploymentId -> {
                            registerAutoStartedVirt(deploymentId);
                            recordStatistics(deploymentId);
                        });
                // Set only after the loop, so the heartbeat never sees a half-seeded liveVirts. If
                // the loop throws, the flag stays false and the next run repeats the seeding.
                initialized = true;
            } else { // after initialization, start a new statistics entry for each tracked deployment
                // Replacing the value for an existing key leaves the key set unchanged, so
                // iterating while recordStatistics writes is allowed. Each tracked deployment gets
                // a new row with count 0, and later request updates go to that row.
                statisticsIdsByDeployment.keySet().forEach(this::recordStatistics);
            }
        }
    }

    @Handler
    public void handleServerStart(AuditMessage message) {
        logger.debug("Received message {} ", message.getType());
        // The message type is matched by name, ignoring case, against EventType.SERVER_START. The
        // SERVER_STOP audit message from ShutdownJob therefore reaches this method but is ignored.
        if(message.getType().toString().equalsIgnoreCase(EventType.SERVER_START.toString())) {
            usageEventPublisher.publishEvent(EventType.SERVER_START, null);
        }
    }

    @Handler
    public void handleVirtStarted(HttpRemoteVirtStartMessage message){
        // Failed starts change nothing. liveVirts and the usage event are updated even when
        // trackingUsage is false, while recordStatistics then does nothing.
        if(message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            liveVirts.add(message.getVirtName());
            usageEventPublisher.publishEvent(EventType.VIRT_START, message.getVirtName());
            recordStatistics(message.getDeploymentID());
        }

    }

    @Handler
    public void handleVirtStopped(HttpRemoteVirtStopMessage message){
        long deploymentID = message.getDeploymentID();
        if(message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            liveVirts.remove(message.getVirtName());
            usageEventPublisher.publishEvent(EventType.VIRT_STOP, message.getVirtName());
            // Once the entry is removed, handleRequestUpdate drops this deployment's request
            // updates until it is started again.
            if (statisticsIdsByDeployment.keySet().contains(deploymentID)) {
                statisticsIdsByDeployment.remove(deploymentID);
            }
        }

    }

    @Handler
    public void handleVirtAutoStarted(VirtAutoStartedMessage message) {
        if(message.getResult().equals(AuditLog.ActivityResult.SUCCESS.toString())) {
            liveVirts.add(message.getVirtName());
            usageEventPublisher.publishEvent(EventType.VIRT_AUTOSTART, message.getVirtName());
            recordStatistics(message.getDeploymentID());
        }
    }

    @Handler
    public void handleVirtRemoved(RemoteVirtRemovedMessage message){
        long deploymentID = message.getDeploymentID();
        if(message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            liveVirts.remove(message.getVirtName());
            usageEventPublisher.publishEvent(EventType.VIRT_UNDEPLOY, message.getVirtName());
            if (statisticsIdsByDeployment.keySet().contains(deploymentID)) {
                statisticsIdsByDeployment.remove(deploymentID);
            }
        }
    }

    @Handler
    public void handleRequestUpdate(VirtRequestAmountUpdateMessage message) {
        // Requests for a deployment without an open row, such as one stopped earlier, are not
        // counted.
        if (trackingUsage) {
            long deploymentID = message.getDeploymentID();
            if (statisticsIdsByDeployment.keySet().contains(deploymentID)) {
                statisticsDao.updateRequestCounter(statisticsIdsByDeployment.get(deploymentID));
            }
        }
    }

    private void recordStatistics(long deploymentId) {
        if (trackingUsage) {
            // Opens a row that starts now with counter 0, then stores its id in place of any
            // previous one. From then on, updates go only to the new row.
            long statisticsId = statisticsDao.insertStatistics(Instant.now(), 0L, deploymentId);
            statisticsIdsByDeployment.put(deploymentId, statisticsId);
        }
    }

    private void registerAutoStartedVirt(final long deploymentId) {
        // The virt title is used as the name kept in liveVirts and sent with the usage event.
        RemoteVirtState virtItem = deploymentResource.getDeploymentSummary(deploymentId).getVirtItem();
        if (virtItem.isRunning()) {
            liveVirts.add(virtItem.getTitle());
            usageEventPublisher.publishEvent(EventType.VIRT_AUTOSTART, virtItem.getTitle());
        }
    }

    @Handler
    public void handleVirtDeployedMessage(VirtDeployedMessage message) {
        // A deployment only publishes a usage event; it adds nothing to liveVirts or to the
        // statistics rows.
        if(message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            usageEventPublisher.publishEvent(EventType.VIRT_DEPLOY, message.getVirtName());
        }
    }

    private boolean isDeploymentRunning(final long deploymentId) {
        return deploymentResource.getDeploymentSummary(deploymentId).getVirtItem().isRunning();
    }

    /**
     * Returns the live list itself, not a copy. Iterating it works on a snapshot taken by
     * CopyOnWriteArrayList.
     */
    public List<String> getLiveVirts() {
        return liveVirts;
    }

    public boolean isInitialized() {
        return initialized;
    }

}
