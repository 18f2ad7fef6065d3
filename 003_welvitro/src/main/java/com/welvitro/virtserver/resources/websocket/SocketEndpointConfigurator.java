/*
 * Authenticates websocket handshakes with a JWT passed as the token query parameter, and has Guice
 * build the endpoint instances. The upgrade is accepted only when exactly one token is present, it
 * verifies against HANDSHAKE_KEY, and its subject and issuer equal SUBJECT and ISSUER.
 */
package com.welvitro.virtserver.resources.websocket;

import com.welvitro.virtserver.VirtServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.impl.crypto.MacProvider;

import java.security.Key;
import java.util.List;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class SocketEndpointConfigurator extends ServerEndpointConfig.Configurator {

    /**
     * The key is generated randomly when the class loads, so only tokens signed with this key in
     * the same running process can pass isValidToken.
     */
    public static final Key HANDSHAKE_KEY = MacProvider.generateKey();
    public static final String ISSUER = "SMARTBEAR";
    public static final String SUBJECT = "SOCKETJWT";

    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        List<String> token = request.getParameterMap().get("token");
        if (token != null && token.size() == 1 && isValidToken(token.get(0))){
            // valid token: the handshake response is left unchanged
        } else {
            // clearing the accept header makes the handshake fail
            response.getHeaders().put("Sec-WebSocket-Accept", null);
        }
    }

    private boolean isValidToken(String token) {
        Jws<Claims> claimsJws;
        try {
            claimsJws = Jwts.parser().setSigningKey(HANDSHAKE_KEY).parseClaimsJws(token);
        } catch (JwtException | IllegalArgumentException e) {
            // expired, malformed or wrongly signed
            return false;
        }
        Claims body = claimsJws.getBody();
        // The parser above checks the signature and expiry; this line additionally requires both
        // claims to match the constants exactly.
        return body.getSubject().equals(SUBJECT) && body.getIssuer().equals(ISSUER);
    }

    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        // Resolving through the injector gives endpoints their @Inject constructor dependencies
        // instead of a no-arg instance.
        return VirtServer.getInjector().getInstance(endpointClass);
    }
}
