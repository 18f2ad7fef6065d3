package com.welvitro.servicev.server.proxy.response;

import com.welvitro.servicev.core.model.DeploymentSummary;

import java.util.List;

/**
 * The deployments of a Virt server with its allowed number of running Virts and its licence expiry
 * information. A null summary list means the server could not be reached.
 */
public class DeploymentListResponse {
    private final int allowedNumberOfRunningVirts;
    /**
     * Null means the server was unreachable (see SvpServerProxy.getDeployments); check before
     * iterating.
     */
    private final List<DeploymentSummary> deploymentSummaryList;
    private final String expiryInformation;

    public DeploymentListResponse(int allowedNumberOfRunningVirts, List<DeploymentSummary> deploymentSummaryList,
            String expiryInformation) {
        this.allowedNumberOfRunningVirts = allowedNumberOfRunningVirts;
        this.deploymentSummaryList = deploymentSummaryList;
        this.expiryInformation = expiryInformation;
    }

    /**
     * Returns the stored list itself, not a copy, and it may be null.
     */
    public List<DeploymentSummary> getDeploymentSummaryList() {
        return deploymentSummaryList;
    }
}
