package com.welvitro.servicev.core.engine;

/**
 * Context handed to a Virt when it dispatches a request; a bag of named properties.
 */
public interface VirtContext {
    /**
     * Stores a named value in the context the Virt dispatches in.
     */
    void setProperty(String name, Object value);
}
