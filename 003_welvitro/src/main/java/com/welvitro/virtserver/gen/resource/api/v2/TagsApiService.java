/*
 * Abstract contract behind TagsApi with one method per HTTP operation on tags, each receiving the
 * caller's SecurityContext and returning a complete Response.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.model.v2.Tag;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class TagsApiService {
    public abstract Response createTag(Tag tag,SecurityContext securityContext) throws NotFoundException;
    public abstract Response deleteTag(String tagName,SecurityContext securityContext) throws NotFoundException;
    /**
     * showUsage arrives as null when the query parameter is absent.
     */
    public abstract Response getServerTags(Boolean showUsage,SecurityContext securityContext) throws NotFoundException;
    public abstract Response updateTag(String tagName,Tag tag,SecurityContext securityContext) throws NotFoundException;
}
