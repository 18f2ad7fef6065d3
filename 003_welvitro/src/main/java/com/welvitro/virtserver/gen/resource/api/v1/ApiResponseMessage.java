package com.welvitro.virtserver.gen.resource.api.v1;

/**
 * Entity of the generated placeholder services: a code and a message.
 */
public class ApiResponseMessage {

    /**
     * Both fields are final, so a message cannot change after construction.
     */
    private final int code;
    private final String message;

    public ApiResponseMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
