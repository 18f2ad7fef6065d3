package com.welvitro.servicev.core.model;

import com.eviware.soapui.ready.virt.VirtAssertionResult;

import java.util.List;
import java.util.Map;

/**
 * Read-only view of the assertion results of a Virt, by the name they were applied under.
 */
public interface AssertionSummaryContainer {
    /**
     * Maps each name to the results of the assertions applied under it.
     */
    Map<String, List<VirtAssertionResult>> getVirtAssertionsSummary();
}
