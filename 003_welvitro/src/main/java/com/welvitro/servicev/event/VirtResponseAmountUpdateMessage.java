package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;

/**
 * Posted when the response count of a deployment changed.
 */
public class VirtResponseAmountUpdateMessage implements ReadyApiMessage {

    private final long deploymentID;

    /**
     * Carries only which deployment changed, not the new count.
     */
    public VirtResponseAmountUpdateMessage(long deploymentID) {
        this.deploymentID = deploymentID;
    }

    public long getDeploymentID() {
        return deploymentID;
    }
}
