/*
 * Serves the /deployments REST endpoints that create, replace, delete, start, stop and inspect
 * virt deployments. Each endpoint validates the authorization token first, then works on an
 * in-memory map of Deployment objects keyed by the database ID. The constructor rebuilds that map
 * from the DAO's rows. Creating or replacing a deployment writes the row, saves the uploaded
 * content through VirtStorage, builds a Deployment and resolves its HTTP port from the content or
 * the database. Lifecycle changes post events on the event bus, which InfoResource records, and
 * track analytics. Any exception is turned into an error response by SvpServerResponse.respond.
 */
package com.welvitro.virtserver.resources;

import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.support.SoapUITools;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.analytics.AnalyticsManager;
import com.welvitro.gen.resource.Deployments;
import com.welvitro.ready.core.analytics.ReadyApiAnalytics;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.core.exception.ReadyApiException;
import com.welvitro.ready.core.utils.MachineResourceService;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.util.LicenseUtil;
import com.welvitro.ready.ui.validate.Validators;
import com.welvitro.servicev.core.ProjectContentToDeploymentIdOperation;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.RemoteTransactionLog;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.VirtUpdateSummary;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.core.model.impl.DeploymentMetadata;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtReDeployedMessage;
import com.welvitro.virtserver.VirtServer;
import com.welvitro.virtserver.VirtServerConfiguration;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.resources.deployment.Deployment;
import com.welvitro.virtserver.resources.deployment.DeploymentBuilder;
import com.welvitro.virtserver.resources.json.JsonMapper;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.SvpSecurity;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a Guice singleton, one deployments map and one start-up analytics record exist per injector.
 */
@Singleton
@Path("/deployments")
public class DeploymentResource implements Deployments {

	private static final Logger logger = LoggerFactory.getLogger(DeploymentResource.class);
	/**
	 * Start of the free-port search when the database holds no ports and the requested port is
	 * taken.
	 */
	private static final int defaultPort = 8090;
	private final DeploymentDAO deploymentDAO;
	private final VirtStorage virtStorage;
	private final SvpEngine svpEngine;
	private final SvpSecurity svpSecurity;
	private final VirtBuilderRegistry virtBuilderRegistry;
	private final MachineResourceService machineResourceService;
	private final ReadyApiAnalytics readyApiAnalytics;
	private final ReadyApiEventBus eventBus;
	private final VirtServerConfiguration virtServerConfiguration;
	private final LicenseManagerServiceFactory licenseManagerServiceFactory;
	/**
	 * Live deployments keyed by the database ID as a decimal string. A concurrent map is used
	 * because request threads read and change it at the same time. findDeployment turns a miss
	 * into DeploymentNotFoundException.
	 */
	private final Map<String, Deployment> deployments = new ConcurrentHashMap<>();

	@Inject
	public DeploymentResource(DeploymentDAO deploymentDAO, VirtStorage virtStorage, SvpEngine svpEngine, SvpSecurity svpSecurity, VirtBuilderRegistry virtBuilderRegistry,
			MachineResourceService machineResourceService, ReadyApiAnalytics readyApiAnalytics,
			ReadyApiEventBus eventBus, VirtServerConfiguration virtServerConfiguration, LicenseManagerServiceFactory licenseManagerServiceFactory) {
		this.deploymentDAO = deploymentDAO;
		this.virtStorage = virtStorage;
		this.svpEngine = svpEngine;
		this.svpSecurity = svpSecurity;
		this.virtBuilderRegistry = virtBuilderRegistry;
		this.machineResourceService = machineResourceService;
		this.readyApiAnalytics = readyApiAnalytics;
		this.eventBus = eventBus;
		this.virtServerConfiguration = virtServerConfiguration;
		this.licenseManagerServiceFactory = licenseManagerServiceFactory;
				
		// Runs once per construction, so with the singleton scope it marks one server start.
		readyApiAnalytics.trackSessionStart(AnalyticsActions.VIRT_SERVER);
		trackAnalyticsAction(AnalyticsActions.START_SERVER);
		// Rows that fail to load are logged and skipped, so one bad stored deployment does not
		// stop the server from starting.
		loadDeployments(deploymentDAO);
	}
	
