package com.welvitro.servicev.core.model.http.impl;

import com.eviware.soapui.SoapUI;
import com.eviware.soapui.monitor.PropertySupport;
import com.eviware.soapui.monitor.SoapUIJettyThreadPool;
import com.eviware.soapui.ready.LicenseCheckUtils;
import com.eviware.soapui.ready.virt.constraints.VirtConstraints;
import com.eviware.soapui.settings.SSLSettings;
import com.eviware.soapui.support.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.core.utils.MachineResourceService;
import com.welvitro.servicev.core.engine.impl.AbstractVirtEngine;
import com.welvitro.servicev.core.engine.impl.DefaultVirtChannelConnector;
import com.welvitro.servicev.core.engine.impl.VirtSslSocketConnector;
import com.welvitro.servicev.core.engine.thread.ResourceMonitor;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;
import com.welvitro.servicev.event.http.SvpOnHttpVirtStartMessage;
import com.welvitro.servicev.event.http.SvpOnHttpVirtStopMessage;

import java.net.BindException;
import java.net.SocketException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;

/**
 * One Jetty server shared by all HTTP virts, with one connector per port; runnersByPort is the
 * same map the handler uses to route requests by local port.
 */
public class HttpVirtEngine extends AbstractVirtEngine<HttpVirt, HttpVirtRunner> {
    private Server server;
    private Map<Integer, Connector> connectors = new ConcurrentHashMap<Integer, Connector>();
    private Map<Integer, HttpVirtRunner> runnersByPort = new ConcurrentHashMap<Integer, HttpVirtRunner>();

    private static final Logger LOG = Logger.getLogger(HttpVirtEngine.class);
    private final HttpVirtServerHandler httpVirtServerHandler;

    @Inject
    public HttpVirtEngine(ReadyApiEventBus eventBus, VirtEngineLicense license, MachineResourceService machineResourceService,
                          @Named("restrictOutsideTraffic") boolean restrictOutsideTraffic) throws SocketException {
        super(license, eventBus);
        // Hands runnersByPort over by reference, so runners added or removed later are seen by the
        // handler at once.
        this.httpVirtServerHandler = new HttpVirtServerHandler(eventBus, runnersByPort, machineResourceService.getLocalHostsAddresses(), restrictOutsideTraffic);
    }

    @Override
    public synchronized HttpVirtRunner doStart(HttpVirt virt) throws SvpException {
        // Route mode rules apply only in the UI; on the command line virts start without them.
        if(!SoapUI.isCommandLine()){
            if(isAnyVirtRunningInRouteMode()) {
                throw new SvpException("You can only run one virt if routing is enabled. Stop routing virt before starting others.");
            }
            if(wantsToRunInRouteModeWhileOtherVirtsRunning(virt.isRouteModeEnabled())){
                throw new SvpException("To use routing, stop all virts. Then run one single virt with routing enabled.");
            }
        }
        int port = virt.getPort();

        // The server is created lazily on first start and reused afterwards, even after doStop
        // stops it.
        if (server == null) {
            initServer();
            LOG.debug("HttpProtocolEngine started...");
        }

        LOG.debug("Starting HttpVirt at port: " + port + " ssl: " + virt.isHttpSecure() + " path: " + virt.getPath());
        // Binding the connector comes before registering the runner, so a failed bind leaves no
        // runner in runnersByPort.
        addConnector(virt, port, virt.getConstraints(), virt.isHttpSecure());

        HttpVirtRunner virtRunner = new HttpVirtRunner(virt, eventBus);
        runnersByPort.put(port, virtRunner);
        virtRunner.onStart();
        return virtRunner;
    }

    private void addConnector(HttpVirt virt, int port, VirtConstraints virtConstraints, boolean secure) throws SvpException {
        // Only refuses when both maps have the port; a leftover connector with no runner gets
        // overwritten.
        if(connectors.containsKey(port) && runnersByPort.containsKey(port)) {
            throw new SvpException("Port: " + port + " is already occupied by virt " + runnersByPort.get(port).getVirt().getName() + ". Please choose another port.");
        }
        if(secure) {
            addSslConnector(virt, port, virtConstraints);
        } else {
            addConnector(virt, port, virtConstraints);
        }
        // Jetty connectors are added by stopping and restarting the whole server, so every running
        // virt briefly stops serving.
        restartServerWithNewConnector(port);
    }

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

