/*
 * Answers the v2 socket JWT call with a new HTTP 200 reply carrying an ApiResponseMessage built
 * from 4 and "magic!".
 */
package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v2.SocketApiService;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class SocketApiServiceImpl extends SocketApiService {

    @Override
    public Response getSocketJWT(SecurityContext securityContext) throws NotFoundException {
        // No token is made here, and the security context is not read.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
