/*
 * Backs the /tags resource through the single instance held by TagsApiServiceFactory. Each of the
 * four operations ignores its arguments and returns HTTP 200 with an ApiResponseMessage of code 4
 * and a fixed text.
 */
package com.welvitro.virtserver.gen.resource.api.v1.impl;

import com.welvitro.virtserver.gen.resource.api.v1.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v1.TagsApiService;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class TagsApiServiceImpl extends TagsApiService {
    /**
     * Stores nothing, so a later getServerTags or deleteTag for the same name sees no trace of
     * this call; a null body also gets 200.
     */
    @Override
    public Response createTag(Tag body, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response deleteTag(String tagName, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getServerTags(Boolean showUsage, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response updateTag(String tagName, Tag body, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
