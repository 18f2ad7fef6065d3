package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted for an audited activity of the given type. The short forms are server activities: no
 * virt, user or host, deployment ID -1, the time of posting, and SUCCESS unless given.
 */
public class AuditMessage implements ReadyApiMessage {

    private final String virtName;
    private final Instant time;
    private final String remoteHost;
    private final String userID;
    private final long deploymentID;
    private final String extraInformation;
    private final AuditLog.ActivityType type;
    private final AuditLog.ActivityResult result;

    public AuditMessage(AuditLog.ActivityType type, String extraInformation) {
        // The result defaults to SUCCESS.
        this(type, extraInformation, AuditLog.ActivityResult.SUCCESS);
    }

    public AuditMessage(AuditLog.ActivityType type, String extraInformation, AuditLog.ActivityResult result) {
        // Virt, host and user are empty strings, not null. -1 stands for "no deployment". The time
        // is taken when the message is built, not when it is delivered.
        this("", Instant.now(), "", "", -1L, extraInformation, type, result);
    }

    /**
     * Stores every value as given, without checks. A null passed in reaches subscribers as null.
     */
    public AuditMessage(String virtName, Instant time, String remoteHost, String userID, long deploymentID,
            String extraInformation, AuditLog.ActivityType type, AuditLog.ActivityResult result) {
        this.virtName = virtName;
        this.time = time;
        this.remoteHost = remoteHost;
        this.userID = userID;
        this.deploymentID = deploymentID;
        this.extraInformation = extraInformation;
        this.type = type;
        this.result = result;
    }

    public String getVirtName() {
        return virtName;
    }

    public Instant getTime() {
        return time;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getUserID() {
        return userID;
    }

    public long getDeploymentID() {
        return deploymentID;
    }

    public String getExtraInformation() {
        return extraInformation;
    }

    public AuditLog.ActivityType getType() {
        return type;
    }

    public AuditLog.ActivityResult getResult() {
        return result;
    }
}
