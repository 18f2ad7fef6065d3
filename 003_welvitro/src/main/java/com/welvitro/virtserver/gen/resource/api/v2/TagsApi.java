/*
 * Maps the /tags collection onto JAX-RS: POST creates a tag, GET lists them, and PUT and DELETE on
 * /tags/{tagName} update or remove one. Every method hands its bound arguments and the
 * SecurityContext unchanged to one shared TagsApiService and returns its Response, so status codes
 * and validation live there. JSON bodies are deserialized into Tag before the call.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.TagsApiServiceFactory;
import com.welvitro.virtserver.gen.resource.model.v2.Tag;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/tags")


@Api(description = "the tags API")

public class TagsApi  {
  /**
   * Resolved from the factory's single static service, so all instances share it.
   */
  private final TagsApiService tagsApiService = TagsApiServiceFactory.getTagsApi();

  @POST
  
  @Consumes({ "application/json" })
  @ApiOperation(value = "", notes = "Creates a Tag", response = void.class, authorizations = {
      @Authorization(value = "basicAuth")
   }, tags={  })
  @ApiResponses(value = { 
      @ApiResponse(code = 201, message = "Successful operation", response = void.class) })
  public Response createTag(@ApiParam(value = "Name of the new tag" ,required=true) Tag tag
 ,@Context SecurityContext securityContext,
		@Context HttpServletRequest request)
  throws NotFoundException {
    return tagsApiService.createTag(tag,securityContext);
  }
  @DELETE
  @Path("/{tagName}")
  
  @ApiOperation(value = "", notes = "Deletes a tag from a VirtServer", response = void.class, authorizations = {
      @Authorization(value = "basicAuth")
   }, tags={  })
  @ApiResponses(value = { 
      @ApiResponse(code = 200, message = "Successful operation", response = void.class) })
  public Response deleteTag(@ApiParam(value = "",required=true ) @PathParam("tagName") String tagName,
 @Context SecurityContext securityContext,
		@Context HttpServletRequest request)
  throws NotFoundException {
    return tagsApiService.deleteTag(tagName,securityContext);
  }
  @GET
  
  @ApiOperation(value = "", notes = "Gets all existing tags from VirtServer", response = void.class, authorizations = {
      @Authorization(value = "basicAuth")
   }, tags={  })
  @ApiResponses(value = { 
      @ApiResponse(code = 200, message = "Successful operation", response = void.class) })
  public Response getServerTags(@ApiParam(value = "To include tag usage count in the response" )  @QueryParam("showUsage") Boolean showUsage,
 @Context SecurityContext securityContext,
		@Context HttpServletRequest request)
  throws NotFoundException {
    return tagsApiService.getServerTags(showUsage,securityContext);
  }
  @PUT
  @Path("/{tagName}")
  
  @Consumes({ "application/json" })
  @ApiOperation(value = "", notes = "Updates a tag", response = void.class, authorizations = {
      @Authorization(value = "basicAuth")
   }, tags={  })
  @ApiResponses(value = { 
      @ApiResponse(code = 200, message = "Successful operation", response = void.class) })
  public Response updateTag(@ApiParam(value = "",required=true ) @PathParam("tagName") String tagName,
@ApiParam(value = "Request body." ,required=true) Tag tag
 ,@Context SecurityContext securityContext,
		@Context HttpServletRequest request)
  throws NotFoundException {
    return tagsApiService.updateTag(tagName,tag,securityContext);
  }
}
