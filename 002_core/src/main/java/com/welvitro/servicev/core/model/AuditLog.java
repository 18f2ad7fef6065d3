package com.welvitro.servicev.core.model;

import java.time.Instant;

/**
 * One row of the server's audit log. Type and result are stored as their toString() text and read
 * back with valueOf(text.toUpperCase()).
 */
public class AuditLog {

    public enum ActivityType {
        /**
         * Stored rows hold each constant's text. Renaming a constant makes valueOf fail on rows
         * stored under the old name.
         */
        SERVER_START, SERVER_STOP, AUTO_START, ANALYTICS, CONFIG_UPDATE, SOCKET, START, STOP, DEPLOY, UPDATE, REMOVE;

        /**
         * Title case of the name ("Deploy", "Server_start"), so upper-casing gives the name back.
         */
        @Override
        public String toString() {
            return titleCase(name());
        }
    }

    public enum ActivityResult {
        SUCCESS, FAILURE;

        @Override
        public String toString() {
            return titleCase(name());
        }
    }

    private final ActivityType activityType;
    private final ActivityResult activityResult;
    private final Instant timestamp;
    private final String virtName;
    private final String clientIp;
    private final String userId;
    private final long deploymentId;
    private final String extraInformation;
    private final long id;

    public AuditLog(ActivityType activityType, ActivityResult activityResult, Instant timestamp, String virtName,
                    String clientIp, String userId, long deploymentId, String extraInformation, long id) {
        this.activityType = activityType;
        this.activityResult = activityResult;
        this.timestamp = timestamp;
        this.virtName = virtName;
        this.clientIp = clientIp;
        this.userId = userId;
        this.deploymentId = deploymentId;
        this.extraInformation = extraInformation;
        this.id = id;
    }

    private static String titleCase(String name) {
        // Keeps the first character and lower-cases the rest. SERVER_START gives "Server_start",
        // and upper-casing that gives SERVER_START back.
        return name.charAt(0) + name.substring(1).toLowerCase();
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public ActivityResult getActivityResult() {
        return activityResult;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getVirtName() {
        return virtName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getUserId() {
        return userId;
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    public String getExtraInformation() {
        return extraInformation;
    }

    public long getId() {
        return id;
    }
}
