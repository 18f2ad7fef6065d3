/*
 * Holds the settings for the server REST API that Jackson binds from configuration: the usage
 * server URL, nested SSL settings, log limits, and retention amounts that each pair an int with a
 * unit string. Fields without an initializer default to null or 0 when their key is absent.
 * setContextPath and setMaxActivityLog log a deprecation warning on every call. setContextPath
 * also drops its argument, so contextPath is accepted but never stored.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.log4j.Logger;

/**
 * Configuration settings for the main Virt Server REST API.
 *
 */
public class VirtServerSettings {
    @JsonProperty("usageServerUrl")
    private String usageServerUrl;

    @Deprecated
    private String password;

    /**
     * Nested settings object; stays null when the virtSSL key is absent.
     */
    @JsonProperty("virtSSL")
    private VirtSSLSettings virtSSL;

    /**
     * No initializer, so it is 0 when the key is absent.
     */
    @JsonProperty("maxTransactionLog")
    private int maxTransactionLog;

    @JsonProperty("trackVirtUsage")
    private boolean trackingUsage = true;

    /**
     * Paired with keepUsageDataUnit; with both defaults, usage data is kept for 90 "Days".
     */
    @JsonProperty("keepUsageDataTime")
    private int keepUsageDataTime = 90;

    @JsonProperty("removeOldAuditLogs")
    private boolean removeOldAuditLogs = true;

    /**
     * Paired with keepAuditLogUnit; with both defaults the amount is 90 "Days".
     */
    @JsonProperty("keepAuditLogTime")
    private int keepAuditLogTime = 90;

    @JsonProperty("keepAuditLogUnit")
    private String keepAuditLogUnit = "Days";

    @JsonProperty("keepUsageDataUnit")
    private String keepUsageDataUnit = "Days";

    @JsonProperty("maxActivityLog")
    private int maxActivityLog;

    public String getUsageServerUrl() {
        return usageServerUrl;
    }

    public void setUsageServerUrl(String usageServerUrl) {
        this.usageServerUrl = usageServerUrl;
    }

    public String getPassword() { return password; }

    public void setPassword(String authPassword) { password = authPassword; }

    public VirtSSLSettings getVirtSSL() {
        return virtSSL;
    }

    public void setVirtSSL(VirtSSLSettings settings) {
        virtSSL = settings;
    }

    public int getMaxTransactionLog() {
        return maxTransactionLog;
    }

    public void setMaxTransactionLog(int maxTransactionLog) {
        this.maxTransactionLog = maxTransactionLog;
    }

    public boolean isTrackingUsage() {
        return trackingUsage;
    }

    public void setTrackingUsage(boolean trackingUsage) {
        this.trackingUsage = trackingUsage;
    }

    public int getKeepUsageDataTime() {
        return keepUsageDataTime;
    }

    public void setKeepUsageDataTime(int keepUsageDataTime) {
        this.keepUsageDataTime = keepUsageDataTime;
    }

    public void setRemoveOldAuditLogs(boolean enable) {
        this.removeOldAuditLogs = enable;
    }

    public boolean isRemoveOldAuditLogs() {
        return removeOldAuditLogs;
    }

    public int getKeepAuditLogTime() {
        return keepAuditLogTime;
    }

    public void setKeepAuditLogTime(int keepAuditLogTime) {
        this.keepAuditLogTime = keepAuditLogTime;
    }

    public String getKeepAuditLogUnit() {
        return keepAuditLogUnit;
    }

    public void setKeepAuditLogUnit(String keepAuditLogUnit) {
        this.keepAuditLogUnit = keepAuditLogUnit;
    }

    public void setKeepUsageDataUnit(String keepUsageDataUnit) { this.keepUsageDataUnit = keepUsageDataUnit; }

    public String getKeepUsageDataUnit() { return keepUsageDataUnit; }

    /**
     * The annotation lets configuration carry a contextPath key. The value is ignored, and the
     * only effect of a call is the warning below.
     */
    @JsonProperty("contextPath")
    public void setContextPath(String contextPath) {
        Logger.getLogger(VirtServerSettings.class).warn("virtServer.contextPath configuration option has been deprecated and should not be used.");
    }

    public int getMaxActivityLog() {
        return maxActivityLog;
    }

    /**
     * Unlike setContextPath, this still stores the value after logging the warning, so
     * getMaxActivityLog returns what was configured.
     */
    public void setMaxActivityLog(int maxActivityLog) {
        Logger.getLogger(VirtServerSettings.class).warn("virtServer.maxActivityLog configuration option has been deprecated and will be removed in a future version, " +
                "please upgrade servicev to use >= v1.2 of the virtserver api.");
        this.maxActivityLog = maxActivityLog;
    }
}
