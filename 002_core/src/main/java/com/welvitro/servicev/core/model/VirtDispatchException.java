package com.welvitro.servicev.core.model;

/**
 * A Virt failed to answer a request.
 */
public class VirtDispatchException extends Exception {
    /**
     * Only wraps a cause; its message is the cause's toString, or null.
     */
    public VirtDispatchException(Throwable cause) {
        super(cause);
    }
}
