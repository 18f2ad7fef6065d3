package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Once a Virt is deployed in an engine, we might be in a situation where we want to get certain
 * Virt properties updated in our client.<br/>
 * This is a simple class that would store which virt has been deployed to a certain engine
 * and the deployment ID where the Virt was deployed. All other Virt info should be provided
 * by asking the engine.
 */
public class VirtUpdateSummary {

    /**
     * Only identifies the deployment; other virt data has to be read from the engine.
     */
    private String deploymentID;
    private String virtID;
    /**
     * The port the engine actually bound, which can differ from the one requested.
     */
    private int allocatedPort;
    @JsonProperty
    private String userId;
    /**
     * Milliseconds since the epoch; 0 when unknown.
     */
    @JsonProperty
    private long dateDeployed;
    @JsonProperty
    private boolean autoStart;
    @JsonProperty
    private boolean autoStartPortConflict;
    @JsonProperty
    private boolean tooManyAutoStartVirts;

    /**
     * No-argument constructor kept for deserialization.
     */
    protected VirtUpdateSummary() {
    }

    public VirtUpdateSummary(String deploymentID, String virtID, int allocatedPort) {
        this.deploymentID = deploymentID;
        this.virtID = virtID;
        this.allocatedPort = allocatedPort;
    }

    public VirtUpdateSummary(String deploymentID, String virtID, int allocatedPort, String userId, Instant dateDeployed) {
        this(deploymentID, virtID, allocatedPort);
        this.userId = userId;
        this.dateDeployed = dateDeployed == null ? 0 : dateDeployed.toEpochMilli();
    }

    public String getDeploymentID() {
        return deploymentID;
    }

    public String getVirtID() {
        return virtID;
    }

    public int getAllocatedPort() {
        return allocatedPort;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAutoStartPortConflict(boolean autoStartPortConflict) {
        this.autoStartPortConflict = autoStartPortConflict;
    }

    public void setTooManyAutoStartVirts(boolean tooManyAutoStartVirts) {
        this.tooManyAutoStartVirts = tooManyAutoStartVirts;
    }

}
