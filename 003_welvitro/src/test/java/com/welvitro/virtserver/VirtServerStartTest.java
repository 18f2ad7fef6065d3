package com.welvitro.virtserver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.ws.rs.core.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VirtServerStartTest {

    @BeforeClass
    public static void start() throws Exception {
        VirtServerTestSupport.start();
    }

    @AfterClass
    public static void stop() {
        VirtServerTestSupport.stop();
    }

    @Test
    public void servesTheManagementPageAndTheDeploymentsApiOverHttps() {
        Response page = VirtServerTestSupport.client().target(VirtServerTestSupport.baseUrl() + "/virtserver/").request().get();
        assertEquals(200, page.getStatus());
        assertTrue(page.readEntity(String.class).contains("/api/v1.2/deployments"));

        Response deployments = VirtServerTestSupport.request("/api/v1.2/deployments").get();
        assertEquals(200, deployments.getStatus());
        assertTrue(deployments.readEntity(String.class).contains("Deployment Summary List"));
    }
}
