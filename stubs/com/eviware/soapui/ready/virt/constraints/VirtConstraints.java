// Stand-in for the engine's virt constraints: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt.constraints;

import com.eviware.soapui.ready.virt.constraints.error.VirtError;

/**
 * Delays (milliseconds) and the simulated error of a virt, as set in its project.
 */
public class VirtConstraints {

    private int latency;
    private int minApplicationDelay;
    private VirtError virtError = new VirtError();

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public int getMinApplicationDelay() {
        return minApplicationDelay;
    }

    public void setMinApplicationDelay(int minApplicationDelay) {
        this.minApplicationDelay = minApplicationDelay;
    }

    /**
     * Never null: a fresh one simulates no error.
     */
    public VirtError getVirtError() {
        return virtError;
    }

    public void setVirtError(VirtError virtError) {
        this.virtError = virtError;
    }
}