	/**
	 * Each call builds a new Deployment that shares the injected services. Callers must put it
	 * into the map themselves.
	 */
	private Deployment createDeployment(String deploymentID, String virtID, String contentType) throws Exception {
		return DeploymentBuilder.create()
						.deploymentID(deploymentID)
						.virtServerConfiguration(virtServerConfiguration)
						.virtID(virtID)
						.contentType(contentType)
						.svpEngine(svpEngine)
						.virtStorage(virtStorage)
						.virtBuilderRegistry(virtBuilderRegistry)
						.build();
	}

	private void loadDeployments(DeploymentDAO deploymentDAO) {
		List<Map<String, Object>> sqliteVirts = deploymentDAO.findAll();
		for (Map<String, Object> item : sqliteVirts) {
			// String.valueOf turns a missing column into the text "null" rather than throwing
			// here.
			String deploymentID = String.valueOf(item.get("id"));
			try {
				String virtID = String.valueOf(item.get("virtid"));
				String contentType = String.valueOf(item.get("contenttype"));
				Deployment deployment = createDeployment(deploymentID, virtID, contentType);
				// Only HTTP virts take a stored port. If no positive port is stored,
				// updatePortFromDatabase throws, and the catch below drops the whole row.
				if (VirtItemHelper.isHttpVirt(deployment.getDeploymentSummary().getVirtItem())) {
					updatePortFromDatabase(deploymentID, deployment);
				}

				deployments.put(deploymentID, deployment);
			} catch (Exception e) {
				logger.info("Failed to load Virt with id [" + deploymentID + "] - ignoring; " + e.getMessage());
			}
		}
	}

	/**
	 * Applies the stored port to the deployment and returns it. A value of 0 or less means no
	 * usable port and throws a RuntimeException, which callers catch to skip the row or fall back.
	 * A non-numeric ID throws NumberFormatException.
	 */
	private int updatePortFromDatabase(String deploymentID, Deployment deployment) {
		int port = deploymentDAO.findPortByDeploymentID(Integer.parseInt(deploymentID));
		if (port > 0) {
			deployment.updatePort(port);
		} else {
			throw new RuntimeException("Cannot update port from DB");
		}
		return port;
	}

