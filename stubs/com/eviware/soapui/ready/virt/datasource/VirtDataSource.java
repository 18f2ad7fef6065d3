// Stand-in for the engine's virt data source: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt.datasource;

/**
 * A named data source of a virt and how many times it has been read through.
 */
public class VirtDataSource {

    private final String name;
    private final DataSource dataSource;
    private int loopCount;

    public VirtDataSource(String name, DataSource dataSource) {
        this.name = name;
        this.dataSource = dataSource;
    }

    public String getName() {
        return name;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * Where the data comes from, by kind (such as a file or a database).
     */
    public static class DataSource {

        private final String type;

        public DataSource(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
