package com.welvitro.virtserver.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves an access token to an authenticated user ID, throwing when the token does not identify
 * a valid user.
 */
public interface SvpSecurity
{
    /**
     * Validates an access token in string form.
     * 
     * @param token Access token in string form. The token includes token type and the token itself.
     * @return An authenticated user ID.
     * @throws InvalidAccessTokenException
     */
    String validateToken(String token) throws InvalidAccessTokenException;

    /**
     * Validates an access token in HttpServletRequest form.
     * 
     * @param request An HTTP request as provided by Servlet API.
     * @return An authenticated user ID.
     * @throws InvalidAccessTokenException
     */
    String validateToken(HttpServletRequest request) throws InvalidAccessTokenException;
}
