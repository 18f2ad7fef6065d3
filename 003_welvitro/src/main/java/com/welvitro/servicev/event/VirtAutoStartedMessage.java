package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when a virt was started automatically (or its auto start failed); audited and counted as a
 * live virt. The result is read back as its name.
 */
public class VirtAutoStartedMessage implements ReadyApiMessage {

    private final String userID;
    private final Instant startTime;
    private final String virtName;
    private final long deploymentID;
    private final AuditLog.ActivityResult result;
    private final String extraInfo;

    /**
     * Argument order differs from the VirtActivityMessage events: userID comes first. There is no
     * remote host and no distributed flag.
     */
    public VirtAutoStartedMessage(String userID, Instant startTime, String virtName, long deploymentID,
            AuditLog.ActivityResult result, String extraInfo) {
        this.userID = userID;
        this.startTime = startTime;
        this.virtName = virtName;
        this.deploymentID = deploymentID;
        this.result = result;
        this.extraInfo = extraInfo;
    }

    public String getUserID() {
        return userID;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public String getVirtName() {
        return virtName;
    }

    public long getDeploymentID() {
        return deploymentID;
    }

    /**
     * Throws NullPointerException if the message was built with a null result.
     */
    public String getResult() {
        return result.toString();
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
