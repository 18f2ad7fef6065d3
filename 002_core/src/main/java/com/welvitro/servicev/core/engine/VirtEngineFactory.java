package com.welvitro.servicev.core.engine;

/**
 * Registered in the factory registry to contribute a protocol engine to the SVP engine.
 */
public interface VirtEngineFactory {
    /**
     * Called to build the protocol engine this factory contributes.
     */
    VirtEngine buildProtocolEngine();
}
