package com.welvitro.servicev.core.engine.impl;

import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.Virt;

/**
 * An engine that runs nothing, for deployments that are only read: starting gives no runner.
 */
public class NoopSvpEngine implements SvpEngine {

    @Override
    public void subscribe(Object listener) {
    }

    @Override
    public void unsubscribe(Object listener) {
    }

    @Override
    public VirtRunner start(Virt virt) {
        // Callers must handle null: no Virt ever runs on this engine.
        return null;
    }

    @Override
    public void stop(VirtRunner runner) {
    }

    @Override
    public VirtRunner getVirtRunner(Virt virt) {
        // Always null, because no runner is ever started here.
        return null;
    }
}
