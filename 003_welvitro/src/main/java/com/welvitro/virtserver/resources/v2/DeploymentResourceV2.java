/*
 * Serves the REST resource for virtual-service deployments. It keeps every loaded deployment in an
 * in-memory map keyed by its database id, mirrors that map in the deployment and tag tables, and
 * stores project files through the virt storage. Construction migrates stored files into the
 * database, loads rows into the map, starts auto-start deployments and reports analytics, so
 * request methods always find a filled map. Request methods validate the token, act on the map and
 * the tables, post an audit event on success or failure, and turn exceptions into responses.
 * Event-bus handlers apply tag changes and deploy, undeploy, start and stop operations
 * synchronized from other servers to the same map.
 */
package com.welvitro.virtserver.resources.v2;

import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.support.SoapUITools;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.inject.Inject;
import com.welvitro.analytics.AnalyticsManager;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.core.analytics.ReadyApiAnalytics;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.core.exception.ReadyApiException;
import com.welvitro.ready.core.utils.MachineResourceService;
import com.welvitro.ready.license.LicenseInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.util.LicenseUtil;
import com.welvitro.ready.ui.validate.Validators;
import com.welvitro.servicev.core.ProjectContentToDeploymentIdOperation;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.DeploymentTag;
import com.welvitro.servicev.core.model.RemoteTransactionLog;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.TcpVirt;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.VirtUpdateSummary;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtAutoStartedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtMetadataUpdatedMessage;
import com.welvitro.servicev.event.VirtRedeployedMessage;
import com.welvitro.servicev.event.tags.DeploymentsTagsUpdatedMessage;
import com.welvitro.servicev.event.tags.TagUpdatedMessage;
import com.welvitro.virtserver.VirtServer;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.dao.TagsDAO;
import com.welvitro.virtserver.db.EncryptionUtils;
import com.welvitro.virtserver.gen.resource.api.v2.DeploymentsApi;
import com.welvitro.virtserver.gen.resource.model.v2.Metadata;
import com.welvitro.virtserver.gen.resource.model.v2.Tag;
import com.welvitro.virtserver.message.SynchronizationOperation;
import com.welvitro.virtserver.message.eventbus.SynchMessageReceivedMessage;
import com.welvitro.virtserver.resources.AnalyticsActions;
import com.welvitro.virtserver.resources.DeploymentNotFoundException;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonMapper;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.resources.model.DeploymentBuilder;
import com.welvitro.virtserver.resources.websocket.SocketOutput;
import com.welvitro.virtserver.security.SvpSecurity;
import com.welvitro.virtserver.storage.FilesToDbMigrator;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;
import com.welvitro.virtserver.virt.impl.VirtCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.skife.jdbi.v2.exceptions.UnableToExecuteStatementException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v1.2/deployments")
@ReadyApiEventHandler
public class DeploymentResourceV2 extends DeploymentsApi {

    private static final Logger logger = LoggerFactory.getLogger(DeploymentResourceV2.class);
    /**
     * Keys of the analytics property maps built by getAnalyticsProperties; virtTypeKey is added
     * per action by the callers.
     */
    private static final String runningVirtsKey = "runningVirts";
    private static final String maxRunningVirtsKey = "maxRunningVirts";
    private static final String deployedVirtsKey = "deployedVirts";
    private static final String versionKey = "version";
    private static final String virtTypeKey = "virtType";
    /**
     * Read once when the class loads and sent with the profile event and every analytics property
     * map.
     */
    private static final String osName = System.getProperty("os.name");
    private static final String javaVersion = System.getProperty("java.version");
    private static final String javaVersionKey = "javaVersion";
    private static final String osKey = "$os";
    /**
     * Passed as the remote host of start and stop audits that come from synchronization rather
     * than from a request.
     */
    private static final String serverSynchronizationKey = "ServerSynchronization";
    /**
     * Name of the environment variable read by shouldLazyLoadVirts; only the value true, in any
     * letter case, turns lazy loading on.
     */
    public static final String VIRT_SERVER_ALWAYS_LAZY_LOAD = "VirtServerAlwaysLazyLoad";

    private final ReadyApiEventBus eventBus;
    private final DeploymentDAO deploymentDao;
    private final TagsDAO tagsDao;
    private final VirtStorage virtStorage;
    private final SvpEngine svpEngine;
    private final SvpSecurity svpSecurity;
    private final VirtBuilderRegistry virtBuilderRegistry;
    private final MachineResourceService machineResourceService;
    private final ReadyApiAnalytics analytics;
    private final ConfigurationContainer configurationContainer;
    private final LicenseManagerServiceFactory licenseManagerServiceFactory;
    /**
     * Loaded deployments keyed by the decimal string of their database id, e.g. id 42 under "42".
     * It is a concurrent map because request threads and event-bus handlers both read and change
     * it.
     */
    private final Map<String, Deployment> deployments = new ConcurrentHashMap<>();
    private final ProductInfo productInfo;
    /**
     * Read once in the constructor for the VirtServer module; hasTooManyAutoStartVirts asks the
     * factory again instead of using this field.
     */
    private final LicenseInfo licenseInfo;
    private final VirtCache virtCache;

    /**
     * The order of steps matters: licenseInfo must be set before trackProfile reads it, the
     * migration must run before loadDeployments so migrated rows are found, and autoStartVirts
     * walks the map that loadDeployments fills, so the START_SERVER event already counts the virts
     * just started.
     */
    @Inject
    public DeploymentResourceV2(DeploymentDAO deploymentDao, TagsDAO tagsDao, VirtStorage virtStorage, SvpEngine svpEngine, SvpSecurity svpSecurity,
                                VirtBuilderRegistry virtBuilderRegistry, MachineResourceService machineResourceService, ReadyApiAnalytics analytics,
                                ConfigurationContainer configurationContainer, ReadyApiEventBus eventBus,
                                LicenseManagerServiceFactory licenseManagerServiceFactory,
                                FilesToDbMigrator filesToDbMigrator, ProductInfo productInfo, VirtCache virtCache) {
        this.deploymentDao = deploymentDao;
        this.tagsDao = tagsDao;
        this.virtStorage = virtStorage;
        this.svpEngine = svpEngine;
        this.svpSecurity = svpSecurity;
        this.virtBuilderRegistry = virtBuilderRegistry;
        this.machineResourceService = machineResourceService;
        this.analytics = analytics;
        this.configurationContainer = configurationContainer;
        this.licenseManagerServiceFactory = licenseManagerServiceFactory;
        this.eventBus = eventBus;
        this.productInfo = productInfo;
        this.licenseInfo = licenseManagerServiceFactory.
                getLicenseManagerServiceForModule(LicensedModule.VirtServer).getLicenseInfo();
        this.virtCache = virtCache;

        trackProfile();

        filesToDbMigrator.migrate();
        loadDeployments(deploymentDao);
        autoStartVirts();
        analytics.trackAction(AnalyticsManager.Category.VIRTSERVER, AnalyticsActions.START_SERVER, getAnalyticsProperties());
    }

    private void trackProfile() {
        Map<String, String> properties = new HashMap<>();
        properties.put("company", licenseInfo.getOrganization());
        properties.put("licenseID", licenseInfo.getLicenseId());
        properties.put("proLicense", String.valueOf(licenseInfo.isProfessionalLicense()));
        properties.put(javaVersionKey, javaVersion);
        properties.put(osKey, osName);
        analytics.trackAction(AnalyticsManager.Category.MIXPANEL_PROFILE, null, properties);
    }

    /**
     * Builds a new mutable map on each call so callers can add the virt type without touching
     * shared state. With 5 loaded deployments of which 2 have a virt runner, runningVirts is "2"
     * and deployedVirts is "5".
     */
    private Map<String, String> getAnalyticsProperties() {
        Map<String, String> properties = new HashMap<>();
        properties.put(versionKey, productInfo.getVersion());
        properties.put(runningVirtsKey, String.valueOf(deployments.values().stream().filter(this::isRunning).count()));
        properties.put(maxRunningVirtsKey, String.valueOf(licenseInfo.getNumberOfAllowedRunningVirts()));
        properties.put(deployedVirtsKey, String.valueOf(deployments.size()));
        properties.put(javaVersionKey, javaVersion);
        properties.put(osKey, osName);
        return properties;
    }

