/*
 * Contract behind /info: two audit-log queries whose count, from, to and sortAscending arguments
 * are each null when the caller omitted them.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class InfoApiService {
    public abstract Response getAuditLog(Integer count,Long from,Long to,Boolean sortAscending,SecurityContext securityContext)
    throws NotFoundException;
    public abstract Response getAuditLogByDeploymentID(Long deploymentID,Integer count,Long from,Long to,Boolean sortAscending,SecurityContext securityContext)
    throws NotFoundException;
}
