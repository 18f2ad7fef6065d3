/*
 * Creates one AdminApiServiceImpl when the class is first initialized and returns that same
 * instance on every call.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.AdminApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.AdminApiServiceImpl;

public class AdminApiServiceFactory {

	private final static AdminApiService adminApiService = new AdminApiServiceImpl();

	public static AdminApiService getAdminApi() {
		return adminApiService;
	}

}
