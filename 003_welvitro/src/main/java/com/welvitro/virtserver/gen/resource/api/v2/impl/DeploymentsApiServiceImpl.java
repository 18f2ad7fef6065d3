/*
 * Serves the v2 deployment calls: tag assignment, creating, reading, updating and deleting
 * deployments, metadata, message exchange, transaction log, startVirt and stopVirt. Each of the
 * fourteen overrides builds a fresh HTTP 200 response carrying an ApiResponseMessage made from 4
 * and "magic!". No method reads its arguments or keeps state, so calls may come in any order and
 * each gives the same reply.
 */
package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.DeploymentsApiService;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.gen.resource.model.v2.Metadata;
import com.welvitro.virtserver.gen.resource.model.v2.Tag;

import java.io.InputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class DeploymentsApiServiceImpl extends DeploymentsApiService {

    @Override
    public Response assignTag(String deployId, Tag tag, SecurityContext securityContext) throws NotFoundException {
        // The Tag body is not read, so a null tag gets the same 200 reply as a tag that is already
        // assigned.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response createDeployment(InputStream stream, String virtID, String projectPassword, String contentType, SecurityContext securityContext) throws NotFoundException {
        // The stream is neither read nor closed here, so it stays with whoever supplied
        // it.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response deleteDeployment(String deployId, SecurityContext securityContext) throws NotFoundException {
        // An unknown deployId still yields 200, and NotFoundException is declared but not thrown
        // here.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getAssignedTags(String deployId, SecurityContext securityContext) throws NotFoundException {
        // The entity is the same ApiResponseMessage for every deployId, including null.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getDeployment(String deployId, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getDeployments(String virtID, Boolean flatStructure, SecurityContext securityContext) throws NotFoundException {
        // A null virtID or flatStructure value makes no difference to the reply.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getMessageExchange(String deployId, String timestamp, SecurityContext securityContext) throws NotFoundException {
        // The timestamp argument is not checked against deployId.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getTransactionLog(String deployId, SecurityContext securityContext) throws NotFoundException {
        // The reply holds no transaction entries; it is the same ApiResponseMessage given by every
        // other call here.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    /**
     * getVirt and getDeployment give identical replies for the same deployId, since neither reads
     * it.
     */
    @Override
    public Response getVirt(String deployId, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response startVirt(String deployId, SecurityContext securityContext) throws NotFoundException {
        // startVirt changes no state, so calling it twice, or after stopVirt, gives the same 200
        // reply.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response stopVirt(String deployId, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response unassignTag(String deployId, String tagName, SecurityContext securityContext) throws NotFoundException {
        // tagName is not checked against what getAssignedTags would report, so a name that was
        // never assigned still gets 200.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response updateDeployment(String deploymentId, InputStream file, Boolean overridePort, String projectPassword, String contentType, SecurityContext securityContext) throws NotFoundException {
        // The file stream is not consumed or closed here. The contentType value is taken as a String
        // and is never parsed.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response updateDeploymentMetadata(String deploymentid, Metadata metadata, SecurityContext securityContext) throws NotFoundException {
        // The Metadata body is not read, so a partial or null metadata object gets the same reply.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
