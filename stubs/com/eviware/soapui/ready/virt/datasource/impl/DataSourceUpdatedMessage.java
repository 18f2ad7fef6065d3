// Stand-in for the engine's data source event: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt.datasource.impl;

import com.eviware.soapui.ready.virt.datasource.VirtDataSource;

/**
 * Posted on the event bus when a data source's status changes.
 */
public class DataSourceUpdatedMessage {

    private final VirtDataSource dataSource;
    private final DataSourceStatus dataSourceStatus;

    public DataSourceUpdatedMessage(VirtDataSource dataSource, DataSourceStatus dataSourceStatus) {
        this.dataSource = dataSource;
        this.dataSourceStatus = dataSourceStatus;
    }

    public VirtDataSource getDataSource() {
        return dataSource;
    }

    public DataSourceStatus getDataSourceStatus() {
        return dataSourceStatus;
    }
}