    /**
     * Runs once at startup over every loaded deployment. Each deployment has its own try, so a
     * virt that fails to start is logged and the loop goes on. Each started virt posts an audit
     * message and an auto-start message with the loopback address as host, because no request
     * exists here.
     */
    private void autoStartVirts() {
        int startedVirts = 0;
        for (Deployment deployment : deployments.values()) {
            try {
                if (shouldAutoStart(deployment)) {
                    deployment.startVirt();
                    startedVirts++;
                    AuditMessage auditMessage = new AuditMessage(deployment.getVirt().getName(), Instant.now(),
                            "127.0.0.1", deployment.getDeploymentSummary().getUserId(), Long.parseLong(deployment.getDeploymentID()),
                            "Virt auto started at server startup", AuditLog.ActivityType.AUTO_START,
                            AuditLog.ActivityResult.SUCCESS);
                    eventBus.postAsync(auditMessage);

                    long deploymentIdLong = Long.parseLong(deployment.getDeploymentID());
                    String virtName = deployment.getVirt().getName();
                    eventBus.postAsync(new VirtAutoStartedMessage(deployment.getDeploymentSummary().getUserId(),
                            Instant.now(), virtName, deploymentIdLong, AuditLog.ActivityResult.SUCCESS, "127.0.0.1"));
                }
            } catch (SvpException e) {
                // SvpException is only warned with its message, while any other exception is
                // logged at error level with its stack trace.
                logger.warn("Couldn't start the virtual service {} on VirtServer startup due to error: {}",
                        deployment.getDeploymentID(), e.getMessage());
            } catch (Exception e) {
                logger.error(new StringBuilder().append("Unexpected error while starting the virtual service ")
                        .append(deployment.getVirt().getName()).toString(), e);
            }
        }
        logger.info("{} virtual service(s) started automatically", startedVirts);
    }

    /**
     * The stored autostart column decides, not the deployment object; a non-numeric id throws
     * NumberFormatException, which autoStartVirts catches per deployment.
     */
    private boolean shouldAutoStart(Deployment deployment) {
        return deploymentDao.getAutoStartForDeploymentID(Long.parseLong(deployment.getDeploymentID()));
    }

    /**
     * Every deployment is built here with the shared engine, storage, builder registry and
     * configuration; build may throw, and callers rely on that to skip a row or undo an insert.
     */
    private Deployment buildDeployment(String deploymentId, String virtId, String userId, String contentType, String projectPassword) throws Exception {
        return DeploymentBuilder.create()
                .deploymentID(deploymentId)
                .virtServerConfiguration(configurationContainer)
                .virtID(virtId)
                .userID(userId)
                .contentType(contentType)
                .projectPassword(projectPassword)
                .svpEngine(svpEngine)
                .virtStorage(virtStorage)
                .virtBuilderRegistry(virtBuilderRegistry)
                .build();
    }

    /**
     * Builds a deployment for each fetched row and keeps the ones that load; a failing row stays
     * in the table but not in the map. The local list shadows the map field, which is why the put
     * goes through this.
     */
    private void loadDeployments(DeploymentDAO deploymentDao) {
        List<Map<String, Object>> deployments = fetchDeploymentRows(deploymentDao);

        deployments.forEach(deploymentRow -> {
            // The id column becomes the map key through String.valueOf, e.g. a Long 7 becomes "7".
            String deploymentId = String.valueOf(deploymentRow.get("id"));
            final Optional<Deployment> deployment = loadDeployment(deploymentId, deploymentRow);
            deployment.ifPresent(d ->
                    this.deployments.put(deploymentId, d)
            );
        });
    }

    private List<Map<String, Object>> fetchDeploymentRows(DeploymentDAO deploymentDao) {
        // When lazy loading is enabled, only the ReadyAPI projects are loaded up front.
        List<Map<String, Object>> deployments;
        if (shouldLazyLoadVirts()) {
            deployments = deploymentDao.findAllReadyApiProjects();
        } else {
            deployments = deploymentDao.findAll();
        }
        return deployments;
    }

    /**
     * Read from the environment on every call, not cached; an unset variable or any other value,
     * e.g. "yes", gives false.
     */
    public static boolean shouldLazyLoadVirts() {
        return "true".equalsIgnoreCase(System.getenv(VIRT_SERVER_ALWAYS_LAZY_LOAD));
    }

    /**
     * True only under lazy loading and when the content type contains swagger in any letter case;
     * a null content type is treated as empty and gives false.
     */
    private static boolean isSwaggerVirt(String contentType) {
        return shouldLazyLoadVirts() && StringUtils.defaultString(contentType).toLowerCase().contains("swagger");
    }

    /**
     * Maps one table row to a deployment. Columns are read by lowercase name and passed through
     * String.valueOf, so a null column becomes the text "null"; the stored project password is
     * decrypted only when present. Any failure, including a null row, is logged at info level and
     * yields empty, so callers skip the id.
     */
    private Optional<Deployment> loadDeployment(String deploymentId, Map<String, Object> deploymentRow) {
        try {
            final Deployment deployment = buildDeployment(deploymentId,
                    String.valueOf(deploymentRow.get("virtid")),
                    String.valueOf(deploymentRow.get("userid")),
                    String.valueOf(deploymentRow.get("contenttype")),
                    deploymentRow.get("projectpassword") == null ? null : EncryptionUtils.decrypt(String.valueOf(deploymentRow.get("projectpassword")))
            );
            // Only HTTP virts take a stored port; a null port column throws and so drops the whole
            // deployment from the load.
            if (VirtItemHelper.isHttpVirt(deployment.getDeploymentSummary().getVirtItem())) {
                applyStoredPort(deploymentId, deployment);
            }
            applyAutoStart(deploymentRow, deployment);
            applyDateDeployed(deploymentRow, deployment);
            applyTotalTimeRunning(deploymentRow, deployment);
            applyLastStarted(deploymentRow, deployment);
            applyTags(deploymentId, deployment);
            return Optional.of(deployment);
        } catch (Exception e) {
            logger.info(new StringBuilder()
                    .append("Failed to load the virtual service with the id [")
                    .append(deploymentId)
                    .append("] - ignoring; ")
                    .append(e.getMessage())
                    .toString());
            return Optional.empty();
        }
    }

    private void applyLastStarted(Map<String, Object> deploymentRow, Deployment deployment) {
        // A null laststarted column sets the start time to 0 epoch milliseconds.
        final Instant lastStarted = (Instant) deploymentRow.get("laststarted");
        deployment.getDeploymentSummary().getVirtItem().setStartTime(lastStarted != null ? lastStarted.toEpochMilli() : 0L);
    }

    private void applyTotalTimeRunning(Map<String, Object> deploymentRow, Deployment deployment) {
        // The column is cast straight to Long, so a null value is passed on as null.
        deployment.getDeploymentSummary().getVirtItem().setTotalTimeRunning((Long) deploymentRow.get("totaltimerunning"));
    }

    private void applyDateDeployed(Map<String, Object> deploymentRow, Deployment deployment) {
        deployment.getDeploymentSummary().setDateDeployed((Instant) deploymentRow.get("datedeployed"));
    }

    private void applyAutoStart(Map<String, Object> deploymentRow, Deployment deployment) {
        final Boolean autoStart = (Boolean) deploymentRow.get("autostart");
        deployment.updateAutoStart(autoStart);
    }

    /**
     * Replaces the virt item's tags with the ones linked in the tags table for this id.
     */
    private void applyTags(String deploymentId, Deployment deployment) {
        List tags = tagsDao.findTagsByDeploymentID(Long.parseLong(deploymentId));
        deployment.getDeploymentSummary().getVirtItem().setTags(tags);
    }

    /**
     * Returns the stored port and copies it into the deployment only when positive, e.g. 8089 is
     * applied while 0 keeps the project's port. A null column throws, which loadDeployment turns
     * into a skipped row and resolvePort into a fallback.
     */
    private int applyStoredPort(String deploymentId, Deployment deployment)
            throws Exception {
        final Integer port = deploymentDao.findPortByDeploymentID(Long.parseLong(deploymentId));
        if (port == null) {
            throw new Exception("Cannot update port from DB");
        }
        if (port > 0) {
            deployment.updatePort(port);
        }
        return port;
    }

    /**
     * Extracts the user name from a Basic Authorization header for the failure audits, where no
     * validated user id is at hand. The prefix matches in any letter case; the rest is
     * Base64-decoded with the platform charset and cut at the first colon, so decoded text user:pw
     * gives user and text without a colon is returned whole. A missing or non-Basic header gives
     * an empty string.
     */
    static String getBasicAuthUsername(HttpServletRequest httpServletRequest) {
        final String basicPrefix = "Basic ";
        final String header = httpServletRequest.getHeader("Authorization");
        if (header != null && header.length() >= basicPrefix.length() && header.substring(0, basicPrefix.length()).equalsIgnoreCase(basicPrefix)) {

            byte[] encodedUsernamePasswordBytes = header.substring(basicPrefix.length()).getBytes();
            byte[] usernamePasswordBytes = Base64.decodeBase64(encodedUsernamePasswordBytes);
            String usernamePassword = new String(usernamePasswordBytes);

            int separatorIndex = usernamePassword.indexOf(":");
            return separatorIndex >= 0 ? usernamePassword.substring(0, separatorIndex) : usernamePassword;
        }
        return "";
    }

