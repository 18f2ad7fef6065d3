package com.welvitro.servicev.core.model;

import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.eviware.soapui.ready.virt.datasource.impl.DataSourceStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * A virt deployed on a virt server: its state, who deployed it and how it was uploaded. The Virt
 * built from it and the project password stay on the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentSummary {
    @JsonProperty
    private RemoteVirtState virtItem;
    @JsonProperty
    private String contentType;
    @JsonProperty
    private String deploymentID;
    @JsonProperty
    private String userId;
    @JsonProperty
    private long dateDeployed;
    /**
     * Set only through the public constructor and never serialized, so a summary read back from
     * JSON has no password.
     */
    @JsonIgnore
    private String projectPassword;
    /**
     * Attached later through setVirt; null until then, and always null after deserialization.
     */
    @JsonIgnore
    private Virt virt;

    private DeploymentSummary() {
    }

    public DeploymentSummary(RemoteVirtState virtItem, String contentType, String deploymentID, String userId,
                             String projectPassword) {
        this.virtItem = virtItem;
        this.contentType = contentType;
        this.deploymentID = deploymentID;
        this.userId = userId;
        this.projectPassword = projectPassword;
    }

    public RemoteVirtState getVirtItem() {
        return virtItem;
    }

    @JsonIgnore
    public Virt getVirt() {
        return virt;
    }

    public void setVirt(Virt virt) {
        this.virt = virt;
    }

    public String getDeploymentID() {
        return deploymentID;
    }

    /**
     * Ignored so the derived ID is not written as a property of its own.
     */
    @JsonIgnore
    public String getVirtID() {
        return virtItem.getVirtID();
    }

    public String getUserId() {
        return userId;
    }

    public String getContentType() {
        return contentType;
    }

    @JsonIgnore
    public String getProjectPassword() {
        return projectPassword;
    }

    /**
     * @return the time in milliseconds the virt was deployed.
     */
    public long getDateDeployed() {
        return dateDeployed;
    }

    @JsonIgnore
    public void setDateDeployed(Instant dateDeployed) {
        // A null instant stores 0 rather than failing; Instant.ofEpochSecond(1) is stored as 1000.
        this.dateDeployed = dateDeployed == null ? 0 : dateDeployed.toEpochMilli();
    }

    public void logRequest() {
        virtItem.addRequest();
    }

    public void addAssertionResults(List<VirtAssertionResult> results) {
        // Results are filed under the virt item's title.
        virtItem.getVirtAssertionsSummary().addAssertionResults(virtItem.getTitle(), results);
    }

    public void clearAssertionResults() {
        virtItem.getVirtAssertionsSummary().clearAssertionResults();
    }

    public void addDataSourceStatus(DataSourceStatus dataSourceStatus) {
        virtItem.addDataSourceStatus(dataSourceStatus);
    }
}
