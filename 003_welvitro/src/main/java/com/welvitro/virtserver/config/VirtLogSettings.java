/*
 * Holds the HAR log settings that Jackson binds from configuration under the JSON names in each
 * @JsonProperty. Each field keeps its initializer when its key is absent, and harLogEnabled,
 * having none, is false as a Java primitive.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

/**
 * Configuration settings for HarLog generation.
 *
 */
public class VirtLogSettings
{
    public VirtLogSettings() { }

    @NotNull
    @JsonProperty("enableHarLog")
    private boolean harLogEnabled;

    @JsonProperty("usePrettyPrint")
    private boolean usePrettyPrint = false;

    /**
     * Retention amount, read together with keepHarLogUnit; with both defaults it is 90 "Days".
     */
    @JsonProperty("keepHarLogTime")
    private int keepHarLogTime = 90;

    @JsonProperty("enableRemoveOldHarLogs")
    private boolean removeOldHarLogsEnabled = false;

    @JsonProperty("keepHarLogUnit")
    private String keepHarLogUnit = "Days";

    public boolean isHarLogEnabled() { return harLogEnabled; }

    public void setHarLogEnabled(boolean enableHarLogging) { harLogEnabled = enableHarLogging; }

    public boolean isUsePrettyPrint() { return usePrettyPrint; }

    public void setUsePrettyPrint(boolean usePrettyPrint) { this.usePrettyPrint = usePrettyPrint; }

    public String getKeepHarLogUnit() {return keepHarLogUnit;}

    public void setKeepHarLogUnit(String keepHarLogUnit) { this.keepHarLogUnit = keepHarLogUnit; }

    public boolean isRemoveOldHarLogsEnabled() {return removeOldHarLogsEnabled;}

    /**
     * The only setter for removeOldHarLogsEnabled, the value that isRemoveOldHarLogsEnabled
     * returns.
     */
    public void setKeepHarLogEnabled(boolean removeOldHarLogsEnabled) { this.removeOldHarLogsEnabled = removeOldHarLogsEnabled; }

    public int getKeepHarLogTime() { return keepHarLogTime; }

    public void setKeepHarLogTime(int keepHarLogTime) { this.keepHarLogTime = keepHarLogTime; }
}
