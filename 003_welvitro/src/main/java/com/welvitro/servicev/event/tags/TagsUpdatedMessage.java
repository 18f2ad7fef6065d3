package com.welvitro.servicev.event.tags;

import com.welvitro.ready.core.event.ReadyApiMessage;

/**
 * Posted when the server's tags changed, carrying the websocket payload listing them.
 */
public class TagsUpdatedMessage implements ReadyApiMessage {

    private final String tagsJson;

    /**
     * The JSON text is stored as given; it is neither parsed nor checked here.
     */
    public TagsUpdatedMessage(String tagsJson) {
        this.tagsJson = tagsJson;
    }

    public String getTagsJson() {
        return tagsJson;
    }
}
