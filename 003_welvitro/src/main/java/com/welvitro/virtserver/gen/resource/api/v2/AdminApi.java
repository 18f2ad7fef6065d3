/*
 * Exposes POST /admin/shutdown and forwards it, with the caller's SecurityContext, to the
 * AdminApiService obtained from AdminApiServiceFactory when the resource is built. The service's
 * Response is returned unchanged.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.AdminApiServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/admin")
@io.swagger.annotations.Api(description = "the admin API")
public class AdminApi {

    private final AdminApiService delegate = AdminApiServiceFactory.getAdminApi();

    /**
     * Takes no body or parameters. The basicAuth entry only documents the scheme, and of the
     * injected values only the SecurityContext reaches the delegate.
     */
    @POST
    @Path("/shutdown")

    @io.swagger.annotations.ApiOperation(value = "", notes = "Shuts down the server", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Succesful operation", response = void.class)
    })
    public Response serverShutdown(
            @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.serverShutdown(securityContext);
    }
}
