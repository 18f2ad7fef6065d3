package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.ConfigApiService;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * All three methods return 200 OK with one fixed ApiResponseMessage and leave their arguments
 * unread.
 */
public class ConfigApiServiceImpl extends ConfigApiService {

    @Override
    public Response getConfigItems(SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response updateConfigItem(Integer maxTransactionLog, Boolean enableHarLog, Boolean usePrettyPrint, SecurityContext securityContext) throws NotFoundException {
        // A null maxTransactionLog, enableHarLog or usePrettyPrint causes no error, because none of them is read.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response updateHarLogConfigItem(Boolean enableRemoveOldHarLogs, Integer keepHarLogTime, String keepHarLogUnit, SecurityContext securityContext) throws NotFoundException {
        // keepHarLogTime and keepHarLogUnit are passed through without range or value checks.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
