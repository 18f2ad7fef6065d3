/*
 * Answers every deployment operation with the same result: an HTTP 200 whose entity is an
 * ApiResponseMessage built from code 4 and a fixed text. No method reads its arguments or the
 * security context. Because no state is kept, calls can come in any order and repeat without
 * effect; creating, updating, tagging or starting a deployment changes nothing that a later get
 * would return. The archive InputStream passed to createDeployment and updateDeployment is not
 * read here.
 */
package com.welvitro.virtserver.gen.resource.api.v1.impl;

import com.welvitro.virtserver.gen.resource.api.v1.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v1.DeploymentsApiService;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.gen.resource.model.v1.Metadata;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;

import java.io.InputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class DeploymentsApiServiceImpl extends DeploymentsApiService {
    @Override
    public Response assignTag(String deploymentID, Tag body, SecurityContext securityContext) throws NotFoundException {
        // deploymentID and body are ignored; the tag is not stored.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    /**
     * virtID, projectPassword and contentType are accepted but not checked, so an empty or missing
     * archive still yields 200.
     */
    @Override
    public Response createDeployment(InputStream archiveFile, String virtID, String projectPassword, String contentType, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response deleteDeployment(String deploymentID, SecurityContext securityContext) throws NotFoundException {
        // Returns 200 even when no deployment has this ID.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getAssignedTags(String deploymentID, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    /**
     * Gives the same body for any deploymentID, including null or empty, so a caller cannot tell
     * an existing deployment from an unknown one.
     */
    @Override
    public Response getDeployment(String deploymentID, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getDeployments(SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    /**
     * timestamp arrives as a String and is not parsed, so a malformed value is not rejected.
     */
    @Override
    public Response getMessageExchange(String deploymentID, String timestamp, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getTransactionLog(String deploymentID, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getVirt(String deploymentID, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    /**
     * Starting and then stopping the same deployment returns two identical 200 responses; no
     * running state is recorded between the calls.
     */
    @Override
    public Response startVirt(String deploymentID, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response stopVirt(String deploymentID, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response unassignTag(String deploymentID, String tagName, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    /**
     * null, true and false for overridePort all give the same response, because the value is not
     * read.
     */
    @Override
    public Response updateDeployment(String deploymentID, InputStream archiveFile, Boolean overridePort, String projectPassword, String contentType, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response updateDeploymentMetadata(String deploymentID, Metadata body, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
