/*
 * Answers the v2 deployment statistics call with a fixed HTTP 200 reply holding an
 * ApiResponseMessage.
 */
package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v2.StatisticsApiService;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class StatisticsApiServiceImpl extends StatisticsApiService {

    @Override
    public Response getDeploymentStatistics(Long deployId, Long startTime, Long endTime, SecurityContext securityContext) throws NotFoundException {
        // deployId, startTime and endTime are not read or range-checked, so a startTime after
        // endTime still gives 200.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
