package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * What the deployment events share: the virt, when, by whom and from where, the result, and
 * whether the change is distributed to the other servers.
 */
public abstract class VirtActivityMessage implements ReadyApiMessage {

    private final String virtName;
    private final Instant time;
    private final long deploymentID;
    private final String userID;
    private final String extraInformation;
    private final String remoteHost;
    private final AuditLog.ActivityResult result;
    /**
     * All fields are final and set only in the constructor, so a message never changes after
     * construction.
     */
    private final boolean distributed;

    /**
     * distributed is false for changes replayed from another server, so they are not sent on
     * again.
     */
    protected VirtActivityMessage(String virtName, Instant time, long deploymentID, String userID, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result, boolean distributed) {
        // Arguments are stored as given, with no null checks; only deploymentID and distributed
        // can never be null.
        this.virtName = virtName;
        this.time = time;
        this.deploymentID = deploymentID;
        this.userID = userID;
        this.extraInformation = extraInformation;
        this.remoteHost = remoteHost;
        this.result = result;
        this.distributed = distributed;
    }

    public String getVirtName() {
        return virtName;
    }

    /**
     * Protected so that each subclass exposes the time under its own event name, such as
     * getStartTime.
     */
    protected Instant getTime() {
        return time;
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
