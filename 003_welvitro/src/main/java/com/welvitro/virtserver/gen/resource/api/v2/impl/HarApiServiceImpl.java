/*
 * Handles the v2 HAR file calls for listing file information and removing one or several files by
 * name. Each builds a new HTTP 200 reply carrying an ApiResponseMessage from 4 and "magic!", and
 * touches no file.
 */
package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.HarApiService;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class HarApiServiceImpl extends HarApiService {

    @Override
    public Response getFilesInformation(SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response removeFile(String name, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response removeFiles(List<String> names, SecurityContext securityContext) throws NotFoundException {
        // An empty or null names list gives the same reply as a full one, because the list is not
        // read.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
