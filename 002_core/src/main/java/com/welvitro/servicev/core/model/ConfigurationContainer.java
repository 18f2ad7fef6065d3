package com.welvitro.servicev.core.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.event.MaxTransactionLogUpdateMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The server's live settings, filled from the configuration and the override file at start.
 * Units are given as text such as "Days" and kept as ChronoUnit. Once initialized, a change to a
 * setting the override file holds is written back to that file, so it survives a restart.
 */
@Singleton
public class ConfigurationContainer {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationContainer.class);
    private static final String OVERRIDE_FILE_NAME = "virt-server-override.yml";

    private final ReadyApiEventBus eventBus;

    private String configFilePath;
    /**
     * Stays false until setInitialized. Until then, setters neither post messages nor write the
     * override file.
     */
    private boolean initialized;

    private int maxTransactionLog;
    private boolean harLogEnabled;
    private boolean usePrettyPrint;
    private boolean removeOldHarLogsEnabled;
    private int keepHarLogTime;
    /**
     * Every unit is days until it is set.
     */
    private ChronoUnit keepHarLogUnit = ChronoUnit.DAYS;

    private boolean removeOldAuditLogs;
    private int keepAuditLogTime;
    private ChronoUnit keepAuditLogUnit = ChronoUnit.DAYS;

    private int keepUsageDataTime;
    private ChronoUnit keepUsageDataUnit = ChronoUnit.DAYS;
    private boolean trackingUsage;
    private String usageServerUrl;

    private boolean analyticsEnabled;

    @Inject
    public ConfigurationContainer(ReadyApiEventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public void setInitialized() {
        this.initialized = true;
    }

    public int getMaxTransactionLog() {
        return maxTransactionLog;
    }

    /**
     * Running deployments learn the new limit through a MaxTransactionLogUpdateMessage.
     */
    public void setMaxTransactionLog(int maxTransactionLog) {
        this.maxTransactionLog = maxTransactionLog;
        // No message is posted before initialization, while the values are still being loaded.
        if (initialized) {
            eventBus.post(new MaxTransactionLogUpdateMessage(maxTransactionLog));
        }
        // Saved after the message is posted. A failed write is only logged, so running deployments
        // still get the new limit.
        saveOverrides();
    }

    public boolean isHarLogEnabled() {
        return harLogEnabled;
    }

    public void setHarLogEnabled(boolean harLogEnabled) {
        this.harLogEnabled = harLogEnabled;
        saveOverrides();
    }

    public boolean usingPrettyPrint() {
        return usePrettyPrint;
    }

    public void setUsePrettyPrint(boolean usePrettyPrint) {
        this.usePrettyPrint = usePrettyPrint;
        saveOverrides();
    }

    public boolean isRemoveOldHarLogsEnabled() {
        return removeOldHarLogsEnabled;
    }

    public void setRemoveOldHarLogsEnabled(boolean removeOldHarLogsEnabled) {
        this.removeOldHarLogsEnabled = removeOldHarLogsEnabled;
        saveOverrides();
    }

    public int getKeepHarLogTime() {
        return keepHarLogTime;
    }

    public void setKeepHarLogTime(int keepHarLogTime) {
        this.keepHarLogTime = keepHarLogTime;
        saveOverrides();
    }

    public ChronoUnit getKeepHarLogUnit() {
        return keepHarLogUnit;
    }

    public void setKeepHarLogUnit(String keepHarLogUnit) {
        // Parsed before anything changes. An unknown unit throws and leaves both the field and the
        // file as they were.
        this.keepHarLogUnit = toChronoUnit(keepHarLogUnit);
        saveOverrides();
    }

    public boolean isRemoveOldAuditLogs() {
        return removeOldAuditLogs;
    }

    /**
     * The audit-log and usage settings are not in overrideOptions. Changes to them are never
     * written to the override file and last only until restart.
     */
    public void setRemoveOldAuditLogs(boolean removeOldAuditLogs) {
        this.removeOldAuditLogs = removeOldAuditLogs;
    }

    public int getKeepAuditLogTime() {
        return keepAuditLogTime;
    }

    public void setKeepAuditLogTime(int keepAuditLogTime) {
        this.keepAuditLogTime = keepAuditLogTime;
    }

    public ChronoUnit getKeepAuditLogUnit() {
        return keepAuditLogUnit;
    }

    public void setKeepAuditLogUnit(String keepAuditLogUnit) {
        this.keepAuditLogUnit = toChronoUnit(keepAuditLogUnit);
    }

    public int getKeepUsageDataTime() {
        return keepUsageDataTime;
    }

    public void setKeepUsageDataTime(int keepUsageDataTime) {
        this.keepUsageDataTime = keepUsageDataTime;
    }

    public ChronoUnit getKeepUsageDataUnit() {
        return keepUsageDataUnit;
    }

    public void setKeepUsageDataUnit(String keepUsageDataUnit) {
        this.keepUsageDataUnit = toChronoUnit(keepUsageDataUnit);
    }

    public boolean isTrackingUsage() {
        return trackingUsage;
    }

    public void setTrackingUsage(boolean trackingUsage) {
        this.trackingUsage = trackingUsage;
    }

    public String getUsageServerUrl() {
        return usageServerUrl;
    }

    public void setUsageServerUrl(String usageServerUrl) {
        this.usageServerUrl = usageServerUrl;
    }

    public boolean isUsageServerConfigured() {
        // A null or blank URL counts as not configured.
        return StringUtils.isNotBlank(usageServerUrl);
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * All settings under the names the configuration uses; units in their given form ("Days").
     */
    public Map<String, Object> getAllOptions() {
        // Starts from the override settings, so both maps use the same names and list the override
        // keys first.
        Map<String, Object> options = overrideOptions();
        options.put("removeOldAuditLogs", removeOldAuditLogs);
        options.put("keepAuditLogTime", keepAuditLogTime);
        // ChronoUnit.toString gives text such as "Days", the form toChronoUnit reads back.
        options.put("keepAuditLogUnit", keepAuditLogUnit.toString());
        options.put("trackVirtUsage", trackingUsage);
        options.put("keepUsageDataTime", keepUsageDataTime);
        options.put("keepUsageDataUnit", keepUsageDataUnit.toString());
        options.put("usageServerUrl", usageServerUrl);
        return options;
    }

    private Map<String, Object> overrideOptions() {
        // Insertion order fixes the key order in the written YAML.
        Map<String, Object> options = new LinkedHashMap<>();
        // Keys are the configuration's names, which differ from the field names, for example
        // enableHarLog for harLogEnabled.
        options.put("maxTransactionLog", maxTransactionLog);
        options.put("enableHarLog", harLogEnabled);
        options.put("usePrettyPrint", usePrettyPrint);
        options.put("enableRemoveOldHarLogs", removeOldHarLogsEnabled);
        options.put("keepHarLogTime", keepHarLogTime);
        options.put("keepHarLogUnit", keepHarLogUnit.toString());
        return options;
    }

    /**
     * Matches the unit's own text ignoring case, so "Days" and "days" give ChronoUnit.DAYS; an
     * unknown unit throws IllegalArgumentException and leaves the setting unchanged.
     */
    private static ChronoUnit toChronoUnit(String unit) {
        // Compares against toString, not name(), ignoring case. "days" and "DAYS" both give DAYS.
        // For HALF_DAYS, whose text is "HalfDays", "halfdays" matches but "HALF_DAYS" does not. A
        // null unit throws NullPointerException at trim.
        return Arrays.stream(ChronoUnit.values()).filter(u -> u.toString().equalsIgnoreCase(unit.trim())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown time unit: " + unit));
    }

    /**
     * Synchronized so that two setters never write the file at the same time.
     */
    private synchronized void saveOverrides() {
        // Skipped before initialization, so loading the settings does not rewrite the file they
        // were read from. Also skipped when no config path is set.
        if (!initialized || configFilePath == null) {
            return;
        }
        // getAbsoluteFile comes first because a bare file name has no parent: new
        // File("virt.yml").getParentFile() is null.
        File overrideFile = new File(new File(configFilePath).getAbsoluteFile().getParentFile(), OVERRIDE_FILE_NAME);
        DumperOptions dumperOptions = new DumperOptions();
        // Block style writes one key per line instead of one {...} flow map.
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // FileWriter truncates the file, so it ends up holding only the current override settings.
        try (Writer writer = new FileWriter(overrideFile)) {
            new Yaml(dumperOptions).dump(overrideOptions(), writer);
        } catch (IOException e) {
            // On failure only a log entry is made. The new value stays in memory but is lost on
            // restart.
            logger.error("Could not write the override settings to " + overrideFile, e);
        }
    }
}
