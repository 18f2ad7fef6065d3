package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when the port or auto start flag of a virt changed (or the change failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class VirtMetadataUpdatedMessage extends VirtActivityMessage {

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public VirtMetadataUpdatedMessage(String virtName, Instant updatedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        // This is the only constructor, so every metadata update message is marked distributed.
        super(virtName, updatedTime, deploymentID, userID, extraInformation, remoteHost, result, true);
    }

    /**
     * Returns the time given as updatedTime.
     */
    public Instant getUpdatedTime() {
        return getTime();
    }
}
