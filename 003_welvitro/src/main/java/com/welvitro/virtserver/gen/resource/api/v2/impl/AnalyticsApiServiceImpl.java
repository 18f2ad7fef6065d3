/*
 * Answers the v2 analytics info call with a fixed HTTP 200 reply whose body is an
 * ApiResponseMessage.
 */
package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.AnalyticsApiService;
import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class AnalyticsApiServiceImpl extends AnalyticsApiService {

    @Override
    public Response getAnalyticsInfo(SecurityContext securityContext) throws NotFoundException {
        // Each call builds a new message from 4 and "magic!", whatever the security context holds.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
