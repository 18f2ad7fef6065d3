package com.welvitro.servicev.server.proxy.exception;

/**
 * A Virt server call that failed, with the HTTP status the server answered when one is known.
 */
public class SvpServerProxyException extends Exception {
    private final int statusCode;

    public SvpServerProxyException(String message) {
        // Uses -1 as the status, meaning no HTTP status is known.
        this(message, -1);
    }

    public SvpServerProxyException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
