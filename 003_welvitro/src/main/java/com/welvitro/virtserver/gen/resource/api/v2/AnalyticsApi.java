/*
 * Serves GET /analytics by passing the caller's SecurityContext to an AnalyticsApiService. The
 * service is fetched from AnalyticsApiServiceFactory when the resource instance is created, and
 * its Response is returned as is.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.AnalyticsApiServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/analytics")
@io.swagger.annotations.Api(description = "the analytics API")
public class AnalyticsApi {

    private final AnalyticsApiService delegate = AnalyticsApiServiceFactory.getAnalyticsApi();

    /**
     * Reads no query or body input. HttpServletRequest is injected but not forwarded, so the
     * security context is the only input the delegate sees.
     */
    @GET

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets information related to analytics", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class)
    })
    public Response getAnalyticsInfo(
            @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.getAnalyticsInfo(securityContext);
    }
}
