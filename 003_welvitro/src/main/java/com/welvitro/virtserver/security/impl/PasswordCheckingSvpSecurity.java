/*
 * Authenticates callers from an Authorization header value against VirtServerUsers. A value
 * starting with the Basic prefix is Base64-decoded into a user and a password. Any other value,
 * including null, is checked as the password of the fixed user defaultUser. The request overload
 * only reads the header and hands it to the string overload.
 */
package com.welvitro.virtserver.security.impl;

import com.google.inject.Inject;
import com.welvitro.virtserver.VirtServerUsers;
import com.welvitro.virtserver.security.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class PasswordCheckingSvpSecurity implements SvpSecurity {
    private static final String BASIC_PREFIX = "Basic ";

    @Inject
    public PasswordCheckingSvpSecurity() {
    }

    @Override
    public String validateToken(String token) throws InvalidAccessTokenException {
        String userId = null;
        // The prefix test ignores case, so "basic " also matches; values shorter than six
        // characters go to the defaultUser branch.
        if (token == null || token.length() < BASIC_PREFIX.length() || !token.substring(0, BASIC_PREFIX.length()).equalsIgnoreCase(BASIC_PREFIX)) {
            if (VirtServerUsers.checkPasswordForUser("defaultUser", token)) {
                userId = "defaultUser";
            }
        } else {
            String decodedString = new String(Base64.decodeBase64(token.substring(BASIC_PREFIX.length()).getBytes()));
            // Splits at the first colon only, so "user1:a:b" gives user "user1" and password
            // "a:b"; a decoded value with no colon fails.
            int colonIndex = decodedString.indexOf(":");
            if (colonIndex > -1) {
                String username = decodedString.substring(0, colonIndex);
                if (VirtServerUsers.checkPasswordForUser(
                        username, decodedString.substring(colonIndex + 1))) {
                    userId = username;
                }
            }
        }
        if (userId == null) {
            throw new InvalidAccessTokenException("Authentication Failure");
        }
        return userId;
    }

    @Override
    public String validateToken(HttpServletRequest request) throws InvalidAccessTokenException {
        return validateToken(request.getHeader("Authorization"));
    }
}
