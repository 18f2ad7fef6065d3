package com.welvitro.servicev.server.proxy;

import com.sun.jersey.api.client.ClientHandlerException;
import com.welvitro.servicev.server.proxy.exception.SvpServerProxyException;
import com.welvitro.servicev.server.proxy.response.DeploymentListResponse;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * A client of one Virt server, with the credentials stored for its URL; close it when done.
 */
public class SvpServerProxy implements AutoCloseable {

    private final JerseyHttpClient httpClient = new JerseyHttpClient();
    private final SvpServerClient client;

    public SvpServerProxy(String virtServerUrl) {
        client = new SvpServerClient(virtServerUrl, httpClient);
    }

    /**
     * @return the deployments, or a response with a null list when the server cannot be reached
     */
    public DeploymentListResponse getDeployments() throws URISyntaxException, IOException, SvpServerProxyException {
        try {
            return client.getDeployments();
        } catch (ClientHandlerException e) {
            // Zero allowed runners and a null expiry go with the null list; callers must check the
            // list before use.
            return new DeploymentListResponse(0, null, null);
        }
    }

    @Override
    public void close() {
        client.release();
        httpClient.destroy();
    }
}
