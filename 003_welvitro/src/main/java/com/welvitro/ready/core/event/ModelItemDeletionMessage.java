package com.welvitro.ready.core.event;

import com.eviware.soapui.model.mock.GenericMockService;

/**
 * Posted when a mock service is released and dropped.
 */
public class ModelItemDeletionMessage {

    private final GenericMockService modelItem;

    /**
     * Carries only the released mock service.
     */
    public ModelItemDeletionMessage(GenericMockService modelItem) {
        this.modelItem = modelItem;
    }
}
