/*
 * Runs HTTP virts on one shared Jetty server, one connector per port, and appends each answered
 * exchange to a per-virt HAR log file. doStart creates the server lazily, adds a plain or SSL
 * connector, restarts the server with it, then registers a runner under the port; doStop undoes
 * this and stops the server when the last connector goes. runnersByPort is shared with
 * HttpVirtServerHandler, which picks the runner by each request's local port. HAR entries arrive
 * through handleHttpVirtResponse on the event bus; the rotate methods make the next entry start a
 * new file.
 */
package com.welvitro.servicev.core.model.http.impl;

import com.eviware.soapui.SoapUI;
import com.eviware.soapui.monitor.PropertySupport;
import com.eviware.soapui.monitor.SoapUIJettyThreadPool;
import com.eviware.soapui.ready.LicenseCheckUtils;
import com.eviware.soapui.ready.virt.constraints.VirtConstraints;
import com.eviware.soapui.settings.SSLSettings;
import com.eviware.soapui.support.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.core.utils.MachineResourceService;
import com.welvitro.servicev.core.engine.impl.AbstractVirtEngine;
import com.welvitro.servicev.core.engine.impl.DefaultVirtChannelConnector;
import com.welvitro.servicev.core.engine.impl.VirtSslSocketConnector;
import com.welvitro.servicev.core.engine.thread.ResourceMonitor;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.SvpPortException;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;
import com.welvitro.servicev.event.SvpOnResponseMessage;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;
import com.welvitro.servicev.event.http.SvpOnHttpVirtStartMessage;
import com.welvitro.servicev.event.http.SvpOnHttpVirtStopMessage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.engio.mbassy.listener.Handler;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;

/**
 * One instance per injector, so all HTTP virts share this server and these port maps.
 */
@Singleton
@ReadyApiEventHandler
public class HttpVirtEngine extends AbstractVirtEngine<HttpVirt, HttpVirtRunner> {
    /**
     * Null until the first doStart; afterwards it is stopped, not discarded, when no virts run.
     */
    private Server server;
    /**
     * Port to connector; a failed restart and doStop both remove the entry along with the
     * connector on the server.
     */
    private Map<Integer, Connector> connectors = new ConcurrentHashMap<Integer, Connector>();
    /**
     * Port to running virt; the same map instance goes to HttpVirtServerHandler, which reads it on
     * request threads while doStart and doStop change it.
     */
    private Map<Integer, HttpVirtRunner> runnersByPort = new ConcurrentHashMap<Integer, HttpVirtRunner>();

    private static final Logger LOG = Logger.getLogger(HttpVirtEngine.class);
    private final HttpVirtServerHandler httpVirtServerHandler;

    /**
     * HAR log files are named &lt;virt name&gt;-&lt;yyyyMMdd_HHmmss&gt;.har (the name without '-' or '.'),
     * as the HAR log job reads the time back from the name.
     */
    private static final DateTimeFormatter HAR_LOG_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * The head and tail wrap the entries array; the tail is ASCII, so its char count equals its
     * UTF-8 byte count, which the seek in writeHarLogEntry relies on.
     */
    private static final String HAR_LOG_HEAD = "{\"log\":{\"version\":\"1.2\",\"creator\":{\"name\":\"VirtServer\",\"version\":\"1.0\"},\"entries\":[\n";
    private static final String HAR_LOG_TAIL = "\n]}}\n";
    private static final ObjectMapper HAR_MAPPER = new ObjectMapper();
    /**
     * Read on each response for whether HAR logging is on and whether entries are pretty-printed.
     */
    private final ConfigurationContainer configuration;
    /**
     * The HAR log file each virt (by ID) writes to until the files are rotated.
     */
    private final Map<String, Path> harLogFiles = new HashMap<>();

    /**
     * Reading the local host addresses can throw SocketException, which escapes the constructor;
     * the handler stores the live runnersByPort map itself.
     */
    @Inject
    public HttpVirtEngine(ReadyApiEventBus eventBus, VirtEngineLicense license, MachineResourceService machineResourceService,
                          @Named("restrictOutsideTraffic") boolean restrictOutsideTraffic, ConfigurationContainer configuration) throws SocketException {
        super(license, eventBus);
        this.httpVirtServerHandler = new HttpVirtServerHandler(eventBus, runnersByPort, machineResourceService.getLocalHostsAddresses(), restrictOutsideTraffic);
        this.configuration = configuration;
    }

