/*
 * Keeps one InfoApiServiceImpl, built at class initialization, and returns that instance on each
 * call.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.InfoApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.InfoApiServiceImpl;

public class InfoApiServiceFactory {

	private final static InfoApiService infoApiService = new InfoApiServiceImpl();

	public static InfoApiService getInfoApi() {
		return infoApiService;
	}

}
