/*
 * Serves the v1.1 deployments REST API by delegating every operation to DeploymentResourceV2, so
 * the v1 and v2 endpoints share one implementation. Most methods pass their arguments straight
 * through. The two that take a v1 request body, assignTag and updateDeploymentMetadata, first copy
 * it field by field into the matching v2 model. Whatever response v2 builds, including its status
 * and any error, is returned unchanged.
 */
package com.welvitro.virtserver.resources.v1;

import com.google.inject.Inject;
import com.welvitro.virtserver.gen.resource.api.v1.DeploymentsApi;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.gen.resource.model.v1.Metadata;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;
import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.1/deployments")
public class DeploymentResource extends DeploymentsApi {

    /**
     * Injected by Guice; all the behaviour of this class lives in this delegate.
     */
    private final DeploymentResourceV2 deploymentResourceV2;

    @Inject
    public DeploymentResource(DeploymentResourceV2 deploymentResourceV2) {
        this.deploymentResourceV2 = deploymentResourceV2;
    }

    @Override
    public Response assignTag(String id, Tag tag, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // The v1 and v2 generated Tag models are distinct classes, so the tag is rebuilt and only
        // its name is copied. A null body makes tag.getName() throw a NullPointerException before
        // v2 is reached.
        com.welvitro.virtserver.gen.resource.model.v2.Tag tagRequest = new com.welvitro.virtserver.gen.resource.model.v2.Tag();
        tagRequest.setName(tag.getName());

        return deploymentResourceV2.assignTag(id, tagRequest, securityContext, request);
    }

    @Override
    public Response createDeployment(InputStream zipInputStream, String deploymentName, String virtType, String metadataString, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // The upload stream, name, type and raw metadata string go to v2 unparsed and in the same
        // order.
        return deploymentResourceV2.createDeployment(zipInputStream, deploymentName, virtType, metadataString, securityContext, request);
    }

    @Override
    public Response deleteDeployment(String id, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // This and the other id-based calls below pass the path id as a string; any lookup of the
        // deployment happens in v2.
        return deploymentResourceV2.deleteDeployment(id, securityContext, request);
    }

    @Override
    public Response getAssignedTags(String id, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return deploymentResourceV2.getAssignedTags(id, securityContext, request);
    }

    @Override
    public Response getDeployment(String id, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return deploymentResourceV2.getDeployment(id, securityContext, request);
    }

    @Override
    public Response getDeployments(SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // The v1 API has no filter options, so this asks v2 for every deployment: no virtID filter
        // (null) and the flag set to false.
        return deploymentResourceV2.getDeployments(null, false, securityContext, request);
    }

    @Override
    public Response getMessageExchange(String id, String tid, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // Both the deployment id and the transaction id tid are passed through as strings; any
        // parsing happens in v2.
        return deploymentResourceV2.getMessageExchange(id, tid, securityContext, request);
    }

    @Override
    public Response getTransactionLog(String id, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return deploymentResourceV2.getTransactionLog(id, securityContext, request);
    }

    @Override
    public Response getVirt(String id, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return deploymentResourceV2.getVirt(id, securityContext, request);
    }

    @Override
    public Response startVirt(String id, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return deploymentResourceV2.startVirt(id, securityContext, request);
    }

    @Override
    public Response stopVirt(String id, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return deploymentResourceV2.stopVirt(id, securityContext, request);
    }

    @Override
    public Response unassignTag(String id, String tagName, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return deploymentResourceV2.unassignTag(id, tagName, securityContext, request);
    }

    @Override
    public Response updateDeployment(String id, InputStream zipInputStream, Boolean redeploy, String metadata, String virtType, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // The redeploy flag is a boxed Boolean and may arrive null. It is handed on as is, so v2
        // decides what a missing flag means.
        return deploymentResourceV2.updateDeployment(id, zipInputStream, redeploy, metadata, virtType, securityContext, request);
    }

    @Override
    public Response updateDeploymentMetadata(String id, Metadata metadata, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {

        // Only autoStart and port are copied into the v2 Metadata; any other field of the v2 model
        // keeps whatever its constructor sets. As with tags, a null body throws a
        // NullPointerException here.
        com.welvitro.virtserver.gen.resource.model.v2.Metadata metadataRequest = new com.welvitro.virtserver.gen.resource.model.v2.Metadata();
        metadataRequest.setAutoStart(metadata.getAutoStart());
        metadataRequest.setPort(metadata.getPort());

        return deploymentResourceV2.updateDeploymentMetadata(id, metadataRequest, securityContext, request);
    }
}
