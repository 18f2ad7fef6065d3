// Stand-in for the engine's virt data sources: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data sources of one virt by name, in the order they were added.
 */
public class VirtDataSources {

    private final Map<String, VirtDataSource> dataSources = new LinkedHashMap<>();

    public synchronized void addVirtDataSource(VirtDataSource dataSource) {
        dataSources.put(dataSource.getName(), dataSource);
    }

    public synchronized List<String> getVirtDataSourceNames() {
        return new ArrayList<>(dataSources.keySet());
    }

    /**
     * Null when there is none by that name.
     */
    public synchronized VirtDataSource getVirtDataSource(String name) {
        return dataSources.get(name);
    }
}
