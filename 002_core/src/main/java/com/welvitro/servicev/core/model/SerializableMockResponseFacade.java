package com.welvitro.servicev.core.model;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.mock.GenericMockResponse;
import com.eviware.soapui.model.mock.MockResponse;

/**
 * A serializable (with jackson) subset of a MockResponse: only its name is kept.
 */
public class SerializableMockResponseFacade implements MockResponse {

    /**
     * Not final, so Jackson can set it after the no-argument constructor.
     */
    private String name;

    /**
     * No-argument constructor for Jackson.
     */
    protected SerializableMockResponseFacade() {
    }

    /**
     * A null response, or one without a name, leaves the name null.
     */
    public SerializableMockResponseFacade(GenericMockResponse mockResponse) {
        // Only responses that are also model items give a name; instanceof is false for null, so
        // null needs no separate check.
        if (mockResponse instanceof ModelItem) {
            name = ((ModelItem) mockResponse).getName();
        }
    }

    public String getName() {
        return name;
    }
}
