package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when a virt was started (or the start failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class HttpRemoteVirtStartMessage extends VirtActivityMessage {

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public HttpRemoteVirtStartMessage(String virtName, Instant startTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, startTime, deploymentID, userID, extraInformation, remoteHost, result, true);
    }

    /**
     * Pass false for a start replayed from another server; true behaves like the constructor
     * above.
     */
    public HttpRemoteVirtStartMessage(String virtName, Instant startTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result, boolean distributed) {
        super(virtName, startTime, deploymentID, userID, extraInformation, remoteHost, result, distributed);
    }

    /**
     * Returns the time given to the constructor as startTime.
     */
    public Instant getStartTime() {
        return getTime();
    }
}
