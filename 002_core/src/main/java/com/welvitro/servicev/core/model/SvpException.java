package com.welvitro.servicev.core.model;

/**
 * Failure to start, stop or run a Virt.
 */
public class SvpException extends Exception {
    public SvpException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null for a null cause.
     */
    public SvpException(Throwable cause) {
        super(cause);
    }

    public SvpException(String message, Throwable cause) {
        super(message, cause);
    }
}
