/*
 * Maps the /tags HTTP endpoints onto a TagsApiService. For each request, the JAX-RS runtime calls
 * a method here, which pulls the path, query or JSON body values and passes them, with the
 * caller's SecurityContext, to the delegate; the delegate's Response is returned unchanged.
 * TagsApiServiceFactory holds one static TagsApiServiceImpl, so every TagsApi instance forwards to
 * that same object. Each method accepts the injected HttpServletRequest but does not forward it.
 */
package com.welvitro.virtserver.gen.resource.api.v1;

import com.welvitro.virtserver.gen.resource.api.v1.factories.TagsApiServiceFactory;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/tags")
@Api(description = "the tags API")
public class TagsApi {

    /**
     * Fetched when the resource instance is built; the factory returns its single static service,
     * so no new service is created here.
     */
    private final TagsApiService delegate = TagsApiServiceFactory.getTagsApi();

    /**
     * The registered JSON provider reads the request body into a Tag. The Swagger annotations only
     * document the operation and its basicAuth scheme; they do not check credentials here.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @io.swagger.annotations.ApiOperation(value = "", notes = "Creates a Tag", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 201, message = "Successful operation", response = void.class)
    })
    public Response createTag(
            @ApiParam(value = "Name of the new tag", required = true) Tag body
            , @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.createTag(body, securityContext);
    }

    /**
     * tagName comes from the path segment after /tags, so DELETE /tags/fast gives "fast". The
     * default template matches one segment only, so a name containing a slash does not reach this
     * method.
     */
    @DELETE
    @Path("/{tagName}")

    @io.swagger.annotations.ApiOperation(value = "", notes = "Deletes a tag from a VirtServer", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class)
    })
    public Response deleteTag(
            @ApiParam(value = "", required = true) @PathParam("tagName") String tagName
            , @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.deleteTag(tagName, securityContext);
    }

    /**
     * Handles GET on /tags itself. showUsage is null when the query string omits it and true for
     * ?showUsage=true, and the delegate receives whichever of null, true or false applies.
     */
    @GET
    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets all existing tags from VirtServer", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class)
    })
    public Response getServerTags(
            @ApiParam(value = "To include tag usage count in the response") @QueryParam("showUsage") Boolean showUsage
            , @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.getServerTags(showUsage, securityContext);
    }

    /**
     * The path selects the tag and the JSON body carries the new values, so the delegate receives
     * them as separate arguments.
     */
    @PUT
    @Path("/{tagName}")
    @Consumes({MediaType.APPLICATION_JSON})
    @io.swagger.annotations.ApiOperation(value = "", notes = "Updates a tag", response = void.class, authorizations = {
            @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags = {})
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class)
    })
    public Response updateTag(
            @ApiParam(value = "", required = true) @PathParam("tagName") String tagName
            , @ApiParam(value = "Request body.", required = true) Tag body
            , @Context SecurityContext securityContext
            , @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.updateTag(tagName, body, securityContext);
    }
}
