/*
 * Jackson mix-in for RemoteVirtState output that hides the virt ID, writes the properties map as
 * top-level fields, and inlines the assertion summary's fields into the same object.
 */
package com.welvitro.virtserver.resources.json.mixin;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.welvitro.servicev.core.model.impl.MutableAssertionSummaryContainer;

import java.util.Map;

public abstract class RemoteVirtStateMixIn  {
    @JsonIgnore
    public abstract String getVirtID();

    @JsonAnyGetter
    public abstract Map<String, String> getVirtPropertiesMap();

    @JsonAnyGetter
    public abstract String getProperty(String prop);

    @JsonUnwrapped
    public abstract MutableAssertionSummaryContainer getVirtAssertionsSummary();
}
