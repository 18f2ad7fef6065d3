package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when a deployed virt was replaced by a new project (or the redeploy failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class VirtRedeployedMessage extends VirtActivityMessage {

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public VirtRedeployedMessage(String virtName, Instant reDeployedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        // This is the only constructor, so every redeploy message is marked distributed.
        super(virtName, reDeployedTime, deploymentID, userID, extraInformation, remoteHost, result, true);
    }

    /**
     * Returns the time given as reDeployedTime.
     */
    public Instant getReDeployedTime() {
        return getTime();
    }
}
