package com.welvitro.virtserver.gen.resource.api.v2.impl;

import com.welvitro.virtserver.gen.resource.api.v2.ApiResponseMessage;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v2.TagsApiService;
import com.welvitro.virtserver.gen.resource.model.v2.Tag;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * All four methods give the same 200 OK ApiResponseMessage and never use the Tag, the name or the
 * security context.
 */
public class TagsApiServiceImpl extends TagsApiService {

    @Override
    public Response createTag(Tag tag, SecurityContext securityContext) throws NotFoundException {
        // Creating the same tag twice yields identical replies, since nothing is stored.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response deleteTag(String tagName, SecurityContext securityContext) throws NotFoundException {
        // An unknown tagName still returns 200, not a NotFoundException.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response getServerTags(Boolean showUsage, SecurityContext securityContext) throws NotFoundException {
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }

    @Override
    public Response updateTag(String tagName, Tag tag, SecurityContext securityContext) throws NotFoundException {
        // tagName is not compared with the name inside the tag body.
        return Response.ok().entity(new ApiResponseMessage(4, "magic!")).build();
    }
}
