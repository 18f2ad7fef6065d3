package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when a deployed virt was replaced by a new project (or the redeploy failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class VirtRedeployedMessage implements ReadyApiMessage {

    private final String virtName;
    private final Instant reDeployedTime;
    private final long deploymentID;
    private final String userID;
    private final String extraInformation;
    private final String remoteHost;
    private final AuditLog.ActivityResult result;
    private final boolean distributed;

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public VirtRedeployedMessage(String virtName, Instant reDeployedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        this.virtName = virtName;
        this.reDeployedTime = reDeployedTime;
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

    public Instant getReDeployedTime() {
        return reDeployedTime;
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
