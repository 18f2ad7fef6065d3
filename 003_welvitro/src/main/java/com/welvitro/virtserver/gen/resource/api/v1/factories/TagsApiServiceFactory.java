/*
 * Keeps a single TagsApiServiceImpl built when the class loads; getTagsApi returns it each time,
 * so all TagsApi instances share it.
 */
package com.welvitro.virtserver.gen.resource.api.v1.factories;

import com.welvitro.virtserver.gen.resource.api.v1.TagsApiService;
import com.welvitro.virtserver.gen.resource.api.v1.impl.TagsApiServiceImpl;

public class TagsApiServiceFactory {
    private final static TagsApiService service = new TagsApiServiceImpl();

    public static TagsApiService getTagsApi() {
        return service;
    }
}
