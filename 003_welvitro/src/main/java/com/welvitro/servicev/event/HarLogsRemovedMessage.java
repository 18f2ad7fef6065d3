package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when HAR log files were removed (or a removal failed); audited with no virt.
 */
public class HarLogsRemovedMessage implements ReadyApiMessage {

    private final String userID;
    private final Instant removeTime;
    private final String remoteHost;
    private final String removeInformation;
    private final AuditLog.ActivityResult result;

    /**
     * The removal time comes from the caller. The result also records failed removals. Values are
     * stored without checks, so nulls reach subscribers unchanged.
     */
    public HarLogsRemovedMessage(String userID, Instant removeTime, String remoteHost, String removeInformation,
            AuditLog.ActivityResult result) {
        this.userID = userID;
        this.removeTime = removeTime;
        this.remoteHost = remoteHost;
        this.removeInformation = removeInformation;
        this.result = result;
    }

    public String getUserID() {
        return userID;
    }

    public Instant getRemoveTime() {
        return removeTime;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoveInformation() {
        return removeInformation;
    }

    public AuditLog.ActivityResult getResult() {
        return result;
    }
}