    private void addSslConnector(HttpVirt virt, int port, VirtConstraints virtConstraints) throws SvpException {
        String keyStorePath = SoapUI.getSettings().getString(SSLSettings.MOCK_KEYSTORE, null);

        if (StringUtils.isNullOrEmpty(keyStorePath)) {
            throw new SvpException("keystore for ssl is not configured");
        }

        VirtSslSocketConnector connector = new VirtSslSocketConnector(virt.getName(), port, virtConstraints);
        // Idle SSL connections close after 30000 ms, that is 30 seconds.
        connector.setMaxIdleTime(30000);
        connector.setKeystore(keyStorePath);
        connector.setPassword(SoapUI.getSettings().getString(SSLSettings.MOCK_PASSWORD, null));
        connector.setKeyPassword(SoapUI.getSettings().getString(SSLSettings.MOCK_KEYSTORE_PASSWORD, null));

        String trustStorePath = SoapUI.getSettings().getString(SSLSettings.MOCK_TRUSTSTORE, null);
        // A truststore is set only when configured; without one only the keystore is used.
        if (StringUtils.hasContent(trustStorePath)) {
            connector.setTruststore(trustStorePath);
            connector.setTrustPassword(SoapUI.getSettings().getString(SSLSettings.MOCK_TRUSTSTORE_PASSWORD, null));
        }

        connector.setPort(port);
        // The client-authentication setting applies to every SSL virt.
        connector.setNeedClientAuth(SoapUI.getSettings().getBoolean(SSLSettings.CLIENT_AUTHENTICATION));

        PropertySupport.applySystemProperties(connector,
                "soapui.mock.connector", virt.getGenericMockService());

        this.connectors.put(port, connector);
        LOG.debug("SSL connector added for port :" + connector.getPort());
    }

    /**
     * On any startup failure the new connector is taken out again and the server restarted, so the
     * other virts keep running; the cause is then rethrown as SvpException.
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
            restartWithoutNewConnector(port, connector);
            throw new SvpException("Port: " + port + " is already in use by some other Virt or Process. Please choose another port.");
        } catch (Exception e) {
            restartWithoutNewConnector(port, connector);
            throw new SvpException(e);
        }
    }

    private void restartWithoutNewConnector(int port, Connector connector) throws SvpException {
        LOG.warn("Failed to startup server in port: " + port);

        server.removeConnector(connector);
        connectors.remove(port);

        // Started again only if it is stopped, since the failed start may have left it in either
        // state.
        if(!server.isRunning()) {
            try {
                server.start();
            } catch (Exception ex) {
                LOG.error("Server startup failed: " + ex);
                throw new SvpException(ex);
            }
        }
    }

    private void initServer() {
        server = new Server();
        server.setThreadPool(new SoapUIJettyThreadPool());
        server.setHandler(httpVirtServerHandler);
        // ResourceMonitor starts and stops together with the server.
        server.addLifeCycle(new ResourceMonitor(server));
    }

    private boolean wantsToRunInRouteModeWhileOtherVirtsRunning(boolean routeModeEnabled) {
        // Any existing runner blocks a new virt that wants route mode.
        if(routeModeEnabled && runnersByPort.size() > 0) {
            return true;
        }
        return false;
    }

    private boolean isAnyVirtRunningInRouteMode() {
        boolean isAnyVirtRunningInRouteMode = false;

        Collection<HttpVirtRunner> httpVirtRunners = runnersByPort.values();
        for (HttpVirtRunner runner : httpVirtRunners) {
            if(runner.getVirt().isRouteModeEnabled()) {
                isAnyVirtRunningInRouteMode = true;
                break;
            }
        }
        return isAnyVirtRunningInRouteMode;
    }

    @Override
    public boolean canStart(Virt virt) {
        return (virt instanceof HttpVirt);
    }

    @Override
    public synchronized void doStop(HttpVirtRunner virtRunner) throws SvpException {
        HttpVirt virt = virtRunner.getVirt();
        int port = virt.getPort();
        virtRunner.onStop();
        runnersByPort.remove(port);
        Connector connector = connectors.remove(port);

        try {
            // The connector is removed from the server in finally even when close throws.
            connector.close();
        } catch (Exception e) {
            throw new SvpException(e);
        } finally {
            server.removeConnector(connector);
        }

        LOG.info("Stopped " + connector);

        // The server is stopped once the last connector is gone; the next doStart restarts it.
        if(connectors.isEmpty()) {
            try {
                server.stop();
            } catch (Exception e) {
                throw new SvpException(e);
            }
        }
    }

    @Override
    protected SvpOnVirtStartMessage<HttpVirtRunner> createVirtStartMessage(HttpVirtRunner generatedRunner) {
        return new SvpOnHttpVirtStartMessage(generatedRunner);
    }

    @Override
    protected SvpOnVirtStopMessage<HttpVirtRunner> createVirtStopMessage(HttpVirtRunner synchedVirtRunner) {
        return new SvpOnHttpVirtStopMessage(synchedVirtRunner);
    }

    public Server getServer() {
        return server;
    }

    public Map<Integer, Connector> getConnectors() {
        return connectors;
    }
}
