/*
 * Checks an access token against the configured virtual server password and returns the fixed user
 * name "defaultUser" when it matches. The request variant takes the raw Authorization header and
 * hands it to the string check.
 */
package com.welvitro.virtserver.security.impl;

import com.google.inject.Inject;
import com.welvitro.virtserver.VirtServerConfiguration;
import com.welvitro.virtserver.security.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;

import javax.servlet.http.HttpServletRequest;

/**
 * Dummy token validation implementation.
 *
 */
public class EndsWith4EverSvpSecurity implements SvpSecurity {

    private final String password;

    @Inject
    public EndsWith4EverSvpSecurity(VirtServerConfiguration configuration) {
        // The password is read once, at construction.
        this.password = configuration.getVirtServer().getPassword();
    }

    @Override
    public String validateToken(String accessToken) throws InvalidAccessTokenException {
        // A token passes only if it is non-null, ends in "4ever" and equals the password. With
        // password "abc4ever", the token "abc4ever" passes. With password "secret", every token
        // fails.
        if ((accessToken == null) || !accessToken.endsWith("4ever") || !accessToken.equals(password)) {
            throw new InvalidAccessTokenException();
        }
        return "defaultUser";
    }

    @Override
    public String validateToken(HttpServletRequest request) throws InvalidAccessTokenException {
        // The header value is passed unchanged, so any scheme prefix must be part of the password.
        // A missing header yields null, which is rejected.
        return validateToken(request.getHeader("Authorization"));
    }
}
