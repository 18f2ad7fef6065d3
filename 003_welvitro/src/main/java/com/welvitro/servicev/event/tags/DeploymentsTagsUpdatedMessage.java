package com.welvitro.servicev.event.tags;

import com.welvitro.ready.core.event.ReadyApiMessage;

/**
 * Posted when a tag was assigned to or taken from a deployment, carrying the websocket payload.
 */
public class DeploymentsTagsUpdatedMessage implements ReadyApiMessage {

    private final String tagsForDeploymentAsJson;

    /**
     * The JSON text is stored as given; it is neither parsed nor checked here.
     */
    public DeploymentsTagsUpdatedMessage(String tagsForDeploymentAsJson) {
        this.tagsForDeploymentAsJson = tagsForDeploymentAsJson;
    }

    public String getTagsForDeploymentAsJson() {
        return tagsForDeploymentAsJson;
    }
}
