/*
 * Checked exception raised when an access token or Authorization header value fails validation.
 */
package com.welvitro.virtserver.security;

public class InvalidAccessTokenException extends Exception {
    public InvalidAccessTokenException() {
        super();
    }

    public InvalidAccessTokenException( String message ) {
        super( message );
    }
}
