package com.welvitro.servicev.core.model;

/**
 * A tag with the number of deployments it is assigned to.
 */
public class DeploymentTagUsage {

    private final DeploymentTag tag;
    private final int count;

    /**
     * Keeps the tag and count as given, checking neither.
     */
    public DeploymentTagUsage(DeploymentTag tag, int count) {
        this.tag = tag;
        this.count = count;
    }

    public DeploymentTag getTag() {
        return tag;
    }

    public int getCount() {
        return count;
    }
}
