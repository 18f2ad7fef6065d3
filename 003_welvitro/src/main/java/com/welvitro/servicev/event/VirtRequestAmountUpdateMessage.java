package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;

/**
 * Posted when the request count of a deployment changed.
 */
public class VirtRequestAmountUpdateMessage implements ReadyApiMessage {

    private final long deploymentID;

    /**
     * Carries only which deployment changed, not the new count.
     */
    public VirtRequestAmountUpdateMessage(long deploymentID) {
        this.deploymentID = deploymentID;
    }

    public long getDeploymentID() {
        return deploymentID;
    }
}
