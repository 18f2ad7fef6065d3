package com.welvitro.servicev.core.model;

import java.util.Objects;

/**
 * A tag assigned to deployments; two tags are equal when their names are.
 */
public class DeploymentTag {

    private final String name;

    public DeploymentTag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Only the name counts; two tags with null names are equal, and so are subclass instances.
        return o instanceof DeploymentTag && Objects.equals(name, ((DeploymentTag) o).name);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a null name hashes to 0.
        return Objects.hashCode(name);
    }
}
