package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error body of a virt server response: {"message": ...} or {"error": ...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtServerError {
    /**
     * Either key is read into message; on output it is always written as "message".
     */
    @JsonProperty("message")
    @JsonAlias("error")
    private String message;

    /**
     * Null when the body has neither key.
     */
    public String getMessage() {
        return message;
    }
}
