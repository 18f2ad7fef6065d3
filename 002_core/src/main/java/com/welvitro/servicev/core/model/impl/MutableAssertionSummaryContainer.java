package com.welvitro.servicev.core.model.impl;

import com.eviware.soapui.ready.virt.VirtAssertionResult;
import com.welvitro.servicev.core.model.AssertionSummaryContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Assertion results collected while a Virt runs, by the name of the Virt they were applied in.
 */
public class MutableAssertionSummaryContainer implements AssertionSummaryContainer {
    private final Map<String, List<VirtAssertionResult>> virtAssertionsSummary = new ConcurrentHashMap<>();

    /**
     * Synchronized because the lists in the map are plain ArrayLists; a null or empty list adds
     * nothing and creates no entry.
     */
    public synchronized void addAssertionResults(String name, List<? extends VirtAssertionResult> results) {
        if (results != null && !results.isEmpty()) {
            virtAssertionsSummary.computeIfAbsent(name, key -> new ArrayList<>()).addAll(results);
        }
    }

    public synchronized void clearAssertionResults() {
        virtAssertionsSummary.clear();
    }

    @Override
    public Map<String, List<VirtAssertionResult>> getVirtAssertionsSummary() {
        // The live map, not a copy, so callers see later additions and clears.
        return virtAssertionsSummary;
    }
}
