package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when a virt was undeployed (or the removal failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class RemoteVirtRemovedMessage implements ReadyApiMessage {

    private final String virtName;
    private final Instant removedTime;
    private final long deploymentID;
    private final String userID;
    private final String extraInformation;
    private final String remoteHost;
    private final AuditLog.ActivityResult result;
    private final boolean distributed;

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public RemoteVirtRemovedMessage(String virtName, Instant removedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        this(virtName, removedTime, deploymentID, userID, extraInformation, remoteHost, result, true);
    }

    /**
     * distributed is false for changes replayed from another server, so they are not sent on
     * again.
     */
    public RemoteVirtRemovedMessage(String virtName, Instant removedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result, boolean distributed) {
        this.virtName = virtName;
        this.removedTime = removedTime;
        this.deploymentID = deploymentID;
        this.userID = userID;
        this.extraInformation = extraInformation;
        this.remoteHost = remoteHost;
        this.result = result;
        this.distributed = distributed;
    }

    public String getVirtName() {
        return virtName;
    }

    public Instant getRemovedTime() {
        return removedTime;
    }

    public long getDeploymentID() {
        return deploymentID;
    }

    public String getUserID() {
        return userID;
    }

    public String getExtraInformation() {
        return extraInformation;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public AuditLog.ActivityResult getResult() {
        return result;
    }

    public boolean isDistributed() {
        return distributed;
    }
}
