// Stand-in for the engine's data source status: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt.datasource.impl;

/**
 * Name, type and loop count of a data source, as reported for a deployment (a JSON bean).
 */
public class DataSourceStatus {

    private String name;
    private String type;
    private int loopCount;

    public DataSourceStatus() {
    }

    public DataSourceStatus(String name, String type, int loopCount) {
        this.name = name;
        this.type = type;
        this.loopCount = loopCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }
}
