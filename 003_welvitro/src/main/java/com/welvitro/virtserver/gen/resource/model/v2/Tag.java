package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON body of a tag request: the tag's name.
 */
public class Tag {

    /**
     * Null when the posted JSON has no name field.
     */
    @JsonProperty("name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
