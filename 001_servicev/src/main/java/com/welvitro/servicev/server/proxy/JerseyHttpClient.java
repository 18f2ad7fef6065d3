package com.welvitro.servicev.server.proxy;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP calls to a Virt server over a Jersey 1 client, each with the current Basic authorization
 * header, if any.
 */
public class JerseyHttpClient {

    private final Client client = Client.create();
    /**
     * Volatile because credentials may change while requests on other threads read it; null sends
     * no header.
     */
    private volatile String authorizationHeaderValue;

    /**
     * A null username or password sends no authorization header.
     */
    public void setAuthorizationHeaderValue(String username, String password) {
        if (username == null || password == null) {
            authorizationHeaderValue = null;
        } else {
            // For user "a" and password "b" this gives "Basic YTpi".
            authorizationHeaderValue = "Basic " + Base64.getEncoder().encodeToString(
                    (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
    }

    public ClientResponse get(URI uri) {
        return request(uri).get(ClientResponse.class);
    }

    public ClientResponse post(URI uri) {
        return request(uri).post(ClientResponse.class);
    }

    public ClientResponse put(URI uri, byte[] content, String contentType) {
        return request(uri).type(contentType).put(ClientResponse.class, content);
    }

    public ClientResponse post(URI uri, byte[] content, String contentType) {
        return request(uri).type(contentType).post(ClientResponse.class, content);
    }

    public ClientResponse delete(URI uri) {
        return request(uri).delete(ClientResponse.class);
    }

    public void destroy() {
        client.destroy();
    }

    private WebResource.Builder request(URI uri) {
        WebResource.Builder builder = client.resource(uri).getRequestBuilder();
        // Read once into a local, so a concurrent change cannot pass the null check and then add a
        // null header.
        String header = authorizationHeaderValue;
        if (header != null) {
            builder.header("Authorization", header);
        }
        return builder;
    }
}
