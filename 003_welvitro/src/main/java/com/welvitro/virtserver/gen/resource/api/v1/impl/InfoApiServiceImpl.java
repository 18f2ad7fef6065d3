/*
 * Implements InfoApiService by answering getActivityLog with HTTP 200 and an ApiResponseMessage of
 * code 4 and a fixed text. It does not consult the security context or any log.
 */
package com.welvitro.virtserver.gen.resource.api.v1.impl;

import com.welvitro.virtserver.gen.resource.api.v1.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v1.InfoApiService;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class InfoApiServiceImpl extends InfoApiService {
    @Override
    public Response getActivityLog(SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
