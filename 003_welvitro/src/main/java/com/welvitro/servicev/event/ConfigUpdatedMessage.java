package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when the server configuration was changed (or a change failed); audited with no virt.
 */
public class ConfigUpdatedMessage implements ReadyApiMessage {

    private final String userID;
    private final Instant time;
    private final String remoteHost;
    private final String configInformation;
    private final AuditLog.ActivityResult result;

    /**
     * The time comes from the caller rather than being taken here. The result also records failed
     * changes. Values are stored without checks.
     */
    public ConfigUpdatedMessage(String userID, Instant time, String remoteHost, String configInformation,
            AuditLog.ActivityResult result) {
        this.userID = userID;
        this.time = time;
        this.remoteHost = remoteHost;
        this.configInformation = configInformation;
        this.result = result;
    }

    public String getUserID() {
        return userID;
    }

    public Instant getTime() {
        return time;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getConfigInformation() {
        return configInformation;
    }

    public AuditLog.ActivityResult getResult() {
        return result;
    }
}