	/**
	 * Creates a deployment whose virt ID is projectName, with contentType selecting the virt
	 * builder. The order matters: the insert yields the ID, the content is saved under it, the
	 * Deployment is built and registered, the port is stored, and then the port flags are set.
	 * Success returns 201 with the summary.
	 */
	@Override
	public Response postDeployments(HttpServletRequest request, String contentType, String authorization, String projectName, InputStream data) {
		try {
			svpSecurity.validateToken(authorization);
			// A null name throws NullPointerException, and a blank or whitespace-only name fails
			// the next check; respond(e) converts both.
			projectName = Preconditions.checkNotNull(projectName);

			Preconditions.checkArgument(projectName.trim().length() > 0, "Invalid VirtID");
			// This check runs before any row is inserted, so an unsupported type writes nothing.
			if (virtBuilderRegistry.getVirtBuilder(contentType) == null) {
				return SvpServerResponse.respond(HttpURLConnection.HTTP_BAD_REQUEST,
						"Unsupported Content-Type, must be one of [" + StringUtils.join(virtBuilderRegistry.getContentTypes(), ',') + "]");
			}

			// The database assigns the numeric ID that then keys storage, the map and the stored
			// port.
			int dbID = deploymentDAO.insert(projectName, contentType);
			String deploymentID = String.valueOf(dbID);
			// Content is saved before createDeployment, which receives the same ID and storage.
			virtStorage.saveVirt(deploymentID, data);

			Deployment deployment = createDeployment(deploymentID, projectName, contentType);
			deployments.put(deploymentID, deployment);

			deployment = deployments.get(deploymentID);
			// Passing true takes the port from the uploaded content and stores it in the database
			// when it is 0 or more.
			resolveDeploymentPort(deployment, true);

			// Flags in the summary whether the virt's port is already bound and, if so, whether a
			// running deployment holds it. This lets clients see a conflict before starting.
			updatePortInUseStatus(deployment);
			eventBus.postAsync(new VirtDeployedMessage(deployment.getVirt().getName(), System.currentTimeMillis(), request.getRemoteHost()));
			trackDeploymentAction(AnalyticsActions.DEPLOY_VIRT, deployment);
			return SvpServerResponse.jsonOK(JsonOutput.output(deployment.getDeploymentSummary()), HttpURLConnection.HTTP_CREATED);
		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * Only HttpVirt deployments are checked. The "in use by virt" flag is written only when the
	 * port is busy and is otherwise left as it was.
	 */
	private void updatePortInUseStatus(Deployment deployment) {
		if (deployment.getVirt() instanceof HttpVirt) {
			int port = ((HttpVirt) deployment.getVirt()).getPort();
			boolean inUse = !isPortFree(port);
			RemoteVirtState remoteVirt = deployment.getDeploymentSummary().getVirtItem();
			VirtItemHelper.setPortInUse(remoteVirt, inUse);
			if (inUse) {
				VirtItemHelper.setPortInUseByVirt(remoteVirt, isPortInUseByVirt(port));
			}
		}
	}

	/**
	 * Linear scan over every registered deployment. A match needs a running HTTP virt on the same
	 * port.
	 */
	private boolean isPortInUseByVirt(int port) {
		for(Deployment deployment : deployments.values()) {
			if (isRunning(deployment) && deployment.getVirt() instanceof HttpVirt &&
                    ((HttpVirt) deployment.getVirt()).getPort() == port) {
                return true;
            }
		}
		return false;
	}

    /**
     * Synchronizing on the DAO stops two concurrent allocations from reading the same port list
     * and picking the same free port before either writes it back. Non-HTTP virts are left
     * unchanged.
     */
    private void allocatePort(Deployment deployment) throws ReadyApiException {
        synchronized (deploymentDAO) {
            Virt virt = deployment.getVirt();
            if (virt instanceof HttpVirt) {
                int requestedPort = ((HttpVirt) virt).getPort();
                int allocatedPort = findFreePort(requestedPort, deploymentDAO.getPorts());
                setDeploymentPort(deployment, allocatedPort);
                logger.debug("Deployment requested port: {} allocated port: {}", requestedPort, allocatedPort);
            }
        }
    }

	/**
	 * With no recorded ports, returns the requested port if it is free, otherwise the first free
	 * port from 8090. A requested port that is neither recorded nor bound is kept. Otherwise the
	 * gap search walks the list in the DAO's order and only finds real gaps if the list is
	 * ascending. For example, [8090, 8091, 8095] with 8090 requested: 8091 is not above 8091, so
	 * the candidate becomes 8092, which is below 8095, and 8092 is returned if it is free.
	 */
	protected int findFreePort(int port, List<Integer> portsInUse) throws ReadyApiException {
		if (portsInUse == null || portsInUse.size() < 1) {
			return isPortFree(port) ? port : findFreePortFrom(defaultPort);
		}

		if (portsInUse.contains(port) || !isPortFree(port)) {

			// look for a free gap just above one of the ports already in use
			int currentEntry = portsInUse.get(0) + 1;
			for (int i = 1; i < portsInUse.size(); i++) {
				if (portsInUse.get(i) > currentEntry && isPortFree(currentEntry)) {
					return currentEntry;
				}

				currentEntry = portsInUse.get(i) + 1;
			}

			// If no gap was free, the search goes upward from one above the last entry, for
			// example 8096 for [8090, 8091, 8095]. With a single recorded port the loop is skipped
			// and the search starts just above that port.
			currentEntry = findFreePortFrom(currentEntry);
			port = currentEntry;
		}
		return port;
	}

	/**
	 * Any ReadyApiException from the machine service reaches the endpoint's catch.
	 */
	private int findFreePortFrom(Integer startPort) throws ReadyApiException {
        return machineResourceService.findFreePortStartingFrom(startPort);
    }

	private boolean isPortFree(int port) {
		return machineResourceService.isPortFree(port);
	}

	/**
	 * Returns summaries of every registered deployment in map iteration order, which has no
	 * guaranteed order. It adds the allowed number of concurrently running virts and the days
	 * until the license expires.
	 */
	@Override
	public Response getDeployments(HttpServletRequest request, String authorization) {
		try {
			svpSecurity.validateToken(authorization);
			List<DeploymentSummary> deploymentSummaries = new ArrayList<>(deployments.size());
			for (Deployment deployment : deployments.values()) {
				deploymentSummaries.add(deployment.getDeploymentSummary());
			}
			
			long expiryDays = getDaysUntilLicenseExpiration();
			int numberOfVirtsAllowed = VirtServer.getNumberOfRunningVirtsAllowed();

			// These keys, spaces included, become the JSON field names that clients read.
			return SvpServerResponse.jsonOK(JsonOutput.simpleMap(
					"Number of Concurrent Running Virts Allowed", numberOfVirtsAllowed,
					"Deployment Summary List", deploymentSummaries,
					"Expiry Information", expiryDays));
		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * Reads the VirtServer module's license info on every call.
	 */
	private long getDaysUntilLicenseExpiration() {
		return LicenseUtil.getDaysUntilExpiration(licenseManagerServiceFactory.getLicenseManagerServiceForModule(LicensedModule.VirtServer).getLicenseInfo());
	}

	/**
	 * An unknown ID throws DeploymentNotFoundException, which respond(e) converts.
	 */
	@Override
	public Response getDeploymentsByDeploymentID(HttpServletRequest request, String deploymentID, String authorization) {
		try {
			svpSecurity.validateToken(authorization);
			Deployment deployment = findDeployment(deploymentID);

			trackAnalyticsAction(AnalyticsActions.GET_DEPLOYMENT);

			return SvpServerResponse.jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * Replaces a deployment's content while keeping its ID and virt ID. The old Deployment is
	 * stopped, its stored content deleted, its entry removed and released. Then the new content is
	 * saved and a new Deployment registered. portFromBody chooses between the new content's port
	 * and the port already stored in the database.
	 */
	@Override
	public Response putDeploymentsByDeploymentID(HttpServletRequest request, String deploymentID, String contentType, String authorization, boolean portFromBody, InputStream data) {
		try {
			svpSecurity.validateToken(authorization);
			deploymentID = Preconditions.checkNotNull(deploymentID);

			Preconditions.checkArgument(deploymentID.trim().length() > 0, "Invalid DeploymentID");
			if (virtBuilderRegistry.getVirtBuilder(contentType) == null) {
				return SvpServerResponse.respond(HttpURLConnection.HTTP_BAD_REQUEST,
						"Unsupported Content-Type, must be one of [" + StringUtils.join(virtBuilderRegistry.getContentTypes(), ',') + "]");
			}

			// The ID must be numeric for the DAO lookup. The virt ID is read from the database
			// because its row survives deleteDeployment, while the in-memory entry does not.
			int id = Integer.parseInt(deploymentID);
			String virtID = deploymentDAO.findVirtIDByDeploymentID(id);

			// Throws if the ID is not in the map, so only loaded deployments can be replaced. The
			// database row is not touched.
			deleteDeployment(deploymentID);
			virtStorage.saveVirt(deploymentID, data);

			Deployment deployment = createDeployment(deploymentID, virtID, contentType);
			deployments.put(deploymentID, deployment);

			// The port returned here is the one reported in the update summary.
			int port = resolveDeploymentPort(deployment, portFromBody);

			eventBus.postAsync(new VirtReDeployedMessage(deployment.getVirt().getName(), System.currentTimeMillis(), request.getRemoteHost()));
			trackDeploymentAction(AnalyticsActions.UPDATE_VIRT, deployment);
			return SvpServerResponse.jsonOK(JsonOutput.output(new VirtUpdateSummary(deploymentID, virtID, port)));

		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * When portFromBody is true, the port is read from the virt content, stored only if it is 0 or
	 * more, and returned even if negative. Otherwise the stored database port is applied. If that
	 * lookup fails or finds no port above 0, the content's port is returned without being stored
	 * or applied.
	 */
	private int resolveDeploymentPort(Deployment deployment, boolean portFromBody) {
		int port;
		if (portFromBody) {
			port = VirtItemHelper.getPortFrom(deployment.getDeploymentSummary().getVirtItem());
			if (port >= 0) {
				deploymentDAO.updatePort(deployment.getDeploymentID(), port);
			}
		} else {
			try {
				port = updatePortFromDatabase(deployment.getDeploymentID(), deployment);
			} catch (Exception e) {
				port = VirtItemHelper.getPortFrom(deployment.getDeploymentSummary().getVirtItem());
			}
		}
		return port;
	}

	/**
	 * The database is updated first and then the live deployment, so both hold the same port. No
	 * free-port check is made here.
	 */
	private void setDeploymentPort(Deployment deployment, int port) {
		deploymentDAO.updatePort(deployment.getDeploymentID(), port);
		deployment.updatePort(port);
	}

	@Override
	public Response deleteDeploymentsByDeploymentID(HttpServletRequest request, String deploymentID, String authorization) {
		try {
			svpSecurity.validateToken(authorization);
			Deployment deployment = findDeployment(deploymentID);

			// Tracking comes before removal because trackDeploymentAction reads the deployment's
			// virt. The database row is deleted only after the in-memory and stored copies are
			// gone. The response reports port -1.
			trackDeploymentAction(AnalyticsActions.DELETE_DEPLOYMENT, deployment);
			deleteDeployment(deploymentID);
			deploymentDAO.delete(deploymentID);
			eventBus.postAsync(new RemoteVirtRemovedMessage(deployment.getVirt().getName(), System.currentTimeMillis(), request.getRemoteHost()));
			return SvpServerResponse.jsonOK(JsonOutput.output(new VirtUpdateSummary(deploymentID, deployment.getVirt().getVirtID(), -1)));

		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * Shared by the delete and replace endpoints, and it leaves the database row alone. A running
	 * virt is stopped before its content is deleted and release is called.
	 */
	private void deleteDeployment(String deploymentID) throws DeploymentNotFoundException, IOException {
		Deployment deployment = findDeployment(deploymentID);
		if (deployment.getVirtRunner() != null) {
			deployment.stop();
		}

		virtStorage.deleteVirt(deploymentID);
		deployments.remove(deploymentID);
		deployment.release();
	}

	@Override
	public Response getDeploymentsByDeploymentIDResultsLogByTimestamp(HttpServletRequest request, String timestamp, String deploymentID, String authorization) {
		try {
			svpSecurity.validateToken(authorization);
			Deployment deployment = findDeployment(deploymentID);

			// The timestamp must parse as a long. A NumberFormatException is logged and converted
			// by the catch below.
			MessageExchange messageExchange = deployment.getMessageExchangeByTimestamp(Long.valueOf(timestamp));
			if (messageExchange == null) {
				logger.warn("Could not find a MessageExchange with timestamp {}", timestamp);
				// A missing exchange returns 404 and records no analytics.
				return SvpServerResponse.respond(HttpURLConnection.HTTP_NOT_FOUND, "The log entry with the given timestamp does not exist");
			}

			trackDeploymentAction(AnalyticsActions.GET_VIRT_MESSAGE_EXCHANGE, deployment);

			return SvpServerResponse.jsonOK(JsonOutput.output(messageExchange));

		} catch (Exception e) {

			logger.warn("Problem getting MessageExchange", e);

			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * A present virt runner counts as running and gives 412. Otherwise the virt is started, the
	 * event posted, and the updated summary returned.
	 */
	@Override
	public Response putDeploymentsByDeploymentIDStart(HttpServletRequest request, String deploymentID, String authorization, InputStream data) throws Exception {
		try {
			svpSecurity.validateToken(authorization);
			Deployment deployment = findDeployment(deploymentID);
			if (!isRunning(deployment)) {
				deployment.startVirt();
				trackDeploymentAction(AnalyticsActions.START_VIRT, deployment);
				eventBus.postAsync(new HttpRemoteVirtStartMessage(deployment.getVirt().getName(), System.currentTimeMillis(), request.getRemoteHost()));
			} else {
				return SvpServerResponse.respond(HttpURLConnection.HTTP_PRECON_FAILED, "The Virt is already running");
			}

			return SvpServerResponse.jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * Running means a virt runner exists. The start, stop and metadata endpoints rely on this
	 * test.
	 */
	private boolean isRunning(Deployment deployment) {
		if (deployment.getVirtRunner() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Stopping a virt that is not running still returns 200 with the summary, but posts no event
	 * and records no analytics.
	 */
	@Override
	public Response putDeploymentsByDeploymentIDStop(HttpServletRequest request, String deploymentID, String authorization, InputStream body) throws Exception {
		try {
			svpSecurity.validateToken(authorization);
			Deployment deployment = findDeployment(deploymentID);
			if (deployment.getVirtRunner() != null) {
				deployment.stop();
				trackDeploymentAction(AnalyticsActions.STOP_VIRT, deployment);
				eventBus.postAsync(new HttpRemoteVirtStopMessage(deployment.getVirt().getName(), System.currentTimeMillis(), request.getRemoteHost()));
			}

			return SvpServerResponse.jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * Before streaming, the stored content is rewritten from an export of the deployment's live
	 * mock service, so the download reflects its current state.
	 */
	@Override
	public Response getDeploymentsByDeploymentIDVirt(HttpServletRequest request, String deploymentID, String authorization) {
		try {
			svpSecurity.validateToken(authorization);
			Deployment deployment = findDeployment(deploymentID);

			updateVirtFromProject(deployment);
			
			String virtID = deployment.getVirt().getVirtID();

			final InputStream virt = virtStorage.readVirt(deploymentID);

			// The stream is closed once written, also when the write fails.
			StreamingOutput output = new StreamingOutput() {

				@Override
				public void write(OutputStream out) throws IOException, WebApplicationException {
					try (InputStream in = virt) {
						SoapUITools.writeAll(out, in);
					}
				}
			};

			trackDeploymentAction(AnalyticsActions.GET_VIRT, deployment);
			// The download is named after the virt ID with a .zip extension and uses the summary's
			// content type as its media type.
			return Response.ok(output, deployment.getDeploymentSummary().getContentType()).header("content-disposition", "attachment; filename = " + virtID + ".zip").build();
		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}

	}

	/**
	 * Serializes the deployment's remote transactions as a JSON array string with status 200.
	 */
	@Override
	public Response getDeploymentsByDeploymentIDTransactionLog(HttpServletRequest request, String deploymentID, String authorization) throws Exception {
		try {
			svpSecurity.validateToken(authorization);

			Deployment deployment = findDeployment(deploymentID);

			List<?> remoteTransactions = Collections.emptyList();
			if(deployment != null)
				remoteTransactions = new RemoteTransactionLog(deployment.getTransactions()).getRemoteTransactions();

			return Response.status(Response.Status.OK).entity(JsonMapper.getMapper().writeValueAsString(remoteTransactions)).build();

		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * The body is parsed before the token check, so malformed JSON fails before authorization.
	 * Analytics are recorded even when the request is then rejected. A null port means a free port
	 * is allocated; any other port must pass validPort. Changes are refused with 412 while the
	 * virt runs.
	 */
	@Override
	public Response putDeploymentsByDeploymentIDMetadata(HttpServletRequest request, String deploymentID, String authorization, Reader body) throws Exception {
		try {
			Integer portInBody = JsonMapper.readObject(body, DeploymentMetadata.class).getPort();
			svpSecurity.validateToken(authorization);
			Deployment deployment = findDeployment(deploymentID);

			trackDeploymentAction(AnalyticsActions.UPDATE_DEPLOYMENT_METADATA, deployment);

			if (portInBody != null && !Validators.validPort(portInBody)) {
				return SvpServerResponse.respond(HttpURLConnection.HTTP_BAD_REQUEST,
						"Invalid port specified. The port must be a value between 0 and 65535.");
			}

			if (!isRunning(deployment)) {
				if (portInBody == null) {
					allocatePort(deployment);
				} else {
					setDeploymentPort(deployment, portInBody);
				}
			} else {
				return SvpServerResponse.respond(HttpURLConnection.HTTP_PRECON_FAILED, "Metadata can not be updated while the Virt is running");
			}

			return SvpServerResponse.jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

	/**
	 * Only exportProject of the anonymous operation is used; its apply returns null. The exported
	 * file replaces the stored content under the deployment ID.
	 */
	private void updateVirtFromProject(Deployment deployment) throws IOException {
		GenericMockService genericMockService = deployment.getVirt().getGenericMockService();
		ProjectContentToDeploymentIdOperation operation = new ProjectContentToDeploymentIdOperation() {
			@Override
			public DeploymentSummary apply(byte[] bytes) throws Exception {
				return null;
			}
			};
		File exportProject = operation.exportProject(genericMockService);
		virtStorage.updateVirtFromProject(deployment.getDeploymentID(), exportProject);
	}
	
	/**
	 * Every ID-based endpoint looks deployments up here, so an unknown ID always ends as
	 * DeploymentNotFoundException.
	 */
	private Deployment findDeployment(String deploymentID) throws DeploymentNotFoundException {
		Deployment deployment = deployments.get(deploymentID);
		if (deployment == null) {
			throw new DeploymentNotFoundException();
		}

		return deployment;
	}

	private void trackAnalyticsAction(String actionValue) {
		readyApiAnalytics.trackAction(AnalyticsManager.Category.VIRTSERVER, actionValue);
	}
	
	/**
	 * Adds the mock service's analytics strings, so the deployment's virt must still be reachable.
	 * For this reason the delete endpoint tracks before it removes anything.
	 */
	private void trackDeploymentAction(String actionValue, Deployment deployment) {
		readyApiAnalytics.trackAction(AnalyticsManager.Category.VIRTSERVER, actionValue,deployment.getVirt().getGenericMockService().getCompleteAnalyticsStrings());
	}
}
