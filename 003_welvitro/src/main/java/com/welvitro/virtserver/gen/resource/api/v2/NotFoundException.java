/*
 * Exception holding a numeric code and message, both also passed to ApiException.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

public class NotFoundException extends ApiException {
    private int code;
    public NotFoundException (int code, String msg) {
        super(code, msg);
        this.code = code;
    }
}
