package com.welvitro.virtserver.resources.v2;

import com.eviware.soapui.export.ProjectExporter;
import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.model.project.ProjectFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ready.core.EventBus;
import com.welvitro.virtserver.VirtServerTestSupport;
import com.welvitro.virtserver.message.SynchronizationOperation;
import com.welvitro.virtserver.message.eventbus.SynchMessageReceivedMessage;

import io.dropwizard.testing.ConfigOverride;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.welvitro.virtserver.VirtServerTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The deployment endpoints of /api/v1.2 (and one of /api/v1.1) over HTTPS on loopback, with the
 * application started behind the licence check.
 */
public class DeploymentResourceV2Test {
    private static final String DEPLOYMENTS = "/api/v1.2/deployments";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static Path virtKeystore;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("soapui.mock.connector.host", "127.0.0.1");
        // the virts' own keystore: store and key under different passwords
        virtKeystore = Files.createTempDirectory("virt-ssl").resolve("virts.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "virts", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
                "-keystore", virtKeystore.toString(), "-storepass", "storepw1", "-keypass", "keypass1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // the shipped configuration keeps no transactions
        VirtServerTestSupport.start(ConfigOverride.config("virtServer.maxTransactionLog", "10"),
                ConfigOverride.config("virtServer.virtSSL.virtKeystorePath", virtKeystore.toString()),
                ConfigOverride.config("virtServer.virtSSL.virtKeystorePassword", "storepw1"),
                ConfigOverride.config("virtServer.virtSSL.virtKeyPassword", "keypass1"));
    }

    @AfterClass
    public static void stop() {
        VirtServerTestSupport.stop();
        System.clearProperty("soapui.mock.connector.host");
    }

    @Test
    public void openApiAndSwaggerVirtsAreDeployedRunMovedRedeployedAndDeleted() throws Exception {
        int port = freePort();
        String oas3 = deploy("pets-oas3", "application/swagger+json", openApi(port, "{\"name\":\"Rex\"}"));
        String swagger2 = deploy("shop-swagger2", "application/swagger+yaml", "swagger: '2.0'\n"
                + "info: {title: Shop, version: '1'}\nx-virt-basepath: shop\nx-virt-port: " + freePort() + "\n"
                + "paths:\n  /items:\n    get:\n      produces: [application/json]\n"
                + "      responses:\n        '200':\n          description: ok\n"
                + "          examples: {application/json: {count: 2}}\n");

        String list = body(request(DEPLOYMENTS).get(), 200);
        assertTrue(list, list.contains("pets-oas3") && list.contains("shop-swagger2"));
        assertTrue(body(request(DEPLOYMENTS + "/" + swagger2).get(), 200).contains("shop-swagger2"));

        body(request(DEPLOYMENTS + "/" + oas3 + "/start").put(Entity.json("")), 200);
        assertEquals("{\"name\":\"Rex\"}", JSON.readTree(virtGet(port, "/pets/dog", "application/json")).toString());
        assertEquals(412, request(DEPLOYMENTS + "/" + oas3 + "/metadata").put(Entity.json("{\"port\":1}")).getStatus());
        String log = body(request(DEPLOYMENTS + "/" + oas3 + "/transaction-log").get(), 200);
        assertTrue(log, log.contains("/pets/dog") && log.contains("Rex"));
        body(request(DEPLOYMENTS + "/" + oas3 + "/stop").put(Entity.json("")), 200);
        assertPortFree(port);

        int newPort = freePort();
        body(request(DEPLOYMENTS + "/" + oas3 + "/metadata").put(Entity.json("{\"port\":" + newPort + "}")), 200);
        assertEquals(400, request(DEPLOYMENTS + "/" + oas3 + "/metadata").put(Entity.json("{\"port\":70000}")).getStatus());
        // redeployed with a new example, the virt keeps the port set through the metadata
        body(request(DEPLOYMENTS + "/" + oas3).put(Entity.entity(openApi(port, "{\"name\":\"Fido\"}"), "application/swagger+json")), 200);
        body(request(DEPLOYMENTS + "/" + oas3 + "/start").put(Entity.json("")), 200);
        assertEquals("{\"name\":\"Fido\"}", JSON.readTree(virtGet(newPort, "/pets/dog", "application/json")).toString());

        body(request(DEPLOYMENTS + "/" + oas3).delete(), 200);
        body(request(DEPLOYMENTS + "/" + swagger2).delete(), 200);
        assertPortFree(newPort);
        assertEquals(404, request(DEPLOYMENTS + "/" + oas3).get().getStatus());
        assertEquals(400, request(DEPLOYMENTS + "?virtID=x").post(Entity.entity("{}", "text/plain")).getStatus());
    }

    @Test
    public void aWildcardResponseAnswersAnAcceptOfAnyType() throws Exception {
        int port = freePort();
        String id = deploy("wildcard-oas3", "application/swagger+json", openApi(port, "{\"name\":\"Any\"}").replace("application/json", "*/*"));
        body(request(DEPLOYMENTS + "/" + id + "/start").put(Entity.json("")), 200);
        try {
            assertEquals("{\"name\":\"Any\"}", JSON.readTree(virtGet(port, "/pets/dog", "*/*")).toString());
        } finally {
            body(request(DEPLOYMENTS + "/" + id).delete(), 200);
        }
    }

