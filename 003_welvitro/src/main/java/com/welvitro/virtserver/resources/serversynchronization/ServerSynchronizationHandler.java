/*
 * Relays successful deployment lifecycle events from the event bus to a synchronization message
 * handler. configure must run before startSynchronization, which builds the handler from the
 * stored configuration and starts it listening. Until then the Optional stays empty, and every
 * event handler call sends nothing. Each @Handler method passes only SUCCESS results on, mapping
 * its event to a SynchronizationOperation. sendSynchronizationMessage then sends only when the
 * event is marked distributed.
 */
package com.welvitro.virtserver.resources.serversynchronization;

import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtMetadataUpdatedMessage;
import com.welvitro.servicev.event.VirtRedeployedMessage;
import com.welvitro.virtserver.message.SynchronizationMessageHandler;
import com.welvitro.virtserver.message.SynchronizationOperation;
import com.welvitro.virtserver.message.configuration.SynchronizationConfiguration;
import com.welvitro.virtserver.message.mongodb.MongoMessageHandler;

import java.time.Instant;
import java.util.Optional;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadyApiEventHandler
public class ServerSynchronizationHandler {

    private static final Logger log = LoggerFactory.getLogger(ServerSynchronizationHandler.class);

    /**
     * Empty until startSynchronization runs. While empty, every send is a no-op, and
     * startSynchronization uses the empty state to tell whether it has already run.
     */
    private Optional<SynchronizationMessageHandler> messageHandler = Optional.empty();
    private SynchronizationConfiguration configuration;

    /**
     * Calling this twice is harmless: the second call sees the handler present and neither builds
     * nor starts another. The listener is started with the current epoch milliseconds as its start
     * time.
     */
    public void startSynchronization() {
        if (!messageHandler.isPresent()) {
            messageHandler = createMessageHandler();
            messageHandler.ifPresent(handler -> handler.startListening(Instant.now().toEpochMilli()));
        }
    }

    /**
     * Reads configuration, so calling this before configure throws a NullPointerException. A null
     * handler name in the switch throws one as well.
     */
    private Optional<SynchronizationMessageHandler> createMessageHandler() {

        // Any configured handler name falls back to the MongoDB handler
        switch (configuration.getHandler()) {
            case "mongo":
            default:
                return Optional.of(new MongoMessageHandler(configuration.getMongoConfiguration()));
        }
    }

    /**
     * Each message is stamped with the send time in epoch milliseconds. Non-distributed events are
     * dropped silently, without a log line.
     */
    private void sendSynchronizationMessage(long deploymentId, boolean distributed, SynchronizationOperation operation) {

        messageHandler.ifPresent(handler -> {
                    if (distributed) {
                        log.info("Sending synchronization message: deploymentId: " + deploymentId + ", operation: " + operation);
                        handler.send(Instant.now().toEpochMilli(), deploymentId, operation);
                    }
                }
        );
    }

    /**
     * Only stores the reference; the handler is built later, when startSynchronization runs.
     */
    public void configure(SynchronizationConfiguration configuration) {
        this.configuration = configuration;
    }

    @Handler
    public void handleVirtDeployedMessage(VirtDeployedMessage message) {

        // A result other than SUCCESS is not synchronized; every handler below applies the same
        // check.
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS)
            sendSynchronizationMessage(message.getDeploymentID(), message.isDistributed(), SynchronizationOperation.Deploy);
    }

    @Handler
    public void handleVirtReDeployedMessage(VirtRedeployedMessage message) {

        if (message.getResult() == AuditLog.ActivityResult.SUCCESS)
            sendSynchronizationMessage(message.getDeploymentID(), message.isDistributed(), SynchronizationOperation.Redeploy);

    }

    @Handler
    public void handleRemoteVirtRemovedMessage(RemoteVirtRemovedMessage message) {

        if (message.getResult() == AuditLog.ActivityResult.SUCCESS)
            sendSynchronizationMessage(message.getDeploymentID(), message.isDistributed(), SynchronizationOperation.Undeploy);
    }

    @Handler
    public void handleVirtStartedMessage(HttpRemoteVirtStartMessage message) {

        if (message.getResult() == AuditLog.ActivityResult.SUCCESS)
            sendSynchronizationMessage(message.getDeploymentID(), message.isDistributed(), SynchronizationOperation.Start);
    }

    @Handler
    public void handleVirtStoppedMessage(HttpRemoteVirtStopMessage message) {

        if (message.getResult() == AuditLog.ActivityResult.SUCCESS)
            sendSynchronizationMessage(message.getDeploymentID(), message.isDistributed(), SynchronizationOperation.Stop);
    }

    /**
     * Metadata updates are sent as Redeploy, the same operation a redeployment uses.
     */
    @Handler
    public void handleVirtMetadataUpdateMessage(VirtMetadataUpdatedMessage message) {

        if (message.getResult() == AuditLog.ActivityResult.SUCCESS)
            sendSynchronizationMessage(message.getDeploymentID(), message.isDistributed(), SynchronizationOperation.Redeploy);
    }
}
