/*
 * Answers the v2 admin shutdown call with a fixed HTTP 200 reply that carries an
 * ApiResponseMessage.
 */
package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.AdminApiService;
import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class AdminApiServiceImpl extends AdminApiService {

    @Override
    public Response serverShutdown(SecurityContext securityContext) throws NotFoundException {
        // The security context is not read, and NotFoundException, though declared, is never
        // thrown.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
