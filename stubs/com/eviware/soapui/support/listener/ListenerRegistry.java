// Stand-in for the engine's listener registry: written from this project's callers; not the engine itself.
package com.eviware.soapui.support.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners by the type they are registered under.
 */
public class ListenerRegistry {

    private final Map<Class<?>, List<Object>> listeners = new ConcurrentHashMap<>();

    public <T> void addListener(Class<T> listenerType, T listener) {
        listeners.computeIfAbsent(listenerType, type -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * A new, mutable list each call (callers add to it), in registration order.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> listenerType) {
        List<Object> registered = listeners.get(listenerType);
        return registered == null ? new ArrayList<>() : new ArrayList<>((List<T>) registered);
    }
}
