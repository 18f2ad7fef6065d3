/*
 * Contract the /tags resource calls into, with one abstract method per endpoint. An implementation
 * builds the full HTTP Response and may throw NotFoundException, which the resource method passes
 * on.
 */
package com.welvitro.virtserver.gen.resource.api.v1;

import com.welvitro.virtserver.gen.resource.model.v1.Tag;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class TagsApiService {
    public abstract Response createTag(Tag body, SecurityContext securityContext) throws NotFoundException;

    public abstract Response deleteTag(String tagName, SecurityContext securityContext) throws NotFoundException;

    public abstract Response getServerTags(Boolean showUsage, SecurityContext securityContext) throws NotFoundException;

    public abstract Response updateTag(String tagName, Tag body, SecurityContext securityContext) throws NotFoundException;
}
