package com.welvitro.servicev.server.proxy.exception;

/**
 * The Virt server refused the credentials (401 or 403).
 */
public class SvpServerUnauthorizedProxyException extends SvpServerProxyException {
    public SvpServerUnauthorizedProxyException(String message) {
        // Stored with status -1; the subclass type itself marks the refusal.
        super(message);
    }
}
