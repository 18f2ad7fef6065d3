/*
 * Serves the v1.1 tags API by delegating each call to TagsResourceV2. createTag and updateTag take
 * a v1 Tag body, so they first copy its name into a new v2 Tag; the two generated models are
 * separate classes. The remaining calls pass their arguments straight through, and every method
 * returns v2's response unchanged.
 */
package com.welvitro.virtserver.resources.v1;

import com.google.inject.Inject;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v1.TagsApi;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;
import com.welvitro.virtserver.resources.v2.TagsResourceV2;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.1/tags")
public class TagsResource extends TagsApi {

    private final TagsResourceV2 tagsResourceV2;

    @Inject
    public TagsResource(TagsResourceV2 tagsResourceV2) {
        this.tagsResourceV2 = tagsResourceV2;
    }

    @Override
    public Response createTag(Tag tag, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // Only the name is copied. A null body throws a NullPointerException here, before v2 is
        // called.
        com.welvitro.virtserver.gen.resource.model.v2.Tag tagRequest = new com.welvitro.virtserver.gen.resource.model.v2.Tag();
        tagRequest.setName(tag.getName());
        return tagsResourceV2.createTag(tagRequest, securityContext, request);
    }

    @Override
    public Response deleteTag(String name, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return tagsResourceV2.deleteTag(name, securityContext, request);
    }

    @Override
    public Response getServerTags(Boolean showUsage, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // The showUsage flag is passed through unchanged; its meaning is set by the v2 resource.
        return tagsResourceV2.getServerTags(showUsage, securityContext, request);
    }

    @Override
    public Response updateTag(String name, Tag tag, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // The path name and the body's name are passed separately, so the two may differ.
        com.welvitro.virtserver.gen.resource.model.v2.Tag tagRequest = new com.welvitro.virtserver.gen.resource.model.v2.Tag();
        tagRequest.setName(tag.getName());
        return tagsResourceV2.updateTag(name, tagRequest, securityContext, request);
    }
}
