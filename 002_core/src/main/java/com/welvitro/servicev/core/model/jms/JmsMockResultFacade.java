package com.welvitro.servicev.core.model.jms;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.servicev.core.model.impl.SerializableMockResultFacade;
import com.welvitro.servicev.core.model.impl.jms.JmsMockResult;

/**
 * The serializable form of a JMS mock result; its JSON carries the type name "JMS".
 */
public class JmsMockResultFacade extends SerializableMockResultFacade {

    /**
     * Jackson builds the facade from JSON through this constructor, passing the type property.
     */
    @JsonCreator
    public JmsMockResultFacade(@JsonProperty("type") String resultType) {
        super(resultType);
    }

    /**
     * Used when writing: the facade is built from a live result.
     */
    public JmsMockResultFacade(JmsMockResult mockResult) {
        super(mockResult);
    }
}
