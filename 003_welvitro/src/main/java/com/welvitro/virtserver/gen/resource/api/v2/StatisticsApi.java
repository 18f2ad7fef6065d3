/*
 * Exposes GET /statistics/{deploymentID} as a JAX-RS resource that binds the path ID and the
 * optional fromDate and toDate query values. It passes them with the SecurityContext to a shared
 * StatisticsApiService and adds no logic of its own. The annotations document basic authentication
 * and the 200, 403 and 404 outcomes, which the service must produce.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.StatisticsApiServiceFactory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/statistics")


@Api(description = "the statistics API")

public class StatisticsApi  {
  /**
   * Every resource instance gets the same object, because the factory returns one static service.
   */
  private final StatisticsApiService statisticsApiService = StatisticsApiServiceFactory.getStatisticsApi();

  @GET
  @Path("/{deploymentID}")
  
  @ApiOperation(value = "", notes = "Provides statistics for one deployment", response = void.class, authorizations = {
      @Authorization(value = "basicAuth")
   }, tags={  })
  @ApiResponses(value = { 
      @ApiResponse(code = 200, message = "Successful operation", response = void.class),
      @ApiResponse(code = 403, message = "Forbidden", response = void.class),
      @ApiResponse(code = 404, message = "Deployment not found", response = void.class) })
  public Response getDeploymentStatistics(@ApiParam(value = "",required=true ) @PathParam("deploymentID") Long deploymentId,
@ApiParam(value = "" )  @QueryParam("fromDate") Long fromDate,
@ApiParam(value = "" )  @QueryParam("toDate") Long toDate,
 @Context SecurityContext securityContext,
		@Context HttpServletRequest request)
  throws NotFoundException {
    return statisticsApiService.getDeploymentStatistics(deploymentId,fromDate,toDate,securityContext);
  }
}
