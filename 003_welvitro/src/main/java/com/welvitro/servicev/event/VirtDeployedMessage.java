package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when a virt was deployed (or a deploy failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class VirtDeployedMessage extends VirtActivityMessage {

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public VirtDeployedMessage(String virtName, Instant deployedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, deployedTime, deploymentID, userID, extraInformation, remoteHost, result, true);
    }

    /**
     * Pass false for a deploy replayed from another server; true behaves like the constructor
     * above.
     */
    public VirtDeployedMessage(String virtName, Instant deployedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result, boolean distributed) {
        super(virtName, deployedTime, deploymentID, userID, extraInformation, remoteHost, result, distributed);
    }

    /**
     * Returns the time given to the constructor as deployedTime.
     */
    public Instant getDeployedTime() {
        return getTime();
    }
}
