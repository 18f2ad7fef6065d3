package com.welvitro.servicev.core.model;

/**
 * A Virt could not start because its port is taken.
 */
public class SvpPortException extends SvpException {
    /**
     * Extends SvpException, so handlers of that catch this too.
     */
    public SvpPortException(String message) {
        super(message);
    }
}
