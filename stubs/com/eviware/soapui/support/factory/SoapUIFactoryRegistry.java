// Stand-in for the engine's factory registry: written from this project's callers; not the engine itself.
package com.eviware.soapui.support.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Factories by the type they are registered under; a type nothing was registered for has none.
 */
public class SoapUIFactoryRegistry {

    private final Map<Class<?>, List<Object>> factories = new ConcurrentHashMap<>();

    public <T> void addFactory(Class<T> factoryType, T factory) {
        factories.computeIfAbsent(factoryType, type -> new CopyOnWriteArrayList<>()).add(factory);
    }

    /**
     * A new list of the factories registered under the type, in registration order.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getFactories(Class<T> factoryType) {
        List<Object> registered = factories.get(factoryType);
        return registered == null ? new ArrayList<>() : new ArrayList<>((List<T>) registered);
    }
}
