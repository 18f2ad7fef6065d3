package com.welvitro.servicev.core.engine;

import com.welvitro.servicev.core.model.Virt;

/**
 * Handle of one running Virt; it is also the context the Virt dispatches its requests in.
 */
public interface VirtRunner extends VirtContext {
    Virt getVirt();

    /**
     * @return the time in milliseconds when this runner last started.
     */
    long getLastStartedTime();

    /**
     * True from this runner's start until the following stop.
     */
    boolean isRunning();
}
