/*
 * Serves the v2 audit log calls, one for the whole server and one for a single deployment. Both
 * return a new HTTP 200 reply with an ApiResponseMessage from 4 and "magic!".
 */
package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.InfoApiService;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class InfoApiServiceImpl extends InfoApiService {

    @Override
    public Response getAuditLog(Integer count, Long startTime, Long endTime, Boolean ascending, SecurityContext securityContext) throws NotFoundException {
        // count, startTime, endTime and ascending have no range or order checks. For example,
        // startTime greater than endTime is accepted.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getAuditLogByDeploymentID(Long deployId, Integer count, Long startTime, Long endTime, Boolean ascending, SecurityContext securityContext) throws NotFoundException {
        // A null or unknown Long deployId still gets 200, and count, the time range and ascending
        // are not read either.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
