package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when a virt was undeployed (or the removal failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class RemoteVirtRemovedMessage extends VirtActivityMessage {

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public RemoteVirtRemovedMessage(String virtName, Instant removedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, removedTime, deploymentID, userID, extraInformation, remoteHost, result, true);
    }

    /**
     * Pass false for a removal replayed from another server; true behaves like the constructor
     * above.
     */
    public RemoteVirtRemovedMessage(String virtName, Instant removedTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result, boolean distributed) {
        super(virtName, removedTime, deploymentID, userID, extraInformation, remoteHost, result, distributed);
    }

    /**
     * Returns the time given to the constructor as removedTime.
     */
    public Instant getRemovedTime() {
        return getTime();
    }
}
