/*
 * Keeps one TagsApiServiceImpl, built at class initialization, and returns it on every call.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.TagsApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.TagsApiServiceImpl;

public class TagsApiServiceFactory {

	private final static TagsApiService tagsApiService = new TagsApiServiceImpl();

	public static TagsApiService getTagsApi() {
		return tagsApiService;
	}

}
