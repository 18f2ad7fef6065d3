package com.welvitro.servicev.event.tags;

import com.welvitro.ready.core.event.ReadyApiMessage;

import java.util.List;

/**
 * Posted when a tag was renamed, naming the deployments that carry it.
 */
public class TagUpdatedMessage implements ReadyApiMessage {

    private final List<String> affectedDeploymentIds;

    /**
     * The list is stored, not copied, so later changes by the caller show through the getter.
     */
    public TagUpdatedMessage(List<String> affectedDeploymentIds) {
        this.affectedDeploymentIds = affectedDeploymentIds;
    }

    public List<String> getAffectedDeploymentIds() {
        return affectedDeploymentIds;
    }
}
