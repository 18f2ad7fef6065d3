package com.welvitro.virtserver.gen.resource.api.v1;

/**
 * code starts at 0 and is set from the constructor argument.
 */
public class ApiException extends Exception {
    private int code = 0;

    public ApiException(int code, String msg) {
        super(msg);

        this.code = code;
    }
}
