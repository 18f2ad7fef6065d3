package com.welvitro.ready.core.exception;

/**
 * Checked, so callers must catch or declare it. Carries a message only, no cause.
 */
public class ReadyApiException extends Exception {

    public ReadyApiException(String message) {
        super(message);
    }
}
