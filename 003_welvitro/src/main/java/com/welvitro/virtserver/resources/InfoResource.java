/*
 * Keeps a bounded log of recent virt activity and serves it at /info behind the same token check.
 * The handler methods receive the start, stop, deploy, redeploy and removal events that
 * DeploymentResource posts asynchronously on the event bus. Each event appends one ActivityLog
 * entry, and the EvictingQueue drops the oldest entry once the configured maximum is reached. The
 * queue is static and is replaced whenever an instance is constructed.
 */
package com.welvitro.virtserver.resources;

import com.google.common.collect.EvictingQueue;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.gen.resource.Info;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.model.ActivityLog;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtReDeployedMessage;
import com.welvitro.virtserver.VirtServerConfiguration;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.SvpSecurity;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Path("/info")
@ReadyApiEventHandler
public class InfoResource implements Info {

	private static final Logger logger = LoggerFactory.getLogger(InfoResource.class);
	private final SvpSecurity svpSecurity;
	private static int maxActivityLogCount;
	/**
	 * Static state: constructing another instance swaps in a new empty queue, and earlier entries
	 * are lost.
	 */
	private static EvictingQueue<ActivityLog> activityLog;

	@Inject
	public InfoResource(SvpSecurity svpSecurity, VirtServerConfiguration virtServerConfiguration) {
		this.svpSecurity = svpSecurity;
		maxActivityLogCount = virtServerConfiguration.getMaxActivityLog();
		// A maximum of 0 makes the queue discard every added entry, and a negative value makes
		// create throw.
		activityLog = EvictingQueue.create(maxActivityLogCount);
		logger.debug("Initialized Info resource with maxActivityLogCount " + maxActivityLogCount);
	}

	/**
	 * Returns the queue's entries as JSON, oldest first, which is the order the bus delivered the
	 * events.
	 */
	@Override
	public Response getInfoActivityLog(HttpServletRequest httpServletRequest, String authorization) {
		try {
			svpSecurity.validateToken(authorization);

			return SvpServerResponse.jsonOK(JsonOutput.output(activityLog));

		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * Each handler maps one event type to an ActivityType and copies the event's own time, virt
	 * name and client host.
	 */
	@Handler
	public void handleRemoteVirtStartMessage(HttpRemoteVirtStartMessage message) {
		activityLog.add(new ActivityLog(ActivityLog.ActivityType.START, message.getStartTime(), message.getVirtName(), message.getClientHost()));
		logger.trace("Added start event");
	}

	@Handler
	public void handleRemoteVirtStopMessage(HttpRemoteVirtStopMessage message) {
		activityLog.add(new ActivityLog(ActivityLog.ActivityType.STOP, message.getStopTime(), message.getVirtName(), message.getClientHost()));
		logger.trace("Added stop event");
	}

	@Handler
	public void handleVirtDeployedMessage(VirtDeployedMessage message) {
		activityLog.add(new ActivityLog(ActivityLog.ActivityType.DEPLOY, message.getDeployedTime(), message.getVirtName(), message.getClientHost()));
		logger.trace("Added add event");
	}

	@Handler
	public void handleVirtReDeployedMessage(VirtReDeployedMessage message) {
		activityLog.add(new ActivityLog(ActivityLog.ActivityType.UPDATE, message.getReDeployedTime(), message.getVirtName(), message.getClientHost()));
		logger.trace("Added update event");
	}
	
	@Handler
	public void handleRemoteVirtRemovedMessage(RemoteVirtRemovedMessage message) {
		activityLog.add(new ActivityLog(ActivityLog.ActivityType.REMOVE, message.getRemovedTime(), message.getVirtName(), message.getClientHost()));
		logger.trace("Added remove event");
	}
}
