package com.welvitro.servicev.server.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eviware.soapui.SoapUI;
import com.eviware.soapui.export.ProjectExporter;
import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.welvitro.servicev.core.model.ActivityLog;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.http.impl.SerializableMockResultMessageExchange;
import com.welvitro.servicev.server.proxy.exception.SvpServerUnauthorizedProxyException;
import com.welvitro.virtserver.VirtServerTestSupport;

import io.dropwizard.testing.ConfigOverride;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client against the real server (over HTTPS on loopback, begun behind the licence check),
 * with the credentials taken from the settings as the client reads them.
 */
public class SvpServerClientTest {

    private static SSLSocketFactory defaultSocketFactory;
    private String url;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("soapui.mock.connector.host", "127.0.0.1");
        VirtServerTestSupport.start(ConfigOverride.config("virtServer.maxTransactionLog", "10"),
                ConfigOverride.config("virtServer.maxActivityLog", "10"));
        SSLContext ssl = VirtServerTestSupport.trusting(VirtServerTestSupport.home().resolve("virt-server.p12"), "PKCS12", "changeit");
        // Kept so that stopServer can put the default back; otherwise the trusting factory would
        // stay for every later test in the JVM.
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The Jersey 1 client makes its HTTPS calls through HttpsURLConnection, so it picks up
        // this factory, which trusts the server's own certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        VirtServerTestSupport.stop();
        System.clearProperty("soapui.mock.connector.host");
    }

    @Before
    public void storeCredentials() {
        url = VirtServerTestSupport.baseUrl();
        // Stored under prefix plus URL, the key the client reads credentials by; set again before
        // each test because one test overwrites the password.
        SoapUI.getSettings().setString(SvpServerClient.VIRT_SERVER_USERNAME_SETTINGS_PREFIX + url, VirtServerTestSupport.USER);
        SoapUI.getSettings().setString(SvpServerClient.VIRT_SERVER_PASSWORD_SETTINGS_PREFIX + url, VirtServerTestSupport.PASSWORD);
    }

    @Test
    public void deploysListsStartsStopsReadsTheLogOfAndDeletesAProject() throws Exception {
        int port;
        // A free loopback port for the Virt, released before the server binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        WsdlProjectPro project = new WsdlProjectPro();
        RestMockService mockService = project.addNewRestMockService("Shop");
        mockService.setPort(port);
        mockService.setPath("/shop");
        RestMockResponse response = mockService.addEmptyMockAction(RestRequestInterface.HttpMethod.GET, "/items")
                .addNewMockResponse("items");
        response.setContentType("application/json");
        response.setResponseContent("{\"items\":[1,2]}");
        // The project is sent as the exported zip, the form deployVirt takes.
        byte[] zip = Files.readAllBytes(ProjectExporter.exportToProjectZip(project).toPath());

        SvpServerClient client = new SvpServerClient(url, new JerseyHttpClient());
        try {
            String id = client.deployVirt(zip, mockService.getId()).getDeploymentID();
            assertTrue(listed(client, id));

            assertTrue(client.startVirt(id).getVirtItem().isRunning());
            URL items = new URL("http://127.0.0.1:" + port + "/shop/items");
            assertEquals("{\"items\":[1,2]}", IOUtils.toString(items, StandardCharsets.UTF_8));
            List<SerializableMockResultMessageExchange> log = client.getTransactionLog(id);
            // The transaction log fills asynchronously: poll up to 100 times, 20 ms apart, about 2
            // s, before reading the first entry.
            for (int i = 0; i < 100 && log.isEmpty(); i++) {
                Thread.sleep(20);
                log = client.getTransactionLog(id);
            }
            // The first entry is the GET just made, so it carries the mock response body.
            assertEquals("{\"items\":[1,2]}", log.get(0).getResponseContent());
            assertFalse(client.stopVirt(id).getVirtItem().isRunning());
            assertTrue(startLogged(client));
            try (InputStream content = client.getProjectContent(id)) {
                assertTrue(ProjectExporter.extractReadyApiProjectFromProjectZip(content).length() > 0);
            }

            assertTrue(client.deleteVirt(id).isSuccessful());
            // After the delete, the deployment must be gone from the list.
            assertFalse(listed(client, id));
        } finally {
            client.release();
        }
    }

    @Test
    public void wrongPasswordRaisesUnauthorized() throws Exception {
        SvpServerClient client = new SvpServerClient(url, new JerseyHttpClient());
        // the client follows the stored credentials as they change
        SoapUI.getSettings().setString(SvpServerClient.VIRT_SERVER_PASSWORD_SETTINGS_PREFIX + url, "wrong");
        try {
            client.getDeployments();
            fail("listed with a wrong password");
        } catch (SvpServerUnauthorizedProxyException expected) {
        } finally {
            client.release();
        }
    }

    /**
     * The activity log is written from the event bus asynchronously, so it is polled.
     */
    private static boolean startLogged(SvpServerClient client) throws Exception {
        // Up to 50 tries, 100 ms apart, about 5 s in all.
        for (int i = 0; i < 50; i++) {
            for (ActivityLog entry : client.getActivityLogs()) {
                if (entry.getActivityType() == ActivityLog.ActivityType.START && "Shop".equals(entry.getVirtName())) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static boolean listed(SvpServerClient client, String id) throws Exception {
        for (DeploymentSummary summary : client.getDeployments().getDeploymentSummaryList()) {
            if (summary.getDeploymentID().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
