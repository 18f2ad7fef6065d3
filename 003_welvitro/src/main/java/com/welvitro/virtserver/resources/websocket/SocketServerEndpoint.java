/*
 * Keeps a registry of open websocket sessions and pushes JSON updates to all of them when
 * deployment or tag events arrive on the event bus. SocketEndpointConfigurator authenticates
 * handshakes and creates instances through Guice, and each constructed instance registers itself
 * for @Handler events. Sessions that negotiated a subprotocol are stored in a static map shared by
 * all instances and are removed on close. Successful deployment events and request or response
 * count updates trigger a fresh deployment summary fetched from DeploymentResourceV2. Tag events
 * already carry their finished JSON and are forwarded unchanged.
 */
package com.welvitro.virtserver.resources.websocket;

import com.google.inject.Inject;
import com.welvitro.ready.core.EventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtMetadataUpdatedMessage;
import com.welvitro.servicev.event.VirtRedeployedMessage;
import com.welvitro.servicev.event.VirtRequestAmountUpdateMessage;
import com.welvitro.servicev.event.VirtResponseAmountUpdateMessage;
import com.welvitro.servicev.event.tags.DeploymentsTagsUpdatedMessage;
import com.welvitro.servicev.event.tags.TagsUpdatedMessage;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(value = "/api/socket", configurator = SocketEndpointConfigurator.class, subprotocols = ("v1.2"))
public class SocketServerEndpoint {

    private static final Logger logger = LoggerFactory.getLogger(SocketServerEndpoint.class);
    /**
     * Static so that every endpoint instance and every event handler sees the same set of
     * connected clients; ConcurrentHashMap lets container threads add and remove sessions while
     * handlers iterate.
     */
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final DeploymentResourceV2 deploymentResource;

    @Inject
    SocketServerEndpoint(DeploymentResourceV2 deploymentResource) {
        // Registration happens in the constructor, so the handlers below start receiving events as
        // soon as the injector creates an instance.
        EventBus.getEventBus().register(this);
        this.deploymentResource = deploymentResource;
    }

    @OnOpen
    public void open(Session session) throws IOException {
        // Clients that negotiated no subprotocol (the endpoint offers only v1.2) are closed with
        // PROTOCOL_ERROR and are never added to sessions.
        if (StringUtils.isEmpty(session.getNegotiatedSubprotocol())) {
            logger.error("Open with empty subprotocol. Closing socket connection");
            session.close(new CloseReason(CloseReason.CloseCodes.PROTOCOL_ERROR, "Protocol negotiation failed"));
            return;
        }
        logger.debug("A new connection  with id: " + session.getId() );
        session.setMaxIdleTimeout(0); //prevents the session from closing
        sessions.put(session.getId(), session);
    }

    @OnClose
    public void close(Session session, CloseReason closeReason) {
        logger.debug("Session with id: " + session.getId() + " was closed due to: " + closeReason);
        // Removing the entry by id keeps closed sessions out of later broadcasts.
        sessions.remove(session.getId());
    }

    @OnError
    public void onError(Throwable exception) {
        logger.debug("ERROR: " + exception.getMessage());
    }

    @OnMessage
    public void handleMessage(String message, Session session) {
        logger.debug("Incoming message: " + message + " from session: " + session.getId());
    }

    private void broadcast(String message) {
        logger.debug("Broadcasting message: " + message);
        // Each send is queued through getAsyncRemote and not awaited, so broadcasting does not
        // block on slow clients.
        sessions.forEach((id, session) -> session.getAsyncRemote().sendText(message));
    }

    private void sendDeploymentUpdate(long deploymentId) {
        // Skipping when nobody is connected avoids loading and serialising the deployment when
        // there is no receiver.
        if(sessions.size() > 0) {
           broadcast(buildDeploymentUpdate(String.valueOf(deploymentId)));
        }
    }

    @Handler
    public void handleRemoteVirtStartMessage(HttpRemoteVirtStartMessage message) {
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            sendDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler
    public void handleRemoteVirtStopMessage(HttpRemoteVirtStopMessage message) {
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            sendDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler
    public void handleVirtDeployedMessage(VirtDeployedMessage message) {
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            sendDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler
    public void handleVirtReDeployedMessage(VirtRedeployedMessage message) {
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            sendDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler
    public void handleRemoteVirtRemovedMessage(RemoteVirtRemovedMessage message) {
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            // Removal builds its payload inline from the message's ID instead of fetching the
            // deployment; for ID 7 the payload is {"deploymentID": "7"} under type
            // removedeployment.
            broadcast(SocketOutput.addResourcePadding(SocketOutput.SocketInfo.REMOVEDEPLOYMENT, "{\n"
                    + " \"deploymentID\": \"" + message.getDeploymentID() + "\" \n}"));
        }
    }

    @Handler
    public void handleVirtMetadataUpdatedMessage(VirtMetadataUpdatedMessage message) {
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            sendDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler
    public void handleTagsUpdatedMessage(TagsUpdatedMessage message) {
        // The publisher has already wrapped the message text with type tags, so it is sent
        // unchanged.
        broadcast(message.getTagsJson());
    }

    @Handler
    public void handleDeploymentTagsUpdatedMessage(DeploymentsTagsUpdatedMessage message) {
        broadcast(message.getTagsForDeploymentAsJson());
    }

    @Handler
    public void handleVirtRequestAmountUpdateMessage(VirtRequestAmountUpdateMessage message) {
            // Unlike the other deployment events, count updates are not filtered on a result, so
            // each one triggers a full summary broadcast.
            sendDeploymentUpdate(message.getDeploymentID());
    }

    @Handler
    public void handleVirtResponseAmountUpdateMessage(VirtResponseAmountUpdateMessage message) {
        sendDeploymentUpdate(message.getDeploymentID());
    }

    //helpers

    private String removeWhitespace(String string) {
        return string.replaceAll("\\s+", "");
    }

    private String buildDeploymentUpdate(String deploymentId) {
        String updatedDeployment;
        try {
            // After whitespace is removed, the key passed in becomes DeploymentSummaryList.
            updatedDeployment = SocketOutput.streamingToString(JsonOutput.flatDeploymentResourceMap(
                    removeWhitespace("Deployment Summary List"),
                    deploymentResource.getDeployment(deploymentId).getDeploymentSummary()));
            updatedDeployment = SocketOutput.addResourcePadding(SocketOutput.SocketInfo.UPDATEDEPLOYMENT,
                    updatedDeployment);

        } catch (IOException e) {
            // On failure the error text becomes the return value, and sendDeploymentUpdate
            // broadcasts it as the message.
            updatedDeployment = "Could not write to socket due to: " + e.getMessage();
            logger.error(updatedDeployment);
        }
        return updatedDeployment;
    }

}
