package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when the port or auto start flag of a virt changed (or the change failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class VirtMetadataUpdatedMessage implements ReadyApiMessage {

    private final String virtName;
    private final Instant updatedTime;
    private final long deploymentID;
    private final String userID;
    private final String extraInformation;
    private final String remoteHost;
    private final AuditLog.ActivityResult result;
    private final boolean distributed;

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public VirtMetadataUpdatedMessage(String virtName, Instant updatedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        this.virtName = virtName;
        this.updatedTime = updatedTime;
        this.deploymentID = deploymentID;
        this.userID = userID;
        this.extraInformation = extraInformation;
        this.remoteHost = remoteHost;
        this.result = result;
        this.distributed = true;
    }

    public String getVirtName() {
        return virtName;
    }

    public Instant getUpdatedTime() {
        return updatedTime;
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
