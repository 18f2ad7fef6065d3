/*
 * Builds one SocketApiServiceImpl at class initialization; SocketApi and any other caller receive
 * that same instance.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.SocketApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.SocketApiServiceImpl;

public class SocketApiServiceFactory {

	private final static SocketApiService socketApiService = new SocketApiServiceImpl();

	public static SocketApiService getSocketApi() {
		return socketApiService;
	}

}
