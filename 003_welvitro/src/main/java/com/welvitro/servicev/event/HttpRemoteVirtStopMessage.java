package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when a virt was stopped (or the stop failed);
 * audited, pushed to websocket clients and, on success, synchronized.
 */
public class HttpRemoteVirtStopMessage extends VirtActivityMessage {

    /**
     * A change made on this server, so it is distributed to the other servers.
     */
    public HttpRemoteVirtStopMessage(String virtName, Instant stopTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, stopTime, deploymentID, userID, extraInformation, remoteHost, result, true);
    }

    /**
     * Pass false for a stop replayed from another server; true behaves like the constructor above.
     */
    public HttpRemoteVirtStopMessage(String virtName, Instant stopTime, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result, boolean distributed) {
        super(virtName, stopTime, deploymentID, userID, extraInformation, remoteHost, result, distributed);
    }

    /**
     * Returns the time given to the constructor as stopTime.
     */
    public Instant getStopTime() {
        return getTime();
    }
}
