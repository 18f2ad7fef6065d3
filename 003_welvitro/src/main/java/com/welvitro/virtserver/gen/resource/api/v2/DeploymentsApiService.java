/*
 * Declares the contract behind the /deployments resource: one abstract method per endpoint. Each
 * takes the values pulled from the request plus the caller's SecurityContext and returns a
 * complete JAX-RS Response. DeploymentsApi obtains an implementation from its factory and calls
 * these methods directly, so an implementation owns validation, status codes and response bodies.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.model.v2.Metadata;
import com.welvitro.virtserver.gen.resource.model.v2.Tag;

import java.io.InputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class DeploymentsApiService {
    public abstract Response assignTag(String deploymentID,Tag body,SecurityContext securityContext)
    throws NotFoundException;
    /**
     * stream is the raw request body and contentType the raw header value. virtID and
     * projectPassword are null when the caller omits them.
     */
    public abstract Response createDeployment(InputStream stream,String virtID,String projectPassword,String contentType,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response deleteDeployment(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getAssignedTags(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getDeployment(String deploymentID,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getDeployments(String virtID,Boolean flatStructure,SecurityContext securityContext)
    throws NotFoundException;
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
     * overridePort is null when not supplied, so an implementation must handle true, false and
     * null.
     */
    public abstract Response updateDeployment(String deploymentID,InputStream stream,Boolean overridePort,String projectPassword,String contentType,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response updateDeploymentMetadata(String deploymentID,Metadata body,SecurityContext securityContext)
    throws NotFoundException;
}
