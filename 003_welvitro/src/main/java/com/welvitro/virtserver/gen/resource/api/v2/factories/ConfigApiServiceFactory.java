/*
 * Keeps one ConfigApiServiceImpl, built when the class initializes, and returns that instance on
 * every call.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.ConfigApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.ConfigApiServiceImpl;

public class ConfigApiServiceFactory {

	private final static ConfigApiService configApiService = new ConfigApiServiceImpl();

	public static ConfigApiService getConfigApi() {
		return configApiService;
	}

}
