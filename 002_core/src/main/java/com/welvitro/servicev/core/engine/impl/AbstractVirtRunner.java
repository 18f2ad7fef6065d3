package com.welvitro.servicev.core.engine.impl;

import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.impl.MutableAssertionSummaryContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs one Virt: keeps its running state, its transaction log and its assertion summary. onStart
 * hands the runner to the Virt and onStop stops the Virt.
 */
public abstract class AbstractVirtRunner<V extends Virt, T> implements VirtRunner {
    protected final V virt;
    /**
     * Not final, and null until assigned. getTransactionLog returns it as it is.
     */
    protected VirtTransactionLog<T> transactionLog;
    protected final MutableAssertionSummaryContainer virtAssertionsSummary = new MutableAssertionSummaryContainer();
    private final ReadyApiEventBus eventBus;
    /**
     * A ConcurrentHashMap, so a null name or value makes setProperty throw NullPointerException.
     */
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private volatile boolean running;
    private volatile long lastStartedTime;

    protected AbstractVirtRunner(V virt, ReadyApiEventBus eventBus) {
        this.virt = virt;
        this.eventBus = eventBus;
    }

    public ReadyApiEventBus getEventBus() {
        return eventBus;
    }

    @Override
    public V getVirt() {
        return virt;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public long getLastStartedTime() {
        return lastStartedTime;
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public VirtTransactionLog<T> getTransactionLog() {
        return transactionLog;
    }

    /**
     * Messages on the bus carry the runner they belong to; runners are compared by identity.
     */
    protected boolean isMessageForMe(VirtRunner runner) {
        return runner == this;
    }

    public void onStart() {
        // The start time and flag are set before the Virt is told, so during its onStart the
        // runner already reports itself as running.
        lastStartedTime = System.currentTimeMillis();
        running = true;
        virt.onStart(this);
    }

    public void onStop() {
        // Marked stopped before the Virt stops, so isRunning is already false while the Virt winds
        // down.
        running = false;
        virt.onStop();
    }
}
