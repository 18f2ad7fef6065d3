package com.welvitro.virtserver.db.model;

import java.time.Instant;

/**
 * The request count of one deployment for the period starting at the timestamp.
 */
public class VirtStatisticsEntry {
    /**
     * All fields are final, so an entry cannot change after construction.
     */
    private final Instant timestamp;
    private final long requests;
    private final long deploymentId;

    public VirtStatisticsEntry(Instant timestamp, long requests, long deploymentId) {
        this.timestamp = timestamp;
        this.requests = requests;
        this.deploymentId = deploymentId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public long getRequests() {
        return requests;
    }

    public long getDeploymentId() {
        return deploymentId;
    }
}
