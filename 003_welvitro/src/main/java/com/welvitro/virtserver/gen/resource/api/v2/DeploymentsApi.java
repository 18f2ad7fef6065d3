/*
 * Exposes the deployment endpoints under /deployments. JAX-RS picks a method by HTTP verb and path
 * template and extracts the path, query and header values. The method hands them, with the
 * caller's SecurityContext, to a DeploymentsApiService and returns whatever Response that service
 * builds. No method here validates input, touches storage or chooses a status code; the delegate
 * does all of that and may throw NotFoundException. The Swagger annotations only describe each
 * operation and its expected status codes for the published API description, so editing them
 * changes documentation, not behaviour.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.api.v2.factories.DeploymentsApiServiceFactory;
import com.welvitro.virtserver.gen.resource.model.v2.Metadata;
import com.welvitro.virtserver.gen.resource.model.v2.Tag;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/deployments")
@Api(description = "the deployments API")
public class DeploymentsApi  {
   
  /**
   * Every endpoint below goes through this service, fetched from DeploymentsApiServiceFactory when
   * this resource object is constructed. Each call passes arguments in the order the abstract
   * service declares them, so reordering parameters here must match that signature.
   */
  private final DeploymentsApiService delegate = DeploymentsApiServiceFactory.getDeploymentsApi();

    /**
     * Tags live under /{deploymentID}/metadata/tags, and the GET on the same template lists them,
     * so only the verb separates assigning from listing. The JSON body is read into a Tag by the
     * registered JSON provider. Only application/json is accepted, so JAX-RS answers other content
     * types with 415 before this method runs.
     */
    @POST
    @Path("/{deploymentID}/metadata/tags")
    @Consumes({ "application/json" })

    @io.swagger.annotations.ApiOperation(value = "", notes = "Assign tag to a deployed Virt.", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 201, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class) })

    public Response assignTag(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
,@ApiParam(value = "Request body." ,required=true) Tag body
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // The deploymentID is the raw path segment string. Checking that it names a deployment,
        // and producing the 201 or 404, is left to the delegate.
        return delegate.assignTag(deploymentID,body,securityContext);
    }

    @POST
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Deploys a Virt to the ServiceV Server - the Virt ID must be specified as query parameter. The body of the request must contain a ReadyAPI project file which contains a Virt with the given ID. ", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 201, message = "Successful operation", response = void.class) })

    public Response createDeployment(InputStream stream,
@ApiParam(value = "The GUID of the Virt, in the provided project file, that should be deployed")@QueryParam("virtID") String virtID
,@ApiParam(value = "Password used to decrypt the project, if it is encrypted")@HeaderParam("projectPassword") String projectPassword
,@ApiParam(value = "")@HeaderParam("Content-Type") String contentType
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // The Content-Type header is forwarded as a plain string so the delegate can decide how to
        // read the stream. For example, POST /deployments?virtID=abc with no projectPassword
        // header reaches the delegate as (stream, "abc", null, contentType, securityContext).
        return delegate.createDeployment(stream,virtID,projectPassword,contentType,securityContext);
    }

    /**
     * DELETE on the bare /{deploymentID} template removes the deployment. The longer
     * /{deploymentID}/metadata/tags/{tagName} DELETE is matched separately, because a path
     * parameter covers exactly one segment by default.
     */
    @DELETE
    @Path("/{deploymentID}")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Removes the Virt associated with the given deploymentID", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class) })

    public Response deleteDeployment(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.deleteDeployment(deploymentID,securityContext);
    }

    /**
     * Shares its template with assignTag; this GET reads no body.
     */
    @GET
    @Path("/{deploymentID}/metadata/tags")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Returns tags for a deployed Virt.", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class) })

    public Response getAssignedTags(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getAssignedTags(deploymentID,securityContext);
    }

    /**
     * A request such as GET /deployments/42 lands here. GET /deployments/42/virt or
     * /deployments/42/transaction-log cannot match this template, since {deploymentID} cannot span
     * a slash, so they reach their own methods.
     */
    @GET
    @Path("/{deploymentID}")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets information about a deployed Virt", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class) })

    public Response getDeployment(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getDeployment(deploymentID,securityContext);
    }

    /**
     * Collection GET on /deployments itself. Both filters are optional, so virtID and
     * flatStructure reach the delegate as null when omitted. A flatStructure such as "yes" is
     * converted through Boolean's String conversion to false rather than rejected; only "true", in
     * any case, gives true.
     */
    @GET
    
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets all Virts currently deployed in the ServiceV Server", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class) })

    public Response getDeployments(@ApiParam(value = "an optional virt ID to filter by")@QueryParam("virtID") String virtID
,@ApiParam(value = "an optional boolean saying if the response should be in a flattened json structure")@QueryParam("flatStructure") Boolean flatStructure
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getDeployments(virtID,flatStructure,securityContext);
    }

    /**
     * Two path values are taken, the deployment and the timestamp. The timestamp is passed through
     * as an untouched string, so its format, parsing and lookup are entirely the delegate's
     * concern.
     */
    @GET
    @Path("/{deploymentID}/results/log/{timestamp}")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the Virt message exchange for an assertion at the given timestamp. The timestamps can be found in deploymentSummary.json responses, within the \"virtAssertionsSummary\" section. ", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment or log not found", response = void.class) })

    public Response getMessageExchange(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
,@ApiParam(value = "",required=true) @PathParam("timestamp") String timestamp
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getMessageExchange(deploymentID,timestamp,securityContext);
    }

    /**
     * Read-only lookup of one deployment's transaction log. No query parameters are read, so any
     * limiting or filtering is the delegate's choice.
     */
    @GET
    @Path("/{deploymentID}/transaction-log")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the transaction log for the running virt.", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class) })

    public Response getTransactionLog(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getTransactionLog(deploymentID,securityContext);
    }

    /**
     * Returns the packaged project for the deployment. The annotation documents a void response,
     * so the media type and file name of the download come only from the Response the delegate
     * builds.
     */
    @GET
    @Path("/{deploymentID}/virt")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the zipped ReadyApi project file containing the given Virt. The file that is sent as a response will have a name of the form {virtID}.zip ", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class) })

    public Response getVirt(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getVirt(deploymentID,securityContext);
    }

    /**
     * No body is read: only the path segment and security context go to the delegate. The delegate
     * decides what happens when the Virt is already running.
     */
    @PUT
    @Path("/{deploymentID}/start")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Starts a Virt. If the Virt is already running, nothing happens. This endpoint does not require a request body. ", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 412, message = "The Virt is already running.", response = void.class) })

    public Response startVirt(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.startVirt(deploymentID,securityContext);
    }

    /**
     * Mirror of startVirt on the /stop sub-path, with the same arguments.
     */
    @PUT
    @Path("/{deploymentID}/stop")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Stops a Virt. If the Virt is not running, nothing happens. This endpoint does not require a request body. ", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class) })

    public Response stopVirt(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.stopVirt(deploymentID,securityContext);
    }

    /**
     * tagName is a single path segment that JAX-RS URL-decodes by default, so a%20b arrives as "a
     * b" and is passed as-is.
     */
    @DELETE
    @Path("/{deploymentID}/metadata/tags/{tagName}")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Unassign tag from a deployed Virt.", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment or tag not found", response = void.class) })

    public Response unassignTag(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
,@ApiParam(value = "",required=true) @PathParam("tagName") String tagName
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.unassignTag(deploymentID,tagName,securityContext);
    }

    @PUT
    @Path("/{deploymentID}")
    

    @io.swagger.annotations.ApiOperation(value = "", notes = "Updates a deployed Virt The body of the request must contain a ReadyAPI project file which contains a Virt with the given ID. ", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "No Virt with the given deploymentID exists in the VirtServer", response = void.class) })

    public Response updateDeployment(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
,InputStream stream
,@ApiParam(value = "If true, the server will attempt to update the port configured for the existing Virt. If false, the server will keep the port in which the Virt is currently running, updating everything else. ")@QueryParam("overridePort") Boolean overridePort
,@ApiParam(value = "Password used to decrypt the project, if it is encrypted")@HeaderParam("projectPassword") String projectPassword
,@ApiParam(value = "")@HeaderParam("Content-Type") String contentType
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // deploymentID comes first here and overridePort sits between stream and projectPassword,
        // unlike createDeployment's order; this matches the service signature.
        return delegate.updateDeployment(deploymentID,stream,overridePort,projectPassword,contentType,securityContext);
    }

    /**
     * The JSON body is read into a Metadata object, and only application/json is accepted. The
     * documented 412 for a running Virt can only come from the delegate, since nothing here checks
     * the Virt's state.
     */
    @PUT
    @Path("/{deploymentID}/metadata")
    @Consumes({ "application/json" })

    @io.swagger.annotations.ApiOperation(value = "", notes = "Updates metadata for a deployed Virt.", response = void.class, authorizations = @Authorization("basicAuth"), tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not found", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 412, message = "The Virt is running", response = void.class) })

    public Response updateDeploymentMetadata(@ApiParam(value = "",required=true) @PathParam("deploymentID") String deploymentID
,@ApiParam(value = "Request body." ,required=true) Metadata body
, @Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.updateDeploymentMetadata(deploymentID,body,securityContext);
    }
}
