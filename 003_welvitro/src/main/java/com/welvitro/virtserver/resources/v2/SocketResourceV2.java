/*
 * Gives a caller who holds a valid access token a short-lived JWT for opening a websocket. The
 * key, issuer and subject come from SocketEndpointConfigurator's constants, so the token and the
 * configurator use the same values. A rejected access token is recorded as a SOCKET FAILURE audit
 * message on the event bus before the error response is returned.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.virtserver.gen.resource.api.v2.SocketApi;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.websocket.SocketEndpointConfigurator;
import com.welvitro.virtserver.security.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.2/socket")
public class SocketResourceV2 extends SocketApi
{
	/**
	 * A token opens a websocket shortly after it is handed out; it is not accepted after this.
	 */
	private static final Duration TOKEN_LIFETIME = Duration.ofMinutes( 1 );

	private final SvpSecurity security;
	private final ReadyApiEventBus eventBus;

	@Inject
	public SocketResourceV2( SvpSecurity security, ReadyApiEventBus eventBus )
	{
		this.security = security;
		this.eventBus = eventBus;
	}

	@Override
	public Response getSocketJWT( SecurityContext securityContext, HttpServletRequest request )
	{
		try
		{
			this.security.validateToken( request );
			// If the configurator's key, issuer or subject changes, tokens issued here change with
			// it, because no value is copied.
			final String jwt = createJwt( SocketEndpointConfigurator.HANDSHAKE_KEY, SocketEndpointConfigurator.ISSUER, SocketEndpointConfigurator.SUBJECT );
			return SvpServerResponse.jsonOK( JsonOutput.output( jwt ) );
		}
		catch( InvalidAccessTokenException e )
		{
			// Audits the refusal with the basic-auth username and the token error message, then
			// answers through respond(e).
			this.eventBus.postAsync( new AuditMessage( "", Instant.now(), request.getRemoteHost(), DeploymentResourceV2
					.getBasicAuthUsername( request ), -1L, e.getMessage(), AuditLog.ActivityType.SOCKET, AuditLog.ActivityResult.FAILURE ) );
			return SvpServerResponse.respond( e );
		}
	}

	/**
	 * Builds a compact JWT with subject, issuer and an expiry TOKEN_LIFETIME from now, signed with
	 * HS512; the handshake refuses it once it has expired.
	 */
	private String createJwt( Key secretKey, String issuer, String subject )
	{
		// The expiry is TOKEN_LIFETIME past the moment of building: a token built at 10:00:00
		// carries an expiry of 10:01:00.
		return Jwts.builder().setSubject( subject ).setIssuer( issuer ).setExpiration( Date.from( Instant.now().plus( TOKEN_LIFETIME ) ) )
				.signWith( SignatureAlgorithm.HS512, secretKey ).compact();
	}
}
