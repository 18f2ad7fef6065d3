package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a virt server's activity log: what happened to which virt, when, from which host.
 */
public class ActivityLog {
    public enum ActivityType {
        /**
         * Jackson writes these by constant name, so renaming one breaks reading logs already
         * stored.
         */
        START, STOP, DEPLOY, UPDATE, REMOVE
    }

    private final ActivityType activityType;
    private final long time;
    private final String virtName;
    private final String host;

    @JsonCreator
    public ActivityLog(@JsonProperty("activityType") ActivityType activityType, @JsonProperty("time") long time,
                       @JsonProperty("virtName") String virtName, @JsonProperty("host") String host) {
        this.activityType = activityType;
        this.time = time;
        this.virtName = virtName;
        this.host = host;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public long getTime() {
        return time;
    }

    public String getVirtName() {
        return virtName;
    }

    public String getHost() {
        return host;
    }
}
