/*
 * Serves the /har file-management endpoints: listing the stored harlog files, deleting one by
 * name, and deleting several or all at once. Each method forwards its inputs and the caller's
 * SecurityContext to a HarApiService from HarApiServiceFactory and returns that service's Response
 * unchanged. The Swagger annotations only document the expected 200, 202, 403, 404 and 500
 * outcomes. Any access check behind the 403 is done by the delegate, not here.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.HarApiServiceFactory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/har")
@Api(description = "the har API")
public class HarApi  {
   
  /**
   * Implementation fetched from the factory when this resource is constructed; every endpoint
   * below calls it.
   */
  private final HarApiService delegate = HarApiServiceFactory.getHarApi();

    /**
     * Takes no parameters besides the security context; the listing's shape comes from the
     * delegate.
     */
    @GET
    @Path("/files")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets information about all the harlog files existing right now", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Forbidden", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 500, message = "The files could not be read", response = void.class) })

    public Response getFilesInformation(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getFilesInformation(securityContext);
    }

    /**
     * The filename is one decoded path segment, so it cannot contain a slash, and it is passed to
     * the delegate as-is.
     */
    @DELETE
    @Path("/files/{filename}")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Removes the requested file", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successfully removed the file", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Forbidden", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "The file to be removed doesn't exist", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 500, message = "The file could not be removed", response = void.class) })

    public Response removeFile(@ApiParam(value = "A name of the file to remove",required=true) @PathParam("filename") String filename
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.removeFile(filename,securityContext);
    }

    /**
     * This DELETE shares the /files path with the listing GET, and a request without a filename
     * segment reaches this method rather than removeFile. The unannotated body is read as a JSON
     * array of filenames into a List. Per the documented notes, an empty body means removing all
     * files, and 202 carries the names that could not be removed; both behaviours are decided by
     * the delegate.
     */
    @DELETE
    @Path("/files")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Removes the files requested or all if empty body", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 202, message = "Successful operation, but all files could not be removed, response holds a list of all files that could not be removed", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Forbidden", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "The files to be removed do not exist", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 500, message = "The files could not be removed", response = void.class) })

    public Response removeFiles(@ApiParam(value = "An array of filenames to be deleted" ) List<String> body
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.removeFiles(body,securityContext);
    }
}