    /**
     * Stores a new deployment: it resolves the password, validates the token and virt id, rejects
     * an unknown content type with 400, inserts the row and saves the upload under the new id.
     * Under lazy loading a Swagger project is only stored; otherwise the deployment is built,
     * mapped, given its project's port, checked for port conflicts and the auto-start limit, and
     * maybe auto-started. The answer is 201 with the summary.
     */
    @Override
    public Response createDeployment(InputStream projectFile, String virtID, String projectPassword, String contentType, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        // Stays -1 until the insert succeeds, so the catch block deletes a row only when one
        // exists.
        long insertedId = -1;
        try {
            final String resolvedProjectPassword = resolveProjectPassword(projectPassword, httpServletRequest);

            String userID = svpSecurity.validateToken(httpServletRequest);

            // checkNotNull throws NullPointerException for a missing id and checkArgument
            // IllegalArgumentException for a blank one such as "  "; both end in the catch block.
            Preconditions.checkArgument(!Preconditions.checkNotNull(virtID).trim().isEmpty(), "Invalid VirtID");

            if (virtBuilderRegistry.getVirtBuilder(contentType) == null) {
                VirtDeployedMessage virtDeployedMessage = new VirtDeployedMessage(
                    "", java.time.Instant.now(), -1, getBasicAuthUsername(httpServletRequest),
                    "Non-existing Content-Type", httpServletRequest.getRemoteHost(),
                    AuditLog.ActivityResult.FAILURE);
                eventBus.postAsync(virtDeployedMessage);
                return SvpServerResponse.respond(HttpURLConnection.HTTP_BAD_REQUEST,
                        "Unsupported Content-Type, must be one of [" + StringUtils.join(virtBuilderRegistry.getContentTypes(), ',') + "]");
            }

            // The project password is stored encrypted; the returned key becomes the deployment
            // id.
            final long uniqueIdentifier = deploymentDao.insert(virtID, contentType, userID, EncryptionUtils.encrypt(resolvedProjectPassword));
            String deploymentId = String.valueOf(uniqueIdentifier);
            insertedId = uniqueIdentifier;

            // Read back from the table so the response carries the database's deploy date.
            final Instant dateDeployed = deploymentDao.getDateDeployedForDeploymentID(uniqueIdentifier);

            virtStorage.saveVirt(deploymentId, projectFile);

            if (isSwaggerVirt(contentType)) {
                // The lazily handled project is answered from a summary built from the virt id
                // alone; nothing is added to the map and no port is resolved.
                final DeploymentSummary deploymentSummary = new DeploymentSummary(new RemoteVirtState(virtID), contentType, deploymentId, userID, null);
                deploymentSummary.setDateDeployed(dateDeployed);
                return SvpServerResponse.jsonOK(JsonOutput.output(deploymentSummary), HttpURLConnection.HTTP_CREATED);
            } else {
                final Deployment deployment = buildDeployment(deploymentId, virtID, userID, contentType, resolvedProjectPassword);
                deployments.put(deploymentId, deployment);
                // Read back from the map right after the put, so the later steps work on the
                // instance the map holds.
                final Deployment mappedDeployment = deployments.get(deploymentId);
                // Passing true makes resolvePort take the port from the project's virt item and
                // write it to the table when it is not negative.
                int port = resolvePort(mappedDeployment, true);
                updatePortStatus(mappedDeployment);
                final DeploymentSummary deploymentSummary = mappedDeployment.getDeploymentSummary();
                deploymentSummary.setDateDeployed(dateDeployed);

                final RemoteVirtState virtItem = deploymentSummary.getVirtItem();
                final boolean autoStart = VirtItemHelper.isAutoStartVirt(virtItem);
                // The stored auto-start flag comes from the project's virt item, and it is written
                // before hasTooManyAutoStartVirts counts the table rows.
                deploymentDao.setAutoStartForDeploymentID((int) uniqueIdentifier, autoStart);
                // The conflict flag is set only for an auto-start virt whose port another
                // auto-start deployment, this one excluded, already declares; the limit flag only
                // when the auto-start rows exceed the license limit.
                VirtItemHelper.setAutoStartPortConflict(virtItem,
                        autoStart &&
                                isPortUsedBy(port, new AutoStartedVirtPredicate(mappedDeployment.getDeploymentID())));
                VirtItemHelper.setTooManyAutoStartVirts(virtItem,
                        autoStart && hasTooManyAutoStartVirts());
                // Starts the virt only when auto-start is set and no running HTTP virt holds the
                // port; a clash posts a failure audit inside tryAutoStart and the deployment stays
                // stopped.
                if(tryAutoStart(port, autoStart, userID, mappedDeployment.getVirt().getName(), Long.parseLong(deploymentId))) {
                    mappedDeployment.startVirt();
                    VirtAutoStartedMessage virtAutoStartedMessage = new VirtAutoStartedMessage(userID, Instant.now(),
                            mappedDeployment.getVirt().getName(), Long.parseLong(deploymentId),
                            AuditLog.ActivityResult.SUCCESS, "");
                    eventBus.postAsync(virtAutoStartedMessage);
                }
                Map<String, String> properties = getAnalyticsProperties();
                properties.put(virtTypeKey, deploymentSummary.getVirtItem().getVirtType());
                analytics.trackAction(AnalyticsManager.Category.VIRTSERVER, AnalyticsActions.DEPLOY_VIRT, properties);

                VirtDeployedMessage virtDeployedMessage = new VirtDeployedMessage(
                    mappedDeployment.getVirt().getName(), dateDeployed, uniqueIdentifier, userID, "",
                    httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.SUCCESS);
                eventBus.postAsync(virtDeployedMessage);

                return SvpServerResponse.jsonOK(
                    JsonOutput.output(deploymentSummary),
                    HttpURLConnection.HTTP_CREATED
                );
            }
        } catch (Exception e) {
            // a row whose project could not be saved or built is removed again
            if (insertedId > 0 && !deployments.containsKey(String.valueOf(insertedId))) {
                deploymentDao.delete(insertedId);
            }
            // The failure audit uses id -1 and the Basic header's user name, because the token
            // check or the insert may not have succeeded.
            VirtDeployedMessage virtDeployedMessage = new VirtDeployedMessage(
                    "", java.time.Instant.now(), -1, getBasicAuthUsername(httpServletRequest), e.getMessage(),
                    httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.FAILURE);
            eventBus.postAsync(virtDeployedMessage);
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * The id must be in the map; an id that is not loaded fails with NullPointerException rather
     * than DeploymentNotFoundException.
     */
    public DeploymentSummary getDeploymentSummary(long deploymentId) {
        return deployments.get(String.valueOf(deploymentId)).getDeploymentSummary();
    }

    /**
     * Returns true only when autoStart is set and isPortUsedBy finds no running HTTP virt on the
     * port. A busy port posts a failure auto-start audit and returns false; autoStart false
     * returns false with no message. It starts nothing itself.
     */
    private boolean tryAutoStart(int port, boolean autoStart, String userId, String virtName, Long deploymentId) {
        if (autoStart) {
            if (isPortUsedBy(port, new RunningVirtPredicate())) {
                VirtAutoStartedMessage auditMessage = new VirtAutoStartedMessage(userId,
                    java.time.Instant.now(), virtName,
                    deploymentId, AuditLog.ActivityResult.FAILURE, "Port occupied");
                eventBus.postAsync(auditMessage);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Only HTTP virts are checked. The machine check sets portInUse, and only a busy port also
     * sets portInUseByVirt, telling whether a running deployment's HTTP virt holds it; e.g. port
     * 8080 taken by another program gives in use true and by virt false.
     */
    private void updatePortStatus(Deployment deployment) {
        if (deployment.getVirt() instanceof HttpVirt) {
            final int port = ((HttpVirt) deployment.getVirt()).getPort();
            boolean inUse = !isPortFree(port);
            final RemoteVirtState virtItem = deployment.getDeploymentSummary().getVirtItem();
            VirtItemHelper.setPortInUse(virtItem, inUse);
            if (inUse) {
                VirtItemHelper.setPortInUseByVirt(virtItem, isPortUsedBy(port, new RunningVirtPredicate()));
            }
        }
    }

    /**
     * Scans the whole map and matches only deployments the predicate accepts whose virt is an HTTP
     * virt on the same port, so TCP and other virt types never count.
     */
    private boolean isPortUsedBy(int port, Predicate<Deployment> predicateOfRelatedVirt) {
        for (Deployment deployment : deployments.values()) {
            if (predicateOfRelatedVirt.apply(deployment)) {
                if (deployment.getVirt() instanceof HttpVirt &&
                        ((HttpVirt) deployment.getVirt()).getPort() == port) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs only for TCP virts. The lock on the DAO keeps two allocations in this server from
     * reading the same used ports and picking the same one. Ports below the virt's default
     * starting port are dropped first, so only ports in its range count as taken.
     */
    private void allocateDeploymentPort(Deployment deploymentById, String remoteHost, String userID) throws ReadyApiException {
        synchronized (deploymentDao) {
            final Virt virt = deploymentById.getVirt();
            if (virt instanceof TcpVirt) {
                TcpVirt deployedVirt = (TcpVirt) virt;
                // the deployment's port, or start looking for an available port:
                final int deployedVirtDefinedPort = deployedVirt.getPort();
                final List<Integer> usedPorts = deploymentDao.getPorts().stream().filter(port -> port >= deployedVirt.getDefaultStartingPort())
                        .collect(Collectors.toList());
                final int port = findAvailablePort(deployedVirtDefinedPort, deployedVirt.getDefaultStartingPort(), usedPorts);

                updatePortAndNotify(deploymentById, port, remoteHost, userID);
                logger.debug("Deployment requested port {} allocated port {}", deployedVirtDefinedPort, port);
            }
        }
    }

    // Returns the requested port if it is free and not used by a deployment, otherwise the first free gap
    // between the used ports, or a free port after the last one.
    int findAvailablePort(int startFrom, int defaultStartingPort, List<Integer> usedPorts) throws ReadyApiException {
        // With no used ports the requested port is kept when the machine has it free; otherwise
        // the machine search starts at the default starting port.
        if (usedPorts == null || usedPorts.isEmpty()) {
            return isPortFree(startFrom) ? startFrom : findFreePort(defaultStartingPort);
        }

        // The gap search walks the list in its given order. For request 8080 with used ports 8080,
        // 8081, 8083: 8080 is taken, the candidate starts at 8081, becomes 8082 after 8081, and
        // 8082 is returned because 8083 lies above it and the machine has 8082 free; if not, the
        // candidate becomes 8084 and the machine search starts there.
        if (usedPorts.contains(startFrom) || !isPortFree(startFrom)) {
            int availablePort = usedPorts.get(0) + 1;
            for (int i = 1; i < usedPorts.size(); i++) {
                if (usedPorts.get(i) > availablePort) {
                    if (isPortFree(availablePort)) {
                        return availablePort;
                    }
                }
                availablePort = usedPorts.get(i) + 1;
            }
            return findFreePort(availablePort);
        } else {
            return startFrom;
        }
    }

    private int findFreePort(Integer port) throws ReadyApiException {
        return machineResourceService.findFreePortStartingFrom(port);
    }

    private boolean isPortFree(int port) {
        return machineResourceService.isPortFree(port);
    }

    /**
     * Removes every whitespace run, so "Deployment Summary List" becomes "DeploymentSummaryList"
     * for the flat labels.
     */
    private String removeWhitespace(String string) {
        return string.replaceAll("\\s+", "");
    }

    /**
     * Lists the summaries of loaded deployments whose virt id starts with the given prefix, or all
     * of them for a null prefix, with the licensed running limit and the license days left. Under
     * lazy loading, a virt id with no exact match among loaded deployments is looked up in the
     * table and reported from its row without being built.
     */
    private StreamingOutput getDeploymentSummaries(String expectedVirtId, Boolean flat) {
        List<DeploymentSummary> deploymentSummaries = new ArrayList<>(deployments.size());
        Set<String> deploymentVirtIds = new HashSet<>();
        for (Deployment deployment : deployments.values()) {
            // A prefix match, so the filter "abc" also selects virt id "abcd".
            if (expectedVirtId != null && !deployment.getDeploymentSummary().getVirtID().startsWith(expectedVirtId)) {
                continue;
            }
            deploymentSummaries.add(deployment.getDeploymentSummary());
            deploymentVirtIds.add(deployment.getDeploymentSummary().getVirtID());
        }
        if (shouldLazyLoadVirts() && expectedVirtId != null) {
            // The check needs the exact id; a loaded deployment matching only by prefix does not
            // prevent the table lookup.
            if (!deploymentVirtIds.contains(expectedVirtId)) {
                final Map<String, Object> virtRow = deploymentDao.findVirtByVirtid(expectedVirtId);
                if (virtRow != null) {
                    final DeploymentSummary deploymentSummary = new DeploymentSummary(new RemoteVirtState(expectedVirtId),
                            String.valueOf(virtRow.get("contenttype")), String.valueOf(virtRow.get("id")), String.valueOf(virtRow.get("userid")), null);
                    deploymentSummary.setDateDeployed((Instant) virtRow.get("datedeployed"));
                    deploymentSummaries.add(deploymentSummary);
                }
            }
        }
        final long licenseDaysLeft = getLicenseDaysLeft();
        final int numberOfRunningVirtsAllowed = VirtServer.getNumberOfRunningVirtsAllowed();
        // flat true uses whitespace-free labels and the flat JSON writer; null or false keeps the
        // spaced labels in a simple map.
        if (flat != null && flat) {
            final String numberOfConcurrentRunningVirtAllowedLabel = removeWhitespace(
                    "Number of Concurrent Running Virts Allowed");
            final String deploymentSummariesLabel = removeWhitespace(
                    "Deployment Summary List");
            final String expiryInformationLabel = removeWhitespace(
                    "Expiry Information");
            return JsonOutput.flatDeploymentResourceMap(
                    numberOfConcurrentRunningVirtAllowedLabel, numberOfRunningVirtsAllowed,
                    deploymentSummariesLabel, deploymentSummaries,
                    expiryInformationLabel, licenseDaysLeft);
        } else {
            return JsonOutput.simpleMap(
                    "Number of Concurrent Running Virts Allowed", numberOfRunningVirtsAllowed,
                    "Deployment Summary List", deploymentSummaries,
                    "Expiry Information", licenseDaysLeft);
        }
    }

    /**
     * Returns null when the id is not loaded; the request methods use getDeploymentOrThrow
     * instead.
     */
    public Deployment getDeployment(String deploymentID) {
        return deployments.get(deploymentID);
    }

    @Override
    public Response getDeployments(String expectedVirtId, Boolean flat, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            svpSecurity.validateToken(httpServletRequest);
            return SvpServerResponse.jsonOK(getDeploymentSummaries(expectedVirtId, flat));
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    private long getLicenseDaysLeft() {
        return LicenseUtil.getDaysUntilExpiration(licenseInfo);
    }

    /**
     * Only the map is searched, so an id stored in the table but not loaded gives
     * DeploymentNotFoundException.
     */
    @Override
    public Response getDeployment(String deploymentId, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            svpSecurity.validateToken(httpServletRequest);
            final Deployment deploymentById = getDeploymentOrThrow(deploymentId);
            return SvpServerResponse.jsonOK(JsonOutput.output(deploymentById.getDeploymentSummary()));
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Replaces a deployment's project under the same id: the old deployment is stopped and
     * removed, the new file saved and the activity recorded. Unless it is a lazily handled Swagger
     * project, a new deployment is then built, mapped, given a port and tags, checked for
     * conflicts and maybe auto-started. The response carries the port, or -1 on the lazy path.
     */
    @Override
    public Response updateDeployment(String deploymentId, InputStream projectFile, Boolean autoStart, String projectPassword, String contentType,
                                     SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            final String userId = svpSecurity.validateToken(httpServletRequest);
            Preconditions.checkArgument(!Preconditions.checkNotNull(deploymentId).trim().isEmpty(), "Invalid DeploymentID");

            final String resolvedProjectPassword = resolveProjectPassword(projectPassword, httpServletRequest);

            if (virtBuilderRegistry.getVirtBuilder(contentType) == null) {
                // getVirtName returns "" when the id is not loaded. Long.parseLong throws on a
                // non-numeric id, and the catch block below audits that with id -1.
                VirtRedeployedMessage virtRedeployedMessage = new VirtRedeployedMessage(
                    getVirtName(deploymentId), java.time.Instant.now(), Long.parseLong(deploymentId),
                    getBasicAuthUsername(httpServletRequest), "Non-existing Content-Type",
                    httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.FAILURE);
                eventBus.postAsync(virtRedeployedMessage);

                return SvpServerResponse.respond(HttpURLConnection.HTTP_BAD_REQUEST,
                        "Unsupported Content-Type, must be one of [" + StringUtils.join(virtBuilderRegistry.getContentTypes(), ',') + "]");
            }
            final long deploymentIdLong = Long.parseLong(deploymentId);

            // The virt id comes from the table, not from the uploaded project, so the rebuilt
            // deployment keeps it.
            String virtId = deploymentDao.findVirtIDByDeploymentID(deploymentIdLong);
            // Stops and releases the old deployment and deletes its stored project before the new
            // file is saved under the same id; an id not loaded throws unless lazy loading is on.
            removeDeployment(deploymentId);
            virtStorage.saveVirt(deploymentId, projectFile);
            deploymentDao.updateDeploymentActivityNow(deploymentIdLong, userId);
            final Instant dateDeployed = deploymentDao.getDateDeployedForDeploymentID(deploymentIdLong);

            if (isSwaggerVirt(contentType)) {
                // The lazy path answers with port -1 and builds no deployment.
                final VirtUpdateSummary updateSummary = new VirtUpdateSummary(deploymentId,
                        virtId, -1, userId, dateDeployed);
                return SvpServerResponse.jsonOK(JsonOutput.output(updateSummary));
            } else {
                final Deployment deployment = buildDeployment(deploymentId, virtId, userId, contentType,
                        resolvedProjectPassword);
                deployment.getDeploymentSummary().setDateDeployed(dateDeployed);
                this.deployments.put(deploymentId, deployment);

                // autoStart true takes the port from the new project and stores it; false or null,
                // via BooleanUtils, keeps the port stored in the table and falls back to the
                // project's port when none is stored.
                final int port = resolvePort(deployment, BooleanUtils.toBoolean(autoStart));

                final RemoteVirtState virtItem = deployment.getDeploymentSummary().getVirtItem();
                final boolean isAutoStartVirt = VirtItemHelper.isAutoStartVirt(virtItem);
                // The stored auto-start flag follows the new project's virt item, not the
                // request's autoStart parameter.
                deploymentDao.setAutoStartForDeploymentID(deploymentIdLong, isAutoStartVirt);
                // Tags are reloaded from the table onto the newly built deployment.
                applyTags(deploymentId, deployment);

                VirtUpdateSummary updateSummary = new VirtUpdateSummary(deploymentId,
                        virtId, port, userId, dateDeployed);

                updateSummary.setAutoStart(isAutoStartVirt);
                updateSummary.setAutoStartPortConflict(isAutoStartVirt &&
                        isPortUsedBy(port, new AutoStartedVirtPredicate(deployment.getDeploymentID())));
                updateSummary.setTooManyAutoStartVirts(isAutoStartVirt &&
                        hasTooManyAutoStartVirts());

                if (tryAutoStart(port, isAutoStartVirt, userId, deployment.getVirt().getName(), Long.parseLong(deploymentId))) {
                    deployment.startVirt();
                    eventBus.postAsync(new VirtAutoStartedMessage(userId, dateDeployed, getVirtName(deploymentId),
                            Long.parseLong(deploymentId), AuditLog.ActivityResult.SUCCESS, ""));
                }
                VirtRedeployedMessage virtRedeployedMessage = new VirtRedeployedMessage(
                    deployment.getVirt().getName(), dateDeployed, deploymentIdLong, userId, "",
                    httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.SUCCESS);
                eventBus.postAsync(virtRedeployedMessage);

                return SvpServerResponse.jsonOK(JsonOutput.output(updateSummary));
            }
        } catch (Exception e) {
            // A non-numeric id is audited with deployment id -1.
            VirtRedeployedMessage virtRedeployedMessage = new VirtRedeployedMessage(
                getVirtName(deploymentId), java.time.Instant.now(), NumberUtils.toLong(deploymentId, -1),
                getBasicAuthUsername(httpServletRequest), e.getMessage(),
                httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.FAILURE);
            eventBus.postAsync(virtRedeployedMessage);

            return SvpServerResponse.respond(e);
        }
    }

    /**
     * The form parameter wins; the projectPassword header is used only when the parameter is null
     * and the header is not blank. The result is URL-decoded as UTF-8, so a%20b and a+b both
     * become "a b", and null stays null.
     */
    private String resolveProjectPassword(String projectPassword, HttpServletRequest httpServletRequest) throws UnsupportedEncodingException {
        if (projectPassword == null && StringUtils.isNotBlank(httpServletRequest.getHeader("projectPassword"))) {
            projectPassword = httpServletRequest.getHeader("projectPassword");
        }
        projectPassword = projectPassword == null ? null : URLDecoder.decode(projectPassword, "UTF-8");
        return projectPassword;
    }

    /**
     * Compares the count of auto-start rows with the licensed running limit strictly: with a limit
     * of 2, three auto-start rows give true and two give false. Callers store the deployment's own
     * flag first, so the count includes it.
     */
    private boolean hasTooManyAutoStartVirts() {
        int numberOfAllowedRunningVirts = licenseManagerServiceFactory.
                getLicenseManagerServiceForModule(LicensedModule.VirtServer).getNumberOfAllowedRunningVirts();
        int autoStartedVirts = deploymentDao.countNumberOfAutoStartedVirts();
        if (autoStartedVirts > numberOfAllowedRunningVirts) {
            return true;
        }
        return false;
    }

    /**
     * autoStart true reads the port from the virt item and writes it to the table unless negative.
     * Otherwise the stored port is used, applied only when positive, and a missing stored port
     * falls back to the virt item's port with nothing written.
     */
    private int resolvePort(Deployment deployment, boolean autoStart) throws ReadyApiException {
        final int port;
        if (autoStart) {
            port = VirtItemHelper.getPortFrom(deployment.getDeploymentSummary().getVirtItem());
            if (port >= 0) {
                deploymentDao.updatePort(Integer.valueOf(deployment.getDeploymentID()), port);
            }
        } else {
            try {
                port = applyStoredPort(deployment.getDeploymentID(), deployment);
            } catch (Exception e) {
                return VirtItemHelper.getPortFrom(deployment.getDeploymentSummary().getVirtItem());
            }
        }
        return port;
    }

    /**
     * The former port is read before it is overwritten so the audit can say e.g. "Port updated
     * from 8080 to 8090"; the table is updated before the in-memory deployment.
     */
    private void updatePortAndNotify(Deployment deploymentById, int port, String remoteHost, String userId) {
        final int formerPort = deploymentDao.findPortByDeploymentID(Long.parseLong(deploymentById.getDeploymentID()));
        deploymentDao.updatePort(Integer.valueOf(deploymentById.getDeploymentID()), port);
        deploymentById.updatePort(port);

        VirtMetadataUpdatedMessage virtMetadataUpdatedMessage = new VirtMetadataUpdatedMessage(
                deploymentById.getVirt().getName(), Instant.now(), Long.parseLong(deploymentById.getDeploymentID()),
                userId, "Port updated from " + formerPort + " to " + port, remoteHost, AuditLog.ActivityResult.SUCCESS);
        eventBus.postAsync(virtMetadataUpdatedMessage);
    }

    /**
     * Used by the failure audits, so a missing deployment yields an empty name instead of a second
     * exception.
     */
    private String getVirtName(String deploymentId) {
        try {
            return getDeploymentOrThrow(deploymentId).getVirt().getName();
        } catch (DeploymentNotFoundException e) {
            return "";
        }
    }

    /**
     * Stops and removes the deployment, deletes its stored project and then its row, and posts
     * analytics and a removal audit. Under lazy loading an unloaded id is still deleted and
     * answered with a summary that has no virt id.
     */
    @Override
    public Response deleteDeployment(String deploymentId, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            String userId = svpSecurity.validateToken(httpServletRequest);
            Preconditions.checkArgument(!Preconditions.checkNotNull(deploymentId).trim().isEmpty(), "Invalid DeploymentID");
            Deployment deploymentById = removeDeployment(deploymentId);
            // Runs after removeDeployment, so an unknown id with lazy loading off throws
            // DeploymentNotFoundException first and no row is deleted.
            deploymentDao.delete(Integer.valueOf(deploymentId));

            // deploymentById is null only when removeDeployment took its lazy path.
            if (deploymentById == null && shouldLazyLoadVirts()) {
                final VirtUpdateSummary updateSummary = new VirtUpdateSummary(deploymentId,
                        null, -1, userId, java.time.Instant.now());
                return SvpServerResponse.jsonOK(JsonOutput.output(updateSummary));
            }

            Map<String, String> properties = getAnalyticsProperties();
            properties.put(virtTypeKey, deploymentById.getDeploymentSummary().getVirtItem().getVirtType());
            analytics.trackAction(AnalyticsManager.Category.VIRTSERVER, AnalyticsActions.DELETE_DEPLOYMENT, properties);
            RemoteVirtRemovedMessage remoteVirtRemovedMessage = new RemoteVirtRemovedMessage(
                deploymentById.getVirt().getName(), java.time.Instant.now(),
                Long.parseLong(deploymentById.getDeploymentID()), userId, "", httpServletRequest.getRemoteHost(),
                AuditLog.ActivityResult.SUCCESS);
            eventBus.postAsync(remoteVirtRemovedMessage);
            VirtUpdateSummary updateSummary = new VirtUpdateSummary(deploymentId,
                deploymentById.getVirt().getVirtID(), -1, userId, java.time.Instant.now());
            return SvpServerResponse.jsonOK(JsonOutput.output(updateSummary));
        } catch (Exception e) {
            // A non-numeric id is audited with deployment id -1.
            RemoteVirtRemovedMessage remoteVirtRemovedMessage = new RemoteVirtRemovedMessage(
                    getVirtName(deploymentId), java.time.Instant.now(),
                    NumberUtils.toLong(deploymentId, -1), getBasicAuthUsername(httpServletRequest), e.getMessage(),
                    httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.FAILURE);
            eventBus.postAsync(remoteVirtRemovedMessage);
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Returns null on the lazy path, where the map stays untouched. A loaded deployment is stopped
     * first when it has a runner, then removed from the map before its stored project is deleted
     * and it is released; an unknown id with lazy loading off throws DeploymentNotFoundException.
     */
    private Deployment removeDeployment(String deploymentId) throws DeploymentNotFoundException, IOException {
        Deployment deploymentById;
        if (!deployments.containsKey(deploymentId) && shouldLazyLoadVirts()) {
            // not loaded in memory: drop the cached virt and the stored project only
            String virtId = deploymentDao.findVirtIDByDeploymentID(Integer.parseInt(deploymentId));
            if (virtId != null) {
                virtCache.invalidate(virtId);
            }
            virtStorage.deleteVirt(deploymentId);
            return null;
        } else {
            deploymentById = getDeploymentOrThrow(deploymentId);
            if (deploymentById.getVirtRunner() != null) {
                deploymentById.stop();
            }
            deployments.remove(deploymentId);
            virtStorage.deleteVirt(deploymentId);
            deploymentById.release();
        }
        return deploymentById;
    }

    /**
     * The timestamp is parsed with Long.valueOf, so a non-numeric value ends in the catch block,
     * while a valid number with no matching exchange gives 404.
     */
    @Override
    public Response getMessageExchange(String deploymentId, String timestamp, SecurityContext securityContext, HttpServletRequest httpServletRequest) {

        try {
            svpSecurity.validateToken(httpServletRequest);
            Deployment deploymentById = getDeploymentOrThrow(deploymentId);

            MessageExchange messageExchange = deploymentById.getMessageExchangeByTimestamp(Long.valueOf(timestamp));
            if (messageExchange == null) {
                logger.warn("Could not find a MessageExchange with timestamp {}", timestamp);
                return SvpServerResponse.respond(HttpURLConnection.HTTP_NOT_FOUND, "The log entry with the given timestamp does not exist");
            }
            return SvpServerResponse.jsonOK(JsonOutput.output(messageExchange));
        } catch (Exception e) {
            logger.warn("Problem getting MessageExchange", e);
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Starts a loaded deployment and answers with its summary; one that already runs gets 412 and
     * a failure audit. Failures are audited with the Basic header's user name and the id, or -1
     * for a non-numeric id.
     */
    @Override
    public Response startVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            String userId = svpSecurity.validateToken(httpServletRequest);
            Deployment deploymentById = getDeploymentOrThrow(deploymentId);
            if (startDeployment(deploymentById)) {
                sendStartSuccess(userId, deploymentById, httpServletRequest.getRemoteHost(), true);
                return SvpServerResponse.jsonOK(JsonOutput.output(deploymentById.getDeploymentSummary()));
            } else {
                sendStartFailure(deploymentId, getBasicAuthUsername(httpServletRequest), httpServletRequest.getRemoteHost(),
                        deploymentById.getVirt().getName(), "The Virt is already running");
                return SvpServerResponse.respond(HttpURLConnection.HTTP_PRECON_FAILED, "The virtual service is already running");
            }
        } catch (Exception e) {
            sendStartFailure(deploymentId, getBasicAuthUsername(httpServletRequest),
                    httpServletRequest.getRemoteHost(), getVirtName(deploymentId), e.getMessage());
            return SvpServerResponse.respond(e);
        }
    }

    private void sendStartFailure(String deploymentId, String userId, String remoteHost, String runtimeDeploymentName, String information) {
        final HttpRemoteVirtStartMessage httpRemoteVirtStartMessage =
                new HttpRemoteVirtStartMessage(runtimeDeploymentName, Instant.now(),
                        NumberUtils.toLong(deploymentId, -1), userId, information, remoteHost,
                        AuditLog.ActivityResult.FAILURE);
        eventBus.postAsync(httpRemoteVirtStartMessage);
    }

    /**
     * The audit time is the start time startDeployment has just stored on the virt item; manual is
     * true for request starts and false for synchronized ones.
     */
    private void sendStartSuccess(String userId, Deployment deploymentById, String remoteHost, boolean manual) {
        final long virtDeploymentId = Long.parseLong(deploymentById.getDeploymentID());
        final String runtimeDeploymentName = deploymentById.getVirt().getName();
        final long startTime = deploymentById.getDeploymentSummary().getVirtItem().getStartTime();
        final HttpRemoteVirtStartMessage httpRemoteVirtStartMessage =
                new HttpRemoteVirtStartMessage(runtimeDeploymentName, Instant.ofEpochMilli(startTime),
                        virtDeploymentId, userId, "", remoteHost,
                        AuditLog.ActivityResult.SUCCESS, manual);
        eventBus.postAsync(httpRemoteVirtStartMessage);
    }

    /**
     * A deployment counts as running exactly when it has a virt runner; RunningVirtPredicate and
     * the analytics count use the same test.
     */
    private boolean isRunning(Deployment deployment) {
        return deployment.getVirtRunner() != null;
    }

    /**
     * Returns false and does nothing when the virt already runs. The start time and the
     * laststarted column are written only after startVirt returns, so a start that throws leaves
     * them unchanged; analytics are sent after the start, so the running count includes this virt.
     */
    private boolean startDeployment(Deployment deploymentEntry) throws Exception {
        boolean started = false;

        if (!isRunning(deploymentEntry)) {
            // Virt is stopped, start it
            deploymentEntry.startVirt();
            Instant lastStarted = Instant.now();
            Map<String, String> properties = getAnalyticsProperties();
            properties.put(virtTypeKey, deploymentEntry.getDeploymentSummary().getVirtItem().getVirtType());
            analytics.trackAction(AnalyticsManager.Category.VIRTSERVER, AnalyticsActions.START_VIRT, properties);
            deploymentEntry.getDeploymentSummary().getVirtItem().setStartTime(lastStarted.toEpochMilli());
            deploymentDao.updateLastStarted(Long.parseLong(deploymentEntry.getDeploymentID()), lastStarted);
            started = true;
        }
        return started;
    }

    /**
     * Stopping a virt that is already stopped returns 200 with the summary and posts no message.
     */
    @Override
    public Response stopVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            String userId = svpSecurity.validateToken(httpServletRequest);
            Deployment deploymentById = getDeploymentOrThrow(deploymentId);

            // a missing virt runner means the service is already stopped
            if (deploymentById.getVirtRunner() != null) {
                stopDeployment(userId, deploymentById, httpServletRequest.getRemoteHost(), true);
            }

            return SvpServerResponse.jsonOK(JsonOutput.output(deploymentById.getDeploymentSummary()));
        } catch (Exception e) {
            final HttpRemoteVirtStopMessage httpRemoteVirtStopMessage =
                    new HttpRemoteVirtStopMessage(getVirtName(deploymentId), Instant.now(),
                            NumberUtils.toLong(deploymentId, -1), getBasicAuthUsername(httpServletRequest), e.getMessage(),
                            httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.FAILURE);
            eventBus.postAsync(httpRemoteVirtStopMessage);
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Stops the virt, then stores in the table the total running time returned by
     * getAndUpdateTotalTimeRunning, sends analytics and posts a stop audit; manual is true for
     * requests and false for synchronized stops.
     */
    private void stopDeployment(String userId, Deployment deploymentById, String remoteHost, boolean manual) {
        deploymentById.stop();
        deploymentDao.updateTotalTimeRunning(Long.parseLong(deploymentById.getDeploymentID()),
            deploymentById.getDeploymentSummary().getVirtItem().getAndUpdateTotalTimeRunning());
        Map<String, String> properties = getAnalyticsProperties();
        properties.put(virtTypeKey, deploymentById.getDeploymentSummary().getVirtItem().getVirtType());
        analytics.trackAction(AnalyticsManager.Category.VIRTSERVER, AnalyticsActions.STOP_VIRT, properties);

        final String runtimeDeploymentName = deploymentById.getVirt().getName();
        final long virtDeploymentId = Long.parseLong(deploymentById.getDeploymentID());
        final HttpRemoteVirtStopMessage httpRemoteVirtStopMessage =
                new HttpRemoteVirtStopMessage(runtimeDeploymentName, Instant.now(),
                        virtDeploymentId, userId, "", remoteHost,
                        AuditLog.ActivityResult.SUCCESS, manual);
        eventBus.postAsync(httpRemoteVirtStopMessage);
    }

    /**
     * Exports the project from the live deployment; when the virt item asks for auto-save before
     * download, the export first overwrites the stored copy, so the download reflects the current
     * state. The response streams the stored project with the deployment's content type, an
     * X-Auto-Start-Virt header and the virt id plus .zip as file name.
     */
    @Override
    public Response getVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            svpSecurity.validateToken(httpServletRequest);
            final Deployment deploymentById = getDeploymentOrThrow(deploymentId);
            final File exportedProjectFile = exportProjectFile(deploymentById);
            if (VirtItemHelper.isAutoSaveBeforeDownload(deploymentById.getDeploymentSummary().getVirtItem())) {
                // The export stream is closed by try-with-resources once it has been saved.
                try (InputStream exportedProject = new FileInputStream(exportedProjectFile)) {
                    virtStorage.saveVirt(deploymentById.getDeploymentID(), exportedProject);
                }
            }
            final String virtID = deploymentById.getVirt().getVirtID();
            final InputStream inputStream = virtStorage.readVirt(deploymentId);
            // The stream is read lazily as the response body is written, not when the Response is
            // built, and closed once written.
            final StreamingOutput streamingOutput = outputStream -> {
                try (InputStream in = inputStream) {
                    SoapUITools.writeAll(outputStream, in);
                }
            };

            final DeploymentSummary deploymentSummary = deploymentById.getDeploymentSummary();
            return Response.ok(streamingOutput, deploymentSummary.getContentType())
                    .header("X-Auto-Start-Virt", VirtItemHelper.isAutoStartVirt(deploymentSummary.getVirtItem()))
                    .header("content-disposition", "attachment; filename = " + virtID + ".zip")
                    .build();
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Only exportProject of the anonymous operation is called here, with the virt's generic mock
     * service.
     */
    private File exportProjectFile(Deployment deploymentById) throws IOException {
        final GenericMockService genericMockService = deploymentById.getVirt().getGenericMockService();
        return new ProjectContentToDeploymentIdOperation() {
            @Override
            public DeploymentSummary apply(byte[] projectContents) throws Exception {
                return null;
            }
        }.exportProject(genericMockService);
    }

    /**
     * Turns the deployment's transactions into remote transactions and returns them as a 200
     * string entity written by the shared JSON mapper.
     */
    @Override
    public Response getTransactionLog(String deploymentId, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            svpSecurity.validateToken(httpServletRequest);
            Deployment deploymentById = getDeploymentOrThrow(deploymentId);

            List<?> remoteTransactions = Collections.emptyList();
            if (deploymentById != null) {
                remoteTransactions = new RemoteTransactionLog(deploymentById.getTransactions()).getRemoteTransactions();
            }
            return Response.status(Response.Status.OK).entity(JsonMapper.getMapper().writeValueAsString(remoteTransactions)).build();
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * An autoStart value in the body is handled alone and any port is ignored. Otherwise a port
     * outside the valid range gets 400, a running virt gets 412, and a stopped virt takes the
     * given port or, with none, one chosen by allocateDeploymentPort; the auto-start port-conflict
     * flag is then recomputed.
     */
    @Override
    public Response updateDeploymentMetadata(String deploymentId, Metadata body, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            String userId = svpSecurity.validateToken(httpServletRequest);
            Integer port = body.getPort();
            Boolean autoStart = body.getAutoStart();
            Deployment deploymentById = getDeploymentOrThrow(deploymentId);
            DeploymentSummary deploymentSummary = deploymentById.getDeploymentSummary();
            String remoteHost = httpServletRequest.getRemoteHost();

            if (null != autoStart) {
                return updateAutoStart(deploymentById, autoStart, remoteHost, userId);
            }

            // A null port skips the range check and leads to allocation below.
            if (port != null && !Validators.validPort(port)) {
                VirtMetadataUpdatedMessage virtMetadataUpdatedMessage = new VirtMetadataUpdatedMessage(
                deploymentById.getVirt().getName(), java.time.Instant.now(), Long.parseLong(deploymentId),
                userId, "Invalid port specified. Must be between 0 and 65535",
                httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.FAILURE);
                eventBus.postAsync(virtMetadataUpdatedMessage);
                return SvpServerResponse.respond(HttpURLConnection.HTTP_BAD_REQUEST,
                        "Invalid port specified. The port must be a value between 0 and 65535.");
            }

            if (!isRunning(deploymentById)) {
                if(port == null) {
                    // Allocation acts only on TCP virts; other virt types keep their port.
                    allocateDeploymentPort(deploymentById, remoteHost, userId);
                } else {
                    updatePortAndNotify(deploymentById, port, httpServletRequest.getRemoteHost(), userId);
                }

                // The conflict flag is set whether or not this virt is auto-start, using the port
                // now on its virt item.
                VirtItemHelper.setAutoStartPortConflict(deploymentSummary.getVirtItem(),
                        isPortUsedBy(VirtItemHelper.getPortFrom(deploymentById.getDeploymentSummary().getVirtItem()),
                                new AutoStartedVirtPredicate(deploymentId)));

                return SvpServerResponse.jsonOK(JsonOutput.output(deploymentById.getDeploymentSummary()));
            } else {
                VirtMetadataUpdatedMessage virtMetadataUpdatedMessage = new VirtMetadataUpdatedMessage(
                    deploymentById.getVirt().getName(), java.time.Instant.now(), Long.parseLong(deploymentId),
                    userId, "Metadata can not be updated while the virtual service is running",
                    httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.FAILURE);
                eventBus.postAsync(virtMetadataUpdatedMessage);

                return SvpServerResponse.respond(HttpURLConnection.HTTP_PRECON_FAILED, "Metadata can not be updated while the virtual service is running");
            }
        } catch (Exception e) {
            VirtMetadataUpdatedMessage virtMetadataUpdatedMessage = new VirtMetadataUpdatedMessage(
                getVirtName(deploymentId), java.time.Instant.now(), NumberUtils.toLong(deploymentId, -1),
                getBasicAuthUsername(httpServletRequest), e.getMessage(),
                httpServletRequest.getRemoteHost(), AuditLog.ActivityResult.FAILURE);
            eventBus.postAsync(virtMetadataUpdatedMessage);
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * The tag is checked before the deployment, so an unknown tag gives 404 even for an unknown
     * deployment. A new link returns 201 after the tag is added in memory and a tags-updated
     * message is posted.
     */
    @Override
    public Response assignTag(String deploymentId, Tag tag, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            svpSecurity.validateToken(httpServletRequest);
            // No result, or one below 1, means the tag name is unknown.
            Long tagId = tagsDao.findTagIdByName(tag.getName());
            if (tagId == null || tagId < 1) {
                return SvpServerResponse.respond(HttpURLConnection.HTTP_NOT_FOUND, "Tag does not exist");
            }

            Deployment deploymentById = getDeploymentOrThrow(deploymentId);

            try {
                tagsDao.linkTagIdToDeploymentId(Long.parseLong(deploymentId), tagId);
            } catch (Exception e) {
                if (isUniqueConstraintViolation(e)) {
                    // if the tag is already linked, we have nothing to do, so return 200 OK
                    return SvpServerResponse.jsonOK(JsonOutput.output(deploymentById.getDeploymentSummary()));
                } else {
                    return SvpServerResponse.respond(e);
                }
            }

            // The table link succeeded, so the in-memory list gets the tag too before the
            // broadcast.
            deploymentById.getDeploymentSummary().getVirtItem().getTags().add(new DeploymentTag(tag.getName()));

            final DeploymentsTagsUpdatedMessage deploymentsTagsUpdatedMessage = new DeploymentsTagsUpdatedMessage(
                    buildTagsPayload(deploymentId));
            eventBus.postAsync(deploymentsTagsUpdatedMessage);

            return SvpServerResponse.jsonOK(JsonOutput.output(deploymentById.getDeploymentSummary()), HttpURLConnection.HTTP_CREATED);

        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Builds the websocket text for a tags change: the tags are read again from the table,
     * serialized to a string, then wrapped with the deployment id and the DEPLOYMENTTAGS resource
     * marker, in that order.
     */
    private String buildTagsPayload(String deploymentId) throws IOException {
        String actualPayload = SocketOutput.streamingToString(JsonOutput.output(tagsDao.findTagsByDeploymentID(Long.parseLong(deploymentId))));
        String paddedWithDeploymentId = SocketOutput.addDeploymentTagsPadding(deploymentId, actualPayload);
        return SocketOutput.addResourcePadding(SocketOutput.SocketInfo.DEPLOYMENTTAGS, paddedWithDeploymentId);
    }

    /**
     * Refreshes the in-memory tags from the table before answering, so the summary matches the
     * database.
     */
    @Override
    public Response getAssignedTags(String deploymentId, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            svpSecurity.validateToken(httpServletRequest);
            Deployment deploymentById = getDeploymentOrThrow(deploymentId);

            List tags = tagsDao.findTagsByDeploymentID(Long.parseLong(deploymentId));
            deploymentById.getDeploymentSummary().getVirtItem().setTags(tags);

            return SvpServerResponse.jsonOK(JsonOutput.output(deploymentById.getDeploymentSummary()));
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * The link is removed in the table before the deployment is looked up, so for an id that is
     * not loaded the link is still removed and the response comes from
     * DeploymentNotFoundException. Zero affected rows means the tag was not linked and gives 404.
     */
    @Override
    public Response unassignTag(String deploymentId, String tag, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            svpSecurity.validateToken(httpServletRequest);
            final Long tagId = tagsDao.findTagIdByName(tag);
            if (tagId == null || tagId < 1) {
                return SvpServerResponse.respond(HttpURLConnection.HTTP_NOT_FOUND, "Tag does not exist");
            }

            long affectedRows = 0;
            try {
                affectedRows = tagsDao.unlinkTagIdFromDeploymentId(Long.parseLong(deploymentId), tagId);
            } catch (Exception e) {
               return SvpServerResponse.respond(e);
            }
            if (affectedRows < 1) {
                // could not find the id in DB
                return SvpServerResponse.respond(HttpURLConnection.HTTP_NOT_FOUND, "Tag does not exist");
            }
            Deployment deploymentById = getDeploymentOrThrow(deploymentId);

            deploymentById.getDeploymentSummary().getVirtItem().getTags().remove(new DeploymentTag(tag));
            final DeploymentsTagsUpdatedMessage deploymentsTagsUpdatedMessage = new DeploymentsTagsUpdatedMessage(buildTagsPayload(deploymentId));
            eventBus.postAsync(deploymentsTagsUpdatedMessage);
            return SvpServerResponse.jsonOK(JsonOutput.output(deploymentById.getDeploymentSummary()));
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Reloads the tags from the table for each loaded deployment the message names.
     */
    @Handler
    public void handleTagUpdatedMessage(TagUpdatedMessage message) {
        // Ids that are not loaded are skipped.
        for (String id : message.getAffectedDeploymentIds()) {
            Deployment deploymentById = getDeployment(id);
            if (deploymentById == null) {
                continue;
            }
            List tagNames = tagsDao.findTagsByDeploymentID(Long.parseLong(id));
            deploymentById.getDeploymentSummary().getVirtItem().setTags(tagNames);
        }
    }

    @Handler
    public void handleSynchMessageReceivedMessage(SynchMessageReceivedMessage message) {
        logger.info("Received synchronization message. deploymentId: " + message.getUpdatedDeploymentID() + ", operation: " + message.getOperation());
        handleSynchronization(message.getUpdatedDeploymentID(), deploymentDao, message.getOperation());
    }

    /**
     * Applies one operation received from another server to the map. The row is read once for all
     * cases; with no row, loadDeployment fails inside its own try and returns empty, so Deploy,
     * Redeploy, Start and Stop change nothing, while Undeploy uses only the map. Audits here carry
     * an empty host or the ServerSynchronization marker.
     */
    private void handleSynchronization(long updatedDeploymentID, DeploymentDAO dao, SynchronizationOperation operation) {
        final Map<String, Object> virtRow = dao.findOne(updatedDeploymentID);
        String deploymentId = String.valueOf(updatedDeploymentID);
        switch (operation) {
            case Deploy:
                loadDeployment(deploymentId, virtRow).ifPresent(deployment -> {
                    deployments.put(deploymentId, deployment);
                    postDeployedMessage(deployment.getVirt().getName(), updatedDeploymentID, AuditLog.ActivityResult.SUCCESS);
                });
                break;
            // The virt is stopped when it runs, removed from the map and released.
            case Undeploy:
                final Deployment deployment = deployments.get(deploymentId);
                if (deployment != null) {
                    deployments.remove(deploymentId);
                    stopAndRelease(deployment);
                    RemoteVirtRemovedMessage auditMessage = new RemoteVirtRemovedMessage(deployment.getVirt().getName(),
                            Instant.now(), updatedDeploymentID, deployment.getDeploymentSummary().getUserId(),
                            "", "", AuditLog.ActivityResult.SUCCESS, false);

                    eventBus.postAsync(auditMessage);
                }
                break;
            case Redeploy:
                loadDeployment(deploymentId, virtRow).ifPresent(loadedDeployment -> {
                    // put returns the entry it replaced, which is stopped and released so the old
                    // runner does not keep running after the swap.
                    Deployment replaced = deployments.put(deploymentId, loadedDeployment);
                    if (replaced != null) {
                        stopAndRelease(replaced);
                    }
                    postDeployedMessage(loadedDeployment.getVirt().getName(), updatedDeploymentID, AuditLog.ActivityResult.SUCCESS);
                });
                break;
            case Start:
                // The start acts on the instance already in the map; the freshly loaded deployment
                // takes its place when the id is not loaded, else it only supplies the user id and
                // name and is released.
                loadDeployment(deploymentId, virtRow).ifPresent(loadedDeployment -> {
                    Deployment mappedDeployment = deployments.computeIfAbsent(deploymentId, id -> loadedDeployment);
                    if (mappedDeployment != loadedDeployment) {
                        loadedDeployment.release();
                    }
                    // The user id comes from the table row through the loaded deployment, since no
                    // request token exists here.
                    String userId = loadedDeployment.getDeploymentSummary().getUserId();
                    try {
                        if (startDeployment(mappedDeployment)) {
                            sendStartSuccess(userId, mappedDeployment, "", false);
                        }
                    } catch (Exception e) {
                        sendStartFailure(loadedDeployment.getDeploymentID(), userId, serverSynchronizationKey,
                                loadedDeployment.getVirt().getName(), e.getMessage());
                    }
                });
                break;
            case Stop:
                loadDeployment(deploymentId, virtRow).ifPresent(loadedDeployment -> {
                    // the freshly loaded deployment only supplies the user id and name
                    loadedDeployment.release();
                    // A missing mapped deployment or one without a runner means nothing is stopped
                    // and no message is posted.
                    Deployment mappedDeployment = getDeployment(deploymentId);
                    String userId = loadedDeployment.getDeploymentSummary().getUserId();
                    try {
                        if (mappedDeployment != null && mappedDeployment.getVirtRunner() != null) {
                            stopDeployment(userId, mappedDeployment, serverSynchronizationKey, false);
                        }
                    } catch (Exception e) {
                        String deploymentID = loadedDeployment.getDeploymentID();
                        final HttpRemoteVirtStopMessage httpRemoteVirtStopMessage =
                                new HttpRemoteVirtStopMessage(getVirtName(deploymentID), Instant.now(),
                                        Long.parseLong(deploymentID), userId, e.getMessage(),
                                        serverSynchronizationKey, AuditLog.ActivityResult.FAILURE);
                        eventBus.postAsync(httpRemoteVirtStopMessage);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * For a deployment another server has replaced or removed: stopped when it runs, then released.
     */
    private void stopAndRelease(Deployment deployment) {
        if (deployment.getVirtRunner() != null) {
            deployment.stop();
        }
        deployment.release();
    }

    /**
     * Posts a deployed audit for a synchronized deploy, with empty user, information and host and
     * a false final flag.
     */
    private void postDeployedMessage(String virtName, long deploymentId, AuditLog.ActivityResult activityResult) {
        VirtDeployedMessage auditMessage = new VirtDeployedMessage(virtName, Instant.now(),
                deploymentId, "", "", "", activityResult, false);

        eventBus.postAsync(auditMessage);
    }


    /**
     * Writes the flag to the table, then to the deployment, and audits the change as coming from
     * the opposite value, e.g. true is logged as "AutoStart updated from false to true". The
     * conflict and limit flags are recomputed with the stored port for true and set to false for
     * false.
     */
    private Response updateAutoStart(Deployment deploymentById, boolean autoStart, String remoteHost, String userId) {
        deploymentDao.setAutoStartForDeploymentID(Long.parseLong(deploymentById.getDeploymentID()), autoStart);
        deploymentById.updateAutoStart(autoStart);

        String virtName = deploymentById.getVirt().getName();
        VirtMetadataUpdatedMessage virtMetadataUpdatedMessage = new VirtMetadataUpdatedMessage(
            virtName, Instant.now(), Long.parseLong(deploymentById.getDeploymentID()),
            userId, "AutoStart updated from " + !autoStart + " to " + autoStart, remoteHost,
            AuditLog.ActivityResult.SUCCESS);
        eventBus.postAsync(virtMetadataUpdatedMessage);

        final DeploymentSummary deploymentSummary = deploymentById.getDeploymentSummary();
        final int port = deploymentDao.findPortByDeploymentID(Long.parseLong(deploymentById.getDeploymentID()));
        VirtItemHelper.setAutoStartPortConflict(deploymentSummary.getVirtItem(),
                autoStart &&
                        isPortUsedBy(port, new AutoStartedVirtPredicate(deploymentById.getDeploymentID())));
        VirtItemHelper.setTooManyAutoStartVirts(deploymentSummary.getVirtItem(),
                autoStart && hasTooManyAutoStartVirts());

        return SvpServerResponse.jsonOK(JsonOutput.output(deploymentSummary));
    }

    /**
     * Request methods resolve ids here; an id not in the map, including one stored but not loaded,
     * throws DeploymentNotFoundException with "Non-existing Virt".
     */
    private Deployment getDeploymentOrThrow(String deploymentId) throws DeploymentNotFoundException {
        Deployment deployment = deployments.get(deploymentId);
        if (deployment == null) {
            throw new DeploymentNotFoundException("Non-existing Virt");
        }
        return deployment;
    }

    /**
     * Recognizes a unique-constraint failure by a JDBI statement exception whose cause message
     * contains "Unique", matched case-sensitively.
     */
    private boolean isUniqueConstraintViolation(Exception e) {
        return e instanceof UnableToExecuteStatementException &&
                e.getCause().getMessage() != null &&
                e.getCause().getMessage().contains("Unique");
    }

    /**
     * Accepts deployments that have a virt, carry the auto-start flag and have an id other than
     * the excluded one, so a deployment checked for conflicts never conflicts with itself.
     */
    private class AutoStartedVirtPredicate implements Predicate<Deployment> {
        private final String excludedDeploymentId;

        AutoStartedVirtPredicate(String excludedDeploymentID) {
            this.excludedDeploymentId = excludedDeploymentID;
        }

        @Override
        public boolean apply(Deployment deployment) {
            if (deployment.getVirt() != null &&
                    !deployment.getDeploymentID().equals(excludedDeploymentId) &&
                    VirtItemHelper.isAutoStartVirt(deployment.getDeploymentSummary().getVirtItem())) {
                return true;
            }
            return false;
        }
    }


    /**
     * Accepts deployments that currently have a virt runner, the same test isRunning applies.
     */
    private class RunningVirtPredicate implements Predicate<Deployment> {
        @Override
        public boolean apply(@Nullable Deployment input) {
            return isRunning(input);
        }
    }

}
