/*
 * Answers audit-log queries and writes the audit log from events. The two token-checked GET
 * endpoints funnel into queryAuditLog, which builds a WhereClause with named parameters from an
 * optional deployment ID and time range and then calls one of four AuditDAO reads, chosen by limit
 * and order. The class is an event handler: each @Handler method takes one event type from the bus
 * and inserts one audit row through auditDao.insertAudit. Most handlers pass their free-text field
 * through truncateExtraInfo before inserting.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.servicev.event.ConfigUpdatedMessage;
import com.welvitro.servicev.event.HarLogsRemovedMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtAutoStartedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtMetadataUpdatedMessage;
import com.welvitro.servicev.event.VirtRedeployedMessage;
import com.welvitro.virtserver.dao.AuditDAO;
import com.welvitro.virtserver.dao.whereclause.WhereClause;
import com.welvitro.virtserver.gen.resource.api.v2.InfoApi;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.SvpSecurity;

import java.time.Instant;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v1.2/info")
@ReadyApiEventHandler
public class InfoResourceV2 extends InfoApi
{
	private static final Logger log = LoggerFactory.getLogger( InfoResourceV2.class );

	private final SvpSecurity security;
	/**
	 * Shared by both sides: the query endpoints read through it and the event handlers write
	 * through it.
	 */
	private final AuditDAO auditDao;

	@Inject
	public InfoResourceV2( SvpSecurity security, AuditDAO auditDao )
	{
		this.security = security;
		this.auditDao = auditDao;
	}

	@Override
	public Response getAuditLog( Integer limit, Long fromDate, Long toDate, Boolean ascending,
	                             SecurityContext securityContext, HttpServletRequest request )
	{
		try
		{
			this.security.validateToken( request );

			// Ordering defaults to descending when the caller leaves it out.
			if( ascending == null )
			{
				ascending = false;
			}

			// A null deployment ID adds no deployment condition, so this endpoint reads across all
			// deployments.
			return queryAuditLog( null, limit, fromDate, toDate, ascending );
		}
		catch( Exception e )
		{
			return SvpServerResponse.respond( e );
		}
	}

	@Override
	public Response getAuditLogByDeploymentID( Long deploymentID, Integer limit, Long fromDate, Long toDate,
	                                           Boolean ascending, SecurityContext securityContext, HttpServletRequest request )
	{
		try
		{
			this.security.validateToken( request );

			if( ascending == null )
			{
				ascending = false;
			}

			return queryAuditLog( deploymentID, limit, fromDate, toDate, ascending );
		}
		catch( Exception e )
		{
			return SvpServerResponse.respond( e );
		}
	}

	/**
	 * A non-null limit selects the overloads that take a row limit; otherwise all matching rows
	 * are read, in the order ascending picks.
	 */
	private Response queryAuditLog( Long deploymentID, Integer limit, Long fromDate, Long toDate, boolean ascending )
	{
		WhereClause whereClause = buildWhereClause( deploymentID, fromDate, toDate );
		final List<AuditLog> auditLogs;

		if( limit != null )
		{
			if( ascending )
			{
				auditLogs = this.auditDao.getAuditLogsAscending( whereClause, limit );
			}
			else
			{
				auditLogs = this.auditDao.getAuditLogsDescending( whereClause, limit );
			}
		}
		else
		{
			if( ascending )
			{
				auditLogs = this.auditDao.getAuditLogsAscending( whereClause );
			}
			else
			{
				auditLogs = this.auditDao.getAuditLogsDescending( whereClause );
			}

		}

		return SvpServerResponse.jsonOK( JsonOutput.output( auditLogs ) );
	}

	/**
	 * Joins the present conditions with "and" and binds each as a named parameter. For example,
	 * deploymentID 7 and fromDate 1000 give " where deploymentid = :deploymentid  and timestamp >=
	 * :fromdate " with deploymentid=7 and fromdate=Instant.ofEpochMilli(1000). With all three
	 * null, no prepared string is set at all.
	 */
	private WhereClause buildWhereClause( Long deploymentID, Long fromDate, Long toDate )
	{
		WhereClause clause = new WhereClause();
		StringBuilder sb = new StringBuilder();

		if( deploymentID != null )
		{
			sb.append( "deploymentid = :deploymentid " );
			clause.setQueryParam( "deploymentid", deploymentID );
		}

		if( fromDate != null )
		{
			if( sb.length() > 0 )
			{
				sb.append( " and " );
			}

			// The lower bound is inclusive and the upper bound below is exclusive, so adjacent
			// ranges do not overlap.
			sb.append( "timestamp >= :fromdate " );
			// Dates arrive as epoch milliseconds and are bound as Instants.
			clause.setQueryParam( "fromdate", Instant.ofEpochMilli( fromDate ) );
		}

		if( toDate != null )
		{
			if( sb.length() > 0 )
			{
				sb.append( " and " );
			}

			sb.append( "timestamp < :todate " );
			clause.setQueryParam( "todate", Instant.ofEpochMilli( toDate ) );
		}

		if( sb.length() > 0 )
		{
			clause.setPreparedString( " where " + sb.toString() );
		}

		return clause;
	}

	/**
	 * Keeps at most the first 255 characters; a 300-character string is cut to 255, shorter
	 * strings are unchanged, and null stays null because StringUtils.substring is null-safe.
	 */
	private String truncateExtraInfo( String info )
	{
		return StringUtils.substring( info, 0, 255 );
	}

	@Handler
	public void handleAuditMessage( AuditMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getTime(), message.getType()
		                                                                          .toString(), message.getResult()
		                                                                                              .toString(), message.getRemoteHost(), message
				.getVirtName(), message.getDeploymentID(), truncateExtraInfo( message.getExtraInformation() ) );
	}

	@Handler
	public void handleRemoteVirtStartMessage( HttpRemoteVirtStartMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getStartTime(), AuditLog.ActivityType.START.toString(), message.getResult()
		                                                                                                                       .toString(), message
				.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo( message.getExtraInformation() ) );
		log.trace( "Added start event" );
	}

	@Handler
	public void handleVirtAutoStartedMessage( VirtAutoStartedMessage message )
	{
		this.auditDao
				.insertAudit( message.getUserID(), message.getStartTime(), AuditLog.ActivityType.AUTO_START.toString(), message.getResult(), "",
				              message.getVirtName(), message.getDeploymentID(), message.getExtraInfo() );
		log.trace( "Added autostart event" );
	}

	@Handler
	public void handleRemoteVirtStopMessage( HttpRemoteVirtStopMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getStopTime(), AuditLog.ActivityType.STOP.toString(), message.getResult().toString(),
		                           message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(),
		                           truncateExtraInfo( message.getExtraInformation() ) );
		log.trace( "Added stop event" );
	}

	@Handler
	public void handleVirtDeployedMessage( VirtDeployedMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getDeployedTime(), AuditLog.ActivityType.DEPLOY.toString(), message.getResult()
		                                                                                                                          .toString(), message
				.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo( message.getExtraInformation() ) );
		log.trace( "Added add event" );
	}

	@Handler
	public void handleVirtReDeployedMessage( VirtRedeployedMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getReDeployedTime(), AuditLog.ActivityType.UPDATE.toString(), message
				.getResult().toString(), message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(),
		                           truncateExtraInfo( message.getExtraInformation() ) );
		log.trace( "Added update event" );
	}

	@Handler
	public void handleRemoteVirtRemovedMessage( RemoteVirtRemovedMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getRemovedTime(), AuditLog.ActivityType.REMOVE.toString(), message.getResult()
		                                                                                                                         .toString(), message
				.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo( message.getExtraInformation() ) );
		log.trace( "Added remove event" );
	}

	@Handler
	public void handleVirtMetadataUpdatedMessage( VirtMetadataUpdatedMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getUpdatedTime(), AuditLog.ActivityType.UPDATE.toString(), message
				.getResult().toString(), message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(),
		                           truncateExtraInfo( message.getExtraInformation() ) );
		log.trace( "Added update metadata event" );
	}

	@Handler
	public void handleConfigUpdatedMessage( ConfigUpdatedMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getTime(), AuditLog.ActivityType.CONFIG_UPDATE.toString(), message
				.getResult().toString(), message.getRemoteHost(), "", -1L, truncateExtraInfo( message.getConfigInformation() ) );
		log.trace( "Added config update event" );
	}

	@Handler
	public void handleHarLogsRemovedMessage( HarLogsRemovedMessage message )
	{
		this.auditDao.insertAudit( message.getUserID(), message.getRemoveTime(), AuditLog.ActivityType.REMOVE.toString(), message.getResult()
		                                                                                                                         .toString(), message
				.getRemoteHost(), "", -1L, truncateExtraInfo( message.getRemoveInformation() ) );
		log.trace( "Added har log removed message" );
	}
}