    @Override
    public synchronized HttpVirtRunner doStart(HttpVirt virt) throws SvpException {
        // The route-mode limits hold only outside command-line mode: a routing virt must run
        // alone.
        if(!SoapUI.isCommandLine()){
            // Refuses any start while a routing virt runs.
            if(isAnyVirtRunningInRouteMode()) {
                throw new SvpException("You can only run one virt if routing is enabled. Stop routing virt before starting others.");
            }
            // Refuses a routing virt while any runner is registered; e.g. with virts on two ports
            // the map size is 2, so the routing start fails.
            if(wantsToRunInRouteModeWhileOtherVirtsRunning(virt.isRouteModeEnabled())){
                throw new SvpException("To use routing, stop all virts. Then run one single virt with routing enabled.");
            }
        }
        int port = virt.getPort();

        // The server is built once, on the first start; later starts reuse it.
        if (server == null) {
            initServer();
            LOG.debug("HttpProtocolEngine started...");
        }

        LOG.debug("Starting HttpVirt at port: " + port + " ssl: " + virt.isHttpSecure() + " path: " + virt.getPath());
        // The connector must bind before the runner is registered, so a port failure throws here
        // and leaves runnersByPort unchanged.
        addConnector(virt, port, virt.getConstraints(), virt.isHttpSecure());

        HttpVirtRunner virtRunner = new HttpVirtRunner(virt, eventBus);
        // From here on, requests arriving on this port reach this runner through the handler.
        runnersByPort.put(port, virtRunner);
        virtRunner.onStart();
        return virtRunner;
    }

    /**
     * A port counts as occupied only when both a connector and a runner are registered for it.
     */
    private void addConnector(HttpVirt virt, int port, VirtConstraints virtConstraints, boolean secure) throws SvpException {
        if(connectors.containsKey(port) && runnersByPort.containsKey(port)) {
            throw new SvpPortException("Port: " + port + " is already occupied by virt " + runnersByPort.get(port).getVirt().getName() + ". Please choose another port.");
        }
        if(secure) {
            addSslConnector(virt, port, virtConstraints);
        } else {
            addConnector(virt, port, virtConstraints);
        }
        // The restart also stops and restarts the connectors of the other running virts.
        restartServerWithNewConnector(port);
    }

    /**
     * Uses DefaultVirtChannelConnector, which gets the virt name and constraints, when the user
     * has ServiceV access; otherwise a plain Jetty connector with only the port set, which is not
     * given the constraints.
     */
    private void addConnector(HttpVirt virt, int port, VirtConstraints virtConstraints) {
        SelectChannelConnector connector;

        if(LicenseCheckUtils.userHasAccessToServiceV()){
            connector = new DefaultVirtChannelConnector(virt.getName(), port, virtConstraints);
        } else {
            connector = new SelectChannelConnector();
            connector.setPort(port);
        }

        PropertySupport.applySystemProperties(connector, "soapui.mock.connector", virt.getGenericMockService());

        this.connectors.put(port, connector);
        LOG.debug("Http connector added for port :" + connector.getPort());
    }

    /**
     * All SSL material comes from the global SoapUI settings, not the virt; a missing or empty
     * keystore path fails before any connector is made or registered.
     */
    private void addSslConnector(HttpVirt virt, int port, VirtConstraints virtConstraints) throws SvpException {
        String keyStorePath = SoapUI.getSettings().getString(SSLSettings.MOCK_KEYSTORE, null);

        if (StringUtils.isNullOrEmpty(keyStorePath)) {
            throw new SvpException("keystore for ssl is not configured");
        }

        VirtSslSocketConnector connector = new VirtSslSocketConnector(virt.getName(), port, virtConstraints);
        // Idle connections close after 30000 ms, that is 30 seconds.
        connector.setMaxIdleTime(30000);
        connector.setKeystore(keyStorePath);
        connector.setPassword(SoapUI.getSettings().getString(SSLSettings.MOCK_PASSWORD, null));
        connector.setKeyPassword(SoapUI.getSettings().getString(SSLSettings.MOCK_KEYSTORE_PASSWORD, null));

        String trustStorePath = SoapUI.getSettings().getString(SSLSettings.MOCK_TRUSTSTORE, null);
        // A truststore and its password are set only when a truststore path has content.
        if (StringUtils.hasContent(trustStorePath)) {
            connector.setTruststore(trustStorePath);
            connector.setTrustPassword(SoapUI.getSettings().getString(SSLSettings.MOCK_TRUSTSTORE_PASSWORD, null));
        }

        connector.setPort(port);
        // Whether clients must present a certificate also comes from the global settings.
        connector.setNeedClientAuth(SoapUI.getSettings().getBoolean(SSLSettings.CLIENT_AUTHENTICATION));

        PropertySupport.applySystemProperties(connector,
                "soapui.mock.connector", virt.getGenericMockService());

        this.connectors.put(port, connector);
        LOG.debug("SSL connector added for port :" + connector.getPort());
    }

