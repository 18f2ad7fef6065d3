/*
 * Binds the Dropwizard configuration into four sections: server settings, log retention settings,
 * the database connection and server synchronization. Each section starts as a default instance,
 * so an omitted section keeps its defaults. @NotNull and @Valid make validation reject an explicit
 * null and check the nested constraints. The flat getters forward to the server or log section, so
 * callers can read single values without going through the section objects.
 */
package com.welvitro.virtserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.virtserver.config.VirtLogSettings;
import com.welvitro.virtserver.config.VirtServerSettings;
import com.welvitro.virtserver.message.configuration.SynchronizationConfiguration;

import de.spinscale.dropwizard.jobs.JobConfiguration;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class VirtServerConfiguration extends Configuration implements JobConfiguration {

    @NotNull
    @Valid
    private VirtServerSettings virtServer = new VirtServerSettings();

    @Valid
    @NotNull
    @JsonProperty("virtLogging")
    private VirtLogSettings virtLogSettings = new VirtLogSettings();

    @Valid
    @NotNull
    @JsonProperty("database")
    private DataSourceFactory dataSourceFactory = new DataSourceFactory();

    @Valid
    @NotNull
    @JsonProperty("serverSynchronization")
    private SynchronizationConfiguration synchronizationConfiguration = new SynchronizationConfiguration();

    /**
     * There is no setter for this section, so Jackson fills it through the annotated field.
     */
    @JsonProperty("database")
    public DataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    @JsonProperty("virtServer")
    public VirtServerSettings getVirtServer() {
        return virtServer;
    }

    @JsonProperty("virtServer")
    public void setVirtServer(VirtServerSettings virtServer) {
        this.virtServer = virtServer;
    }

    public VirtLogSettings getVirtLogSettings() {
        return virtLogSettings;
    }

    public void setVirtLogSettings(VirtLogSettings virtLogSettings) {
        this.virtLogSettings = virtLogSettings;
    }

    /**
     * The getters from here down read the current section object on each call, so replacing a
     * section through a setter changes what they return.
     */
    public int getMaxTransactionLog() {
        return virtServer.getMaxTransactionLog();
    }

    public boolean isTrackingUsage() {
        return virtServer.isTrackingUsage();
    }

    /**
     * HAR log retention values come from the log section, while the audit and usage retention
     * values below come from the server section.
     */
    public int getKeepHarLogTime() {
        return virtLogSettings.getKeepHarLogTime();
    }

    public boolean getRemoveOldHarLogsEnabled(){
        return virtLogSettings.isRemoveOldHarLogsEnabled();
    }

    public String getKeepHarLogUnit() {
        return virtLogSettings.getKeepHarLogUnit();
    }

    public boolean isRemoveOldAuditLogs() {
        return virtServer.isRemoveOldAuditLogs();
    }

    public int getKeepAuditLogTime() {
        return virtServer.getKeepAuditLogTime();
    }

    public String getKeepAuditLogUnit() {
        return virtServer.getKeepAuditLogUnit();
    }

    public int getKeepUsageDataTime() {
        return virtServer.getKeepUsageDataTime();
    }

    public String getKeepUsageDataUnit() {
        return virtServer.getKeepUsageDataUnit();
    }

    public int getMaxActivityLog(){
        return virtServer.getMaxActivityLog();
    }

    public SynchronizationConfiguration getSynchronizationConfiguration() {
        return synchronizationConfiguration;
    }

    public void setSynchronizationConfiguration(SynchronizationConfiguration synchronizationConfiguration) {
        this.synchronizationConfiguration = synchronizationConfiguration;
    }

}
