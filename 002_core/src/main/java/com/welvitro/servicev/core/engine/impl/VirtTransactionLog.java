package com.welvitro.servicev.core.engine.impl;

import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.engine.VirtRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The transactions a runner has served, oldest first; each transaction is the list of messages it
 * consisted of. Nothing is recorded while the log is disabled.
 */
public class VirtTransactionLog<T> {
    private final VirtRunner runner;
    private final ReadyApiEventBus eventBus;
    private final List<List<T>> transactions = new ArrayList<>();
    /**
     * Enabled from construction. Disabling stops recording but keeps transactions already stored.
     */
    private volatile boolean enabled = true;

    public VirtTransactionLog(VirtRunner runner, ReadyApiEventBus eventBus) {
        this.runner = runner;
        this.eventBus = eventBus;
    }

    public synchronized void addTransaction(List<T> transaction) {
        if (enabled) {
            // The caller's list is stored as given, so later changes the caller makes to it show
            // in the log.
            transactions.add(transaction);
        }
    }

    public synchronized int getResultCount() {
        return transactions.size();
    }

    public synchronized List<T> getResultAt(int index) {
        // Index 0 is the oldest transaction. An index out of range throws
        // IndexOutOfBoundsException.
        return transactions.get(index);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void clearResults() {
        transactions.clear();
    }
}