    /**
     * Stops the server if it runs, attaches the connector and starts again; on any failure the
     * connector is taken back out and the server restarted without it, so the other virts keep
     * serving.
     */
    private void restartServerWithNewConnector(int port) throws SvpException {
        Connector connector = connectors.get(port);
        try {
            if(server.isRunning()) {
                server.stop();
            }

            server.addConnector(connector);
            server.start();

        } catch (BindException e) {
            // A BindException, the port being already bound, becomes an SvpPortException; other
            // failures are wrapped in SvpException. If the restart without the connector also
            // fails, its SvpException is thrown instead.
            restartWithoutNewConnector(port, connector);
            throw new SvpPortException("Port: " + port + " is already in use by some other Virt or Process. Please choose another port.");
        } catch (Exception e) {
            restartWithoutNewConnector(port, connector);
            throw new SvpException(e);
        }
    }

    /**
     * Removes the connector from both the server and the map, then starts the server only if it is
     * not running.
     */
    private void restartWithoutNewConnector(int port, Connector connector) throws SvpException {
        LOG.warn("Failed to startup server in port: " + port);

        server.removeConnector(connector);
        connectors.remove(port);

        if(!server.isRunning()) {
            try {
                server.start();
            } catch (Exception ex) {
                LOG.error("Server startup failed: " + ex);
                throw new SvpException(ex);
            }
        }
    }

    /**
     * The handler routes every request by local port; ResourceMonitor is added as a lifecycle of
     * the server, so it starts and stops with it.
     */
    private void initServer() {
        server = new Server();
        server.setThreadPool(new SoapUIJettyThreadPool());
        server.setHandler(httpVirtServerHandler);
        server.addLifeCycle(new ResourceMonitor(server));
    }

