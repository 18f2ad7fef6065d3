/*
 * Creates a single StatisticsApiServiceImpl at class initialization, so StatisticsApi and any
 * other caller share one object.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.StatisticsApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.StatisticsApiServiceImpl;

public class StatisticsApiServiceFactory {

	private final static StatisticsApiService statisticsApiService = new StatisticsApiServiceImpl();

	public static StatisticsApiService getStatisticsApi() {
		return statisticsApiService;
	}

}
