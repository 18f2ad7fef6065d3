/*
 * Exposes GET /socket/token as a JAX-RS resource that passes the caller's SecurityContext to a
 * SocketApiService and returns whatever Response that service builds. The Swagger annotations
 * document basic authentication and the 200 and 403 outcomes, but this class performs no checks
 * itself.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.SocketApiServiceFactory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/socket")


@Api(description = "the socket API")

public class SocketApi  {
  /**
   * Taken from a factory that holds one static service, so every resource instance delegates to
   * the same object.
   */
  private final SocketApiService socketApiService = SocketApiServiceFactory.getSocketApi();

  @GET
  @Path("/token")
  
  @ApiOperation(value = "", notes = "Get a JWT token for websocket authentication, without it handshake is not accepted", response = void.class, authorizations = {
      @Authorization(value = "basicAuth")
   }, tags={  })
  @ApiResponses(value = { 
      @ApiResponse(code = 200, message = "Successful operation", response = void.class),
      @ApiResponse(code = 403, message = "Basic Authentication failed", response = void.class) })
  public Response getSocketJWT(@Context SecurityContext securityContext,
		@Context HttpServletRequest request)
  throws NotFoundException {
    return socketApiService.getSocketJWT(securityContext);
  }
}