    /**
     * True only for a routing virt while any runner is registered; a non-routing virt always
     * passes.
     */
    private boolean wantsToRunInRouteModeWhileOtherVirtsRunning(boolean routeModeEnabled) {
        if(routeModeEnabled && runnersByPort.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first runner whose virt has routing enabled; an empty map gives false.
     */
    private boolean isAnyVirtRunningInRouteMode() {
        boolean isAnyVirtRunningInRouteMode = false;

        for (HttpVirtRunner runner : runnersByPort.values()) {
            if(runner.getVirt().isRouteModeEnabled()) {
                isAnyVirtRunningInRouteMode = true;
                break;
            }
        }
        return isAnyVirtRunningInRouteMode;
    }

    @Override
    public boolean canStart(Virt virt) {
        // Any HttpVirt can start here; other virt types are refused.
        return (virt instanceof HttpVirt);
    }

    @Override
    public synchronized void doStop(HttpVirtRunner virtRunner) throws SvpException {
        HttpVirt virt = virtRunner.getVirt();
        // The port the runner was started on, which the virt's port may no longer be.
        int port = runnersByPort.entrySet().stream().filter(entry -> entry.getValue() == virtRunner)
                .map(Map.Entry::getKey).findFirst().orElse(virt.getPort());
        // onStop runs before the runner leaves the map, and the connector leaves the map before it
        // is closed.
        virtRunner.onStop();
        runnersByPort.remove(port);
        Connector connector = connectors.remove(port);

        // A close failure is thrown as SvpException, but the finally still detaches the connector
        // from the server.
        try {
            connector.close();
        } catch (Exception e) {
            throw new SvpException(e);
        } finally {
            server.removeConnector(connector);
        }

        LOG.info("Stopped " + connector);

        // After the last connector the server is stopped but kept, so the next doStart reuses it
        // without initServer.
        if(connectors.isEmpty()) {
            try {
                server.stop();
            } catch (Exception e) {
                throw new SvpException(e);
            }
        }
    }

    /**
     * Start and stop events for this engine use the HTTP message types.
     */
    @Override
    protected SvpOnVirtStartMessage<HttpVirtRunner> createVirtStartMessage(HttpVirtRunner runner) {
        return new SvpOnHttpVirtStartMessage(runner);
    }

    @Override
    protected SvpOnVirtStopMessage<HttpVirtRunner> createVirtStopMessage(HttpVirtRunner runner) {
        return new SvpOnHttpVirtStopMessage(runner);
    }

    /**
     * Stops every running HTTP virt, and with the last one the server, and closes the HAR logs.
     */
    public synchronized void shutDown() {
        // Iterates a copy of the runners, so stop can change runnersByPort during the loop; a
        // failure to stop one virt is logged and the rest are still stopped.
        for (HttpVirtRunner runner : new ArrayList<>(runnersByPort.values())) {
            try {
                stop(runner);
            } catch (SvpException e) {
                LOG.error("Failed to stop virt " + runner.getVirt().getName() + " on shutdown", e);
            }
        }
        // Dropping the HAR mappings last means each virt's first exchange after a restart starts a
        // new file.
        rotateHarLogFiles();
    }

    /**
     * Each virt's next exchange starts a new HAR log file.
     */
    public void rotateHarLogFiles() {
        // harLogFiles is a plain HashMap, so every access to it synchronizes on the map itself.
        synchronized (harLogFiles) {
            // The files stay on disk; only the mapping is dropped.
            harLogFiles.clear();
        }
    }

    /**
     * The virt writing to the HAR log file of that name starts a new file with its next exchange.
     */
    public void rotateHarLogFileByHarLogFileName(String harLogFileName) {
        synchronized (harLogFiles) {
            // Matches the file name alone, without the directory; every virt mapped to a file of
            // that name is affected, and an unknown name changes nothing.
            harLogFiles.values().removeIf(path -> path.getFileName().toString().equals(harLogFileName));
        }
    }

    @Handler
    public void handleHttpVirtResponse(SvpOnResponseMessage message) {
        // Writes only when HAR logging is enabled and both runner and response are HTTP; other
        // messages are ignored. A write failure is logged, not thrown, so the handler returns
        // normally.
        if (configuration.isHarLogEnabled() && message.getVirtRunner() instanceof HttpVirtRunner
                && message.getVirtResponse() instanceof HttpVirtResponse) {
            try {
                writeHarLogEntry(((HttpVirtRunner) message.getVirtRunner()).getVirt(), (HttpVirtResponse) message.getVirtResponse());
            } catch (IOException e) {
                LOG.error("Failed to write the HAR log", e);
            }
        }
    }

    /**
     * Appends the exchange to the virt's HAR log, keeping the file a whole HAR document: the entry
     * is written over the closing brackets, which are written again after it.
     */
    private void writeHarLogEntry(HttpVirt virt, HttpVirtResponse response) throws IOException {
        String url = (virt.isHttpSecure() ? "https://" : "http://") + response.getVirtRequest().getRequestHeaders().get("Host")
                + response.getVirtRequest().getUri();
        // The entry is serialized before the lock is taken, so only the file access is serialized
        // across virts.
        String entry = configuration.usingPrettyPrint()
                ? HAR_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(harEntry(response, url))
                : HAR_MAPPER.writeValueAsString(harEntry(response, url));
        synchronized (harLogFiles) {
            Path file = harLogFiles.get(virt.getVirtID());
            // First entry for this virt since start or rotation: the new file is written whole,
            // head, entry and tail.
            if (file == null) {
                file = newHarLogFile(virt.getName());
                Files.write(file, (HAR_LOG_HEAD + entry + HAR_LOG_TAIL).getBytes(StandardCharsets.UTF_8));
                harLogFiles.put(virt.getVirtID(), file);
            } else {
                try (RandomAccessFile harLog = new RandomAccessFile(file.toFile(), "rw")) {
                    // Overwrites the tail; e.g. in a 100-byte file the 5-byte tail starts at
                    // offset 95, where a comma, a newline, the entry and a fresh tail are written.
                    harLog.seek(harLog.length() - HAR_LOG_TAIL.length());
                    harLog.write((",\n" + entry + HAR_LOG_TAIL).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private Path newHarLogFile(String virtName) throws IOException {
        Path dir = ReadyApiPaths.readyApiVirtLogDir();
        Files.createDirectories(dir);
        // Characters other than ASCII letters, digits and underscore become underscores; e.g. My
        // Api.v2 becomes My_Api_v2, followed by '-' and the local time as yyyyMMdd_HHmmss.
        String name = virtName.replaceAll("[^A-Za-z0-9_]", "_") + "-" + LocalDateTime.now().format(HAR_LOG_TIMESTAMP);
        Path file = dir.resolve(name + ".har");
        // A taken name gets a counter before .har: name.1.har, then name.2.har, until a free name
        // is found.
        for (int i = 1; Files.exists(file); i++) {
            file = dir.resolve(name + "." + i + ".har");
        }
        return file;
    }

    /**
     * Fields the engine does not track get fixed values: empty cookies and query string,
     * headersSize -1, empty statusText and redirectURL, send and receive timings 0, with all of
     * timeTaken put into wait.
     */
    private ObjectNode harEntry(HttpVirtResponse response, String url) {
        ObjectNode entry = HAR_MAPPER.createObjectNode();
        // The request timestamp in epoch milliseconds, shown with the JVM's default zone offset.
        entry.put("startedDateTime", OffsetDateTime.ofInstant(Instant.ofEpochMilli(response.getVirtRequest().getTimestamp()),
                ZoneId.systemDefault()).toString());
        entry.put("time", response.getTimeTaken());
        ObjectNode request = entry.putObject("request");
        request.put("method", response.getVirtRequest().getMethod());
        request.put("url", url);
        request.put("httpVersion", "HTTP/1.1");
        request.putArray("cookies");
        harHeaders(request.putArray("headers"), response.getVirtRequest().getRequestHeaders());
        request.putArray("queryString");
        byte[] requestBody = response.getVirtRequest().getRequestBody();
        // postData appears only for a non-empty request body; a missing Content-Type becomes an
        // empty mimeType.
        if (requestBody.length > 0) {
            ObjectNode postData = request.putObject("postData");
            String contentType = response.getVirtRequest().getRequestHeaders().get("Content-Type");
            postData.put("mimeType", contentType == null ? "" : contentType);
            // Bodies are decoded as UTF-8 whatever the declared content type.
            postData.put("text", new String(requestBody, StandardCharsets.UTF_8));
        }
        request.put("headersSize", -1);
        request.put("bodySize", requestBody.length);
        ObjectNode harResponse = entry.putObject("response");
        harResponse.put("status", response.getStatusCode());
        harResponse.put("statusText", "");
        harResponse.put("httpVersion", "HTTP/1.1");
        harResponse.putArray("cookies");
        harHeaders(harResponse.putArray("headers"), response.getResponseHeaders());
        byte[] responseBody = response.getResponseBody();
        ObjectNode content = harResponse.putObject("content");
        content.put("size", responseBody.length);
        String contentType = response.getResponseHeaders().get("Content-Type");
        content.put("mimeType", contentType == null ? "" : contentType);
        content.put("text", new String(responseBody, StandardCharsets.UTF_8));
        harResponse.put("redirectURL", "");
        harResponse.put("headersSize", -1);
        harResponse.put("bodySize", responseBody.length);
        entry.putObject("cache");
        ObjectNode timings = entry.putObject("timings");
        timings.put("send", 0);
        timings.put("wait", response.getTimeTaken());
        timings.put("receive", 0);
        return entry;
    }

    /**
     * Each header becomes a name/value object, in the map's iteration order.
     */
    private static void harHeaders(ArrayNode harHeaders, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            harHeaders.addObject().put("name", header.getKey()).put("value", header.getValue());
        }
    }

    public Server getServer() {
        return server;
    }

    /**
     * The live map, so callers see later starts and stops.
     */
    public Map<Integer, Connector> getConnectors() {
        return connectors;
    }
}