    @Test
    public void aSynchronizedRedeployOrUndeployStopsTheVirtRunningHere() throws Exception {
        int port = freePort();
        String id = deploy("synced-oas3", "application/swagger+json", openApi(port, "{}"));
        for (SynchronizationOperation operation : new SynchronizationOperation[]{SynchronizationOperation.Redeploy, SynchronizationOperation.Undeploy}) {
            body(request(DEPLOYMENTS + "/" + id + "/start").put(Entity.json("")), 200);
            EventBus.getEventBus().post(new SynchMessageReceivedMessage(Long.parseLong(id), operation));
            assertPortFree(port);
        }
        assertEquals(404, request(DEPLOYMENTS + "/" + id).get().getStatus());
    }

    @Test
    public void projectZipIsDeployedAndDownloadedBack() throws Exception {
        WsdlProject project = (WsdlProject) new ProjectFactory().createNew();
        RestMockService mockService = project.addNewRestMockService("Zipped");
        mockService.setPort(freePort());
        mockService.setPath("/zipped");
        RestMockResponse response = mockService.addEmptyMockAction(RestRequestInterface.HttpMethod.GET, "/hello")
                .addNewMockResponse("hello");
        response.setContentType("text/plain");
        response.setResponseContent("zipped hello");
        byte[] zip = Files.readAllBytes(ProjectExporter.exportToProjectZip(project).toPath());

        String id = deploy(mockService.getId(), "application/ready-api-project-zip", zip);
        Response download = request(DEPLOYMENTS + "/" + id + "/virt").get();
        assertEquals(200, download.getStatus());
        assertEquals("application/ready-api-project-zip", download.getMediaType().toString());
        byte[] downloaded = download.readEntity(byte[].class);
        String projectXml = new String(Files.readAllBytes(ProjectExporter.extractReadyApiProjectFromProjectZip(
                new ByteArrayInputStream(downloaded)).toPath()), StandardCharsets.UTF_8);
        assertTrue(projectXml, projectXml.contains("Zipped") && projectXml.contains("zipped hello"));
        body(request(DEPLOYMENTS + "/" + id).delete(), 200);
    }

    @Test
    public void httpSecureVirtAnswersOverHttpsWithTheConfiguredKeystore() throws Exception {
        WsdlProject project = (WsdlProject) new ProjectFactory().createNew();
        RestMockService mockService = project.addNewRestMockService("Secure");
        int port = freePort();
        mockService.setPort(port);
        mockService.setPath("/secure");
        mockService.setHttpSecure(true);
        RestMockResponse response = mockService.addEmptyMockAction(RestRequestInterface.HttpMethod.GET, "/hello")
                .addNewMockResponse("hello");
        response.setContentType("text/plain");
        response.setResponseContent("secure hello");
        String id = deploy(mockService.getId(), "application/ready-api-project-zip",
                Files.readAllBytes(ProjectExporter.exportToProjectZip(project).toPath()));
        body(request(DEPLOYMENTS + "/" + id + "/start").put(Entity.json("")), 200);

        SSLContext ssl = VirtServerTestSupport.trusting(virtKeystore, "JKS", "storepw1");
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/secure/hello").openConnection();
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        try (InputStream in = connection.getInputStream()) {
            assertEquals("secure hello", IOUtils.toString(in, StandardCharsets.UTF_8));
        } finally {
            body(request(DEPLOYMENTS + "/" + id).delete(), 200);
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndV11RoutesReachTheSameDeployments() throws Exception {
        String wrong = VirtServerTestSupport.basic(VirtServerTestSupport.USER, "wrong");
        String base = VirtServerTestSupport.baseUrl();
        assertEquals(403, VirtServerTestSupport.client().target(base + DEPLOYMENTS).request()
                .header("Authorization", wrong).get().getStatus());
        assertEquals(403, VirtServerTestSupport.client().target(base + "/api/v1.1/deployments").request()
                .header("Authorization", wrong).get().getStatus());

        String id = JSON.readTree(body(request("/api/v1.1/deployments?virtID=v11-virt").post(
                Entity.entity(openApi(freePort(), "{}"), "application/swagger+json")), 201)).get("deploymentID").asText();
        assertTrue(body(request("/api/v1.1/deployments").get(), 200).contains("v11-virt"));
        assertTrue(body(request(DEPLOYMENTS + "/" + id).get(), 200).contains("v11-virt"));
        body(request("/api/v1.1/deployments/" + id).delete(), 200);
    }

    private static String openApi(int port, String example) {
        return "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},"
                + "\"x-virt-basepath\":\"pets/\",\"x-virt-port\":" + port + ",\"paths\":{\"/dog\":{\"get\":{\"responses\":{"
                + "\"200\":{\"description\":\"ok\",\"content\":{\"application/json\":{\"example\":" + example + "}}}}}}}}";
    }

    private static String deploy(String virtId, String contentType, Object content) throws IOException {
        String created = body(request(DEPLOYMENTS + "?virtID=" + virtId).post(Entity.entity(content, contentType)), 201);
        JsonNode summary = JSON.readTree(created);
        assertEquals(created, virtId, summary.get("virtItem").get("virtID").asText());
        return summary.get("deploymentID").asText();
    }

    private static String body(Response response, int status) {
        String body = response.readEntity(String.class);
        assertEquals(body, status, response.getStatus());
        return body;
    }

    private static String virtGet(int port, String path, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestProperty("Accept", accept);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void assertPortFree(int port) throws IOException {
        new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
