/*
 * Returns a deployment's statistics over a time window read from StatisticsDAO. When one or both
 * dates are missing, the window falls back to one day. Only token failures are caught here and
 * answered with 403.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.virtserver.dao.StatisticsDAO;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v2.StatisticsApi;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.2/statistics")
public class StatisticsResourceV2 extends StatisticsApi
{
	private final StatisticsDAO statisticsDao;
	private final SvpSecurity security;

	@Inject
	public StatisticsResourceV2( StatisticsDAO statisticsDao, SvpSecurity security )
	{
		this.statisticsDao = statisticsDao;
		this.security = security;
	}

	@Override
	public Response getDeploymentStatistics( Long deploymentID, Long fromDate, Long toDate, SecurityContext securityContext,
	                                         HttpServletRequest request ) throws NotFoundException
	{
		try
		{
			this.security.validateToken( request );

			Instant startTime;
			Instant endTime;

			// Both bounds are taken as given; there is no check that fromDate precedes toDate.
			if( toDate != null && fromDate != null )
			{
				startTime = Instant.ofEpochMilli( fromDate );
				endTime = Instant.ofEpochMilli( toDate );
			}
			else if( fromDate != null )
			{
				startTime = Instant.ofEpochMilli( fromDate );
				// With only fromDate, the window runs one day forward: fromDate 0 gives [0,
				// 86400000] in epoch milliseconds.
				endTime = startTime.plus( 1, ChronoUnit.DAYS );
			}
			else if( toDate != null )
			{
				endTime = Instant.ofEpochMilli( toDate );
				// With only toDate, the window is the day before it.
				startTime = endTime.minus( 1, ChronoUnit.DAYS );
			}
			else
			{
				// With neither date, the window is the last 24 hours ending now.
				endTime = Instant.now();
				startTime = endTime.minus( 1, ChronoUnit.DAYS );
			}

			return SvpServerResponse.jsonOK( JsonOutput.output( this.statisticsDao.getStatisticsBetweenDates( deploymentID, startTime,
			                                                                                                  endTime ) ), 200 );
		}
		catch( InvalidAccessTokenException e )
		{
			// Only an invalid token is caught and mapped to 403; any other exception, including
			// DAO errors, propagates out of the method.
			return SvpServerResponse.respond( 403 );
		}
	}
}
