package com.welvitro.servicev.core.license;

/**
 * The licence limit on running Virts, consulted before every start.
 */
public interface VirtEngineLicense {
    /**
     * Asked before each start. False means that Virt is not started.
     */
    boolean shouldAllowStartVirt();

    int getRunnersCount();
}
