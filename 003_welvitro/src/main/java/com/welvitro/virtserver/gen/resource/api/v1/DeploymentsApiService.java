package com.welvitro.virtserver.gen.resource.api.v1;

import com.welvitro.virtserver.gen.resource.model.v1.Metadata;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;

import java.io.InputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Contract each v1 deployments resource method forwards to; implementations build the whole
 * Response.
 */
public abstract class DeploymentsApiService {
    /**
     * Tag and Metadata bodies are this package's v1 JSON models, where a field absent from the
     * posted JSON stays null.
     */
    public abstract Response assignTag(String deploymentID,Tag body,SecurityContext securityContext)
    throws NotFoundException;
    /**
     * The virt arrives as an unread stream with its declared content type, and the implementation
     * decides how to parse it.
     */
    public abstract Response createDeployment(InputStream stream,String virtID,String projectPassword,String contentType,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response deleteDeployment(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getAssignedTags(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getDeployment(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getDeployments(SecurityContext securityContext)
    throws NotFoundException;
    /**
     * The timestamp is handed on as the raw request string, unparsed.
     */
    public abstract Response getMessageExchange(String deploymentID,String timestamp,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getTransactionLog(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getVirt(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response startVirt(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response stopVirt(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response unassignTag(String deploymentID,String tagName,SecurityContext securityContext)
    throws NotFoundException;
    /**
     * overridePort is a boxed Boolean, so it can be null when no value is given, which differs
     * from false.
     */
    public abstract Response updateDeployment(String deploymentID,InputStream stream,Boolean overridePort,String projectPassword,String contentType,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response updateDeploymentMetadata(String deploymentID,Metadata body,SecurityContext securityContext)
    throws NotFoundException;
}
