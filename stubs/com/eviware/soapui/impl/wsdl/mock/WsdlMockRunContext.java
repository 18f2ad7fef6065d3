// Stand-in for the engine's mock run context: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockRunContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The run context of one mock service: the service and a bag of properties.
 */
public class WsdlMockRunContext implements MockRunContext {

    private final GenericMockService mockService;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    /**
     * @param initialProperties copied into the context when not null
     */
    public WsdlMockRunContext(GenericMockService mockService, Map<String, Object> initialProperties) {
        this.mockService = mockService;
        if (initialProperties != null) {
            properties.putAll(initialProperties);
        }
    }

    public GenericMockService getMockService() {
        return mockService;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }
}
