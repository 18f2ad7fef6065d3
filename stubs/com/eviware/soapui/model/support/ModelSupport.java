// Stand-in for the engine's model helpers: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.support;

import com.eviware.soapui.model.ModelItem;

import java.util.Collection;
import java.util.UUID;

public final class ModelSupport {

    private ModelSupport() {
    }

    /**
     * The item whose id is the given UUID, or null.
     */
    public static <T extends ModelItem> T findModelItemById(Collection<T> items, UUID id) {
        String wanted = id.toString();
        for (T item : items) {
            if (item.getId() != null && item.getId().equalsIgnoreCase(wanted)) {
                return item;
            }
        }
        return null;
    }
}
