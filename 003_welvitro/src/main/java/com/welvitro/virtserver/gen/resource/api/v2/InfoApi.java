/*
 * Serves the /info audit-log queries, either across all Virts or for one deployment. Both methods
 * take the same optional count, time-window and ordering query parameters and forward them with
 * the SecurityContext to an InfoApiService from InfoApiServiceFactory. They return its Response,
 * and defaults for absent values, such as the entry count, are applied by the delegate.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.InfoApiServiceFactory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/info")
@Api(description = "the info API")
public class InfoApi  {
   
  private final InfoApiService delegate = InfoApiServiceFactory.getInfoApi();

    /**
     * Every query parameter is a boxed type, so an omitted one arrives as null rather than 0 or
     * false. from and to are epoch milliseconds; for example, from=1000&to=5000 asks for the
     * window between one and five seconds after the epoch. A non-numeric value such as count=ten
     * fails conversion, and JAX-RS answers 404 without calling the delegate.
     */
    @GET
    @Path("/audit-log")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the activity log for all Virts, without parameters it gives you maxactivitycount number of log entries", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class) })

    public Response getAuditLog(@ApiParam(value = "Defines how many log entries should be fetched")@QueryParam("count") Integer count
,@ApiParam(value = "a big integer value describing a point of time in milliseconds from epoch where the from time filter is defined")@QueryParam("from") Long from
,@ApiParam(value = "a big integer value describing a point of time in milliseconds from epoch where the to time filter is defined")@QueryParam("to") Long to
,@ApiParam(value = "Select sorting order")@QueryParam("sortAscending") Boolean sortAscending
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getAuditLog(count,from,to,sortAscending,securityContext);
    }

    /**
     * Unlike the deployment endpoints, deploymentID here is converted to a Long, so JAX-RS answers
     * GET /info/audit-log/abc with 404 before this method runs.
     */
    @GET
    @Path("/audit-log/{deploymentID}")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the activity log for the provided deploymentID", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class) })

    public Response getAuditLogByDeploymentID(@ApiParam(value = "a big integer value with the deployment identification number of the logged virt", required = true) @PathParam("deploymentID") Long deploymentID
,@ApiParam(value = "Defines how many log entries should be fetched")@QueryParam("count") Integer count
,@ApiParam(value = "a big integer value describing a point of time in milliseconds from epoch where the from time filter is defined")@QueryParam("from") Long from
,@ApiParam(value = "a big integer value describing a point of time in milliseconds from epoch where the to time filter is defined")@QueryParam("to") Long to
,@ApiParam(value = "Select sorting order")@QueryParam("sortAscending") Boolean sortAscending
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getAuditLogByDeploymentID(deploymentID,count,from,to,sortAscending,securityContext);
    }
}
