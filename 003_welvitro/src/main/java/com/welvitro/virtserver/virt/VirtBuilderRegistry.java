/*
 * Maps content types to the injected virt builders and finds the builder for a request content
 * type, ignoring any parameters it carries.
 */
package com.welvitro.virtserver.virt;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VirtBuilderRegistry {

    private final Map<String, VirtBuilder> builders = new HashMap<>();

    @Inject
    public VirtBuilderRegistry(Set<VirtBuilder> builders) {
        for (VirtBuilder builder : builders) {
            addVirtBuilder(builder);
        }
    }

    public void addVirtBuilder(VirtBuilder builder) {
        for (String contentType : builder.getContentTypes()) {
            // A builder added later replaces an earlier one for the same content type.
            this.builders.put(contentType, builder);
        }
    }

    public VirtBuilder getVirtBuilder(String contentType) {
        // "application/json; charset=utf-8" becomes "application/json"; a type no builder
        // registered yields null.
        contentType = contentType.split(";")[0].trim();
        return builders.get(contentType);
    }

    public String[] getContentTypes() {
        return builders.keySet().toArray(new String[builders.size()]);
    }
}
