/*
 * Creates one AnalyticsApiServiceImpl at class initialization and hands back that same object to
 * every caller.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.AnalyticsApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.AnalyticsApiServiceImpl;

public class AnalyticsApiServiceFactory {

	private final static AnalyticsApiService analyticsApiService = new AnalyticsApiServiceImpl();

	public static AnalyticsApiService getAnalyticsApi() {
		return analyticsApiService;
	}

}
