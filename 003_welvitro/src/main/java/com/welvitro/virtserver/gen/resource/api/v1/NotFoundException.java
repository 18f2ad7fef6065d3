/*
 * Checked exception the resource methods declare; it passes its code and message on to
 * ApiException.
 */
package com.welvitro.virtserver.gen.resource.api.v1;

public class NotFoundException extends ApiException {
    private int code;

    public NotFoundException(int code, String msg) {
        super(code, msg);

        this.code = code;
    }
}
