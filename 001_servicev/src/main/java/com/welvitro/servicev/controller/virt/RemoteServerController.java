package com.welvitro.servicev.controller.virt;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.welvitro.servicev.core.virt.VirtServerItem;
import com.welvitro.servicev.server.proxy.JerseyHttpClient;
import com.welvitro.servicev.server.proxy.SvpServerClient;
import com.welvitro.servicev.server.proxy.exception.SvpServerProxyException;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Starts and stops the deployments of a project's Virts on a Virt server, with the credentials
 * stored for its URL; close it when done.
 */
public class RemoteServerController implements AutoCloseable {

    /**
     * Owned by this controller: created here and destroyed in close, after the server client is
     * released.
     */
    private final JerseyHttpClient httpClient = new JerseyHttpClient();
    private final SvpServerClient client;

    public RemoteServerController(WsdlProjectPro project, VirtServerItem server) {
        client = new SvpServerClient(server.getUrl(), httpClient);
    }

    public void start(String deploymentId) throws URISyntaxException, IOException, SvpServerProxyException {
        client.startVirt(deploymentId);
    }

    public void stop(String deploymentId) throws URISyntaxException, IOException, SvpServerProxyException {
        client.stopVirt(deploymentId);
    }

    @Override
    public void close() {
        // The server client is released first, while the HTTP client it was built on still exists.
        client.release();
        httpClient.destroy();
    }
}
