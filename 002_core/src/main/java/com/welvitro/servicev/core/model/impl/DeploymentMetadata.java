/*
 * Holds an optional port number, which may be null, for example when the no-argument constructor
 * is used.
 */
package com.welvitro.servicev.core.model.impl;

import javax.annotation.Nullable;

/**
 * A place to capture meta-data about a deployment.
 */
public class DeploymentMetadata {
    Integer port;

    public DeploymentMetadata() {
        this(null);
    }

    @Nullable
    public DeploymentMetadata(Integer port) {
        this.port = port;
    }

    @Nullable
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port){
        this.port = port;
    }
}
