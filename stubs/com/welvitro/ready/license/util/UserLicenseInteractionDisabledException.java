// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.util;

/**
 * Thrown when a licence is needed and none can be had without asking a user.
 */
public class UserLicenseInteractionDisabledException extends RuntimeException {

    public UserLicenseInteractionDisabledException(String message) {
        super(message);
    }
}
