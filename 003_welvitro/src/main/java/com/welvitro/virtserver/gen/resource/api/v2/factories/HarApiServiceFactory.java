/*
 * Creates one HarApiServiceImpl at class initialization and returns that same instance to every
 * caller.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.HarApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.HarApiServiceImpl;

public class HarApiServiceFactory {

	private final static HarApiService harApiService = new HarApiServiceImpl();

	public static HarApiService getHarApi() {
		return harApiService;
	}

}
