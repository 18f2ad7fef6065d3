/*
 * Builds a single DeploymentsApiServiceImpl at class initialization, so every call to the getter
 * returns the same shared object.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.DeploymentsApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.DeploymentsApiServiceImpl;

public class DeploymentsApiServiceFactory {

	private final static DeploymentsApiService deploymentsApiService = new DeploymentsApiServiceImpl();

	public static DeploymentsApiService getDeploymentsApi() {
		return deploymentsApiService;
	}

}
