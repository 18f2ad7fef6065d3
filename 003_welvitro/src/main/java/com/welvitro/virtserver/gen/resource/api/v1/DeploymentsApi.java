package com.welvitro.virtserver.gen.resource.api.v1;

import com.welvitro.virtserver.gen.resource.api.v1.factories.DeploymentsApiServiceFactory;
import com.welvitro.virtserver.gen.resource.model.v1.Metadata;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;

import io.swagger.annotations.Api;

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

/**
 * JAX-RS base of the v1.1 deployments endpoints, with the same verbs, sub-paths and parameters as
 * the v1.2 base; every method only forwards to the service delegate.
 */
@Path("/deployments")
@Api(description = "the deployments API")
public class DeploymentsApi {

    /**
     * Looked up from the factory when this resource is created; every endpoint goes through this
     * one delegate.
     */
    private final DeploymentsApiService delegate = DeploymentsApiServiceFactory.getDeploymentsApi();

    /**
     * Consumes only application/json; requests with other content types are rejected with 415
     * before the method runs.
     */
    @POST
    @Path("/{deploymentID}/metadata/tags")
    @Consumes({ "application/json" })
    public Response assignTag(@PathParam("deploymentID") String deploymentID, Tag body,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.assignTag(deploymentID, body, securityContext);
    }

    @POST
    public Response createDeployment(InputStream stream, @QueryParam("virtID") String virtID,
            @HeaderParam("projectPassword") String projectPassword, @HeaderParam("Content-Type") String contentType,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.createDeployment(stream, virtID, projectPassword, contentType, securityContext);
    }

    @DELETE
    @Path("/{deploymentID}")
    public Response deleteDeployment(@PathParam("deploymentID") String deploymentID,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.deleteDeployment(deploymentID, securityContext);
    }

    /**
     * Uses the same path as assignTag; the HTTP verb selects between them.
     */
    @GET
    @Path("/{deploymentID}/metadata/tags")
    public Response getAssignedTags(@PathParam("deploymentID") String deploymentID,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.getAssignedTags(deploymentID, securityContext);
    }

    /**
     * Path parameters arrive as strings; any parsing of deploymentID is left to the service.
     */
    @GET
    @Path("/{deploymentID}")
    public Response getDeployment(@PathParam("deploymentID") String deploymentID,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.getDeployment(deploymentID, securityContext);
    }

    @GET
    public Response getDeployments(@Context SecurityContext securityContext, @Context HttpServletRequest request)
            throws NotFoundException {
        return delegate.getDeployments(securityContext);
    }

    /**
     * The timestamp is a single path segment, passed on as text.
     */
    @GET
    @Path("/{deploymentID}/results/log/{timestamp}")
    public Response getMessageExchange(@PathParam("deploymentID") String deploymentID,
            @PathParam("timestamp") String timestamp,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.getMessageExchange(deploymentID, timestamp, securityContext);
    }

    @GET
    @Path("/{deploymentID}/transaction-log")
    public Response getTransactionLog(@PathParam("deploymentID") String deploymentID,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.getTransactionLog(deploymentID, securityContext);
    }

    @GET
    @Path("/{deploymentID}/virt")
    public Response getVirt(@PathParam("deploymentID") String deploymentID,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.getVirt(deploymentID, securityContext);
    }

    @POST
    @Path("/{deploymentID}/start")
    public Response startVirt(@PathParam("deploymentID") String deploymentID,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.startVirt(deploymentID, securityContext);
    }

    @POST
    @Path("/{deploymentID}/stop")
    public Response stopVirt(@PathParam("deploymentID") String deploymentID,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.stopVirt(deploymentID, securityContext);
    }

    /**
     * {deploymentID} matches a single segment, so this path and DELETE /{deploymentID} never match
     * the same request.
     */
    @DELETE
    @Path("/{deploymentID}/metadata/tags/{tagName}")
    public Response unassignTag(@PathParam("deploymentID") String deploymentID, @PathParam("tagName") String tagName,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.unassignTag(deploymentID, tagName, securityContext);
    }

    /**
     * overridePort is a Boolean, so it is null rather than false when the query parameter is
     * absent.
     */
    @PUT
    @Path("/{deploymentID}")
    public Response updateDeployment(@PathParam("deploymentID") String deploymentID, InputStream stream,
            @QueryParam("overridePort") Boolean overridePort, @HeaderParam("projectPassword") String projectPassword,
            @HeaderParam("Content-Type") String contentType,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.updateDeployment(deploymentID, stream, overridePort, projectPassword, contentType, securityContext);
    }

    /**
     * Told apart from updateDeployment by the /metadata sub-path; the body is JSON mapped to
     * Metadata.
     */
    @PUT
    @Path("/{deploymentID}/metadata")
    @Consumes({ "application/json" })
    public Response updateDeploymentMetadata(@PathParam("deploymentID") String deploymentID, Metadata body,
            @Context SecurityContext securityContext, @Context HttpServletRequest request) throws NotFoundException {
        return delegate.updateDeploymentMetadata(deploymentID, body, securityContext);
    }
}
