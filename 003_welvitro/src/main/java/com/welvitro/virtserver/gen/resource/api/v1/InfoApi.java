package com.welvitro.virtserver.gen.resource.api.v1;

import com.welvitro.virtserver.gen.resource.api.v1.factories.InfoApiServiceFactory;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * JAX-RS base of the v1.1 info endpoint: the activity log of all virts.
 */
@Path("/info")
@Api(description = "the info API")
public class InfoApi {

    /**
     * Taken from the factory once per resource instance, so every request this instance serves
     * goes to the same service.
     */
    private final InfoApiService delegate = InfoApiServiceFactory.getInfoApi();

    @GET
    @Path("/activity-log")
    public Response getActivityLog(@Context SecurityContext securityContext, @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.getActivityLog(securityContext);
    }
}
