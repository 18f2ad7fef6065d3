package com.welvitro.virtserver.resources.v2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.virtserver.VirtServerTestSupport;
import com.welvitro.virtserver.resources.websocket.SocketEndpointConfigurator;
import io.jsonwebtoken.Jwts;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static com.welvitro.virtserver.VirtServerTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The server-wide resources of API v1.2 (tags, audit log, config, HAR files, statistics, socket,
 * PDF reports) over HTTPS on loopback, against one deployed OpenAPI 3 virt.
 */
public class ServerResourcesV2Test {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static String deploymentId;
    private static int virtPort;

    @BeforeClass
    public static void startAndDeploy() throws Exception {
        System.setProperty("soapui.mock.connector.host", "127.0.0.1");
        VirtServerTestSupport.start();
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            virtPort = socket.getLocalPort();
        }
        String openApi = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},"
                + "\"x-virt-port\":" + virtPort + ",\"x-virt-basepath\":\"/pets-api\",\"paths\":{\"/pets\":{\"get\":{\"responses\":{\"200\":"
                + "{\"description\":\"ok\",\"content\":{\"application/json\":{\"example\":{\"name\":\"Rex\"}}}}}}}}}";
        Response deployed = request("/api/v1.2/deployments?virtID=pets")
                .post(Entity.entity(openApi, "application/swagger+json"));
        String body = deployed.readEntity(String.class);
        assertEquals(body, 201, deployed.getStatus());
        deploymentId = JSON.readTree(body).findValue("deploymentID").asText();
    }

    @AfterClass
    public static void stop() {
        VirtServerTestSupport.stop();
        System.clearProperty("soapui.mock.connector.host");
    }

    @Test
    public void tagsAreCreatedRenamedAssignedListedWithUsageAndDeleted() throws Exception {
        assertEquals(201, request("/api/v1.2/tags").post(Entity.json("{\"name\":\"blue\"}")).getStatus());
        assertEquals(200, request("/api/v1.2/tags").post(Entity.json("{\"name\":\"blue\"}")).getStatus());
        assertEquals(200, request("/api/v1.2/tags/blue").put(Entity.json("{\"name\":\"green\"}")).getStatus());
        assertEquals(404, request("/api/v1.2/tags/blue").put(Entity.json("{\"name\":\"red\"}")).getStatus());
        String tagsPath = "/api/v1.2/deployments/" + deploymentId + "/metadata/tags";
        assertEquals(201, request(tagsPath).post(Entity.json("{\"name\":\"green\"}")).getStatus());
        assertEquals(404, request(tagsPath).post(Entity.json("{\"name\":\"no-such-tag\"}")).getStatus());
        assertTrue(get(tagsPath).toString().contains("green"));

        JsonNode usage = get("/api/v1.2/tags?showUsage=true");
        assertEquals(usage.toString(), 1, usage.size());
        assertEquals("green", usage.get(0).path("tag").path("name").asText());
        assertEquals(1, usage.get(0).path("count").asInt());

        assertEquals(200, request("/api/v1.2/tags/green").delete().getStatus());
        assertEquals(404, request("/api/v1.2/tags/green").delete().getStatus());
        assertFalse(get(tagsPath).toString().contains("green"));
        assertFalse(get("/api/v1.2/tags").toString().contains("green"));
    }

    @Test
    public void configIsReadAndChangedAndTheChangesAreAudited() throws Exception {
        assertNotNull(get("/api/v1.2/config"));
        Response changed = request("/api/v1.2/config?maxTransactionLog=42").put(Entity.json(""));
        assertEquals(200, changed.getStatus());
        assertEquals(42, JSON.readTree(changed.readEntity(String.class)).path("newValues").path("maxTransactionLog").asInt());
        assertEquals(42, get("/api/v1.2/config").path("maxTransactionLog").asInt());
        assertEquals(400, request("/api/v1.2/config").put(Entity.json("")).getStatus());

        Response harConfig = request("/api/v1.2/config/harlog?keepHarLogTime=3&keepHarLogUnit=DAYS").put(Entity.json(""));
        assertEquals(200, harConfig.getStatus());
        assertEquals(3, get("/api/v1.2/config").path("keepHarLogTime").asInt());

        String audit = awaitAudit("", log -> log.contains("MaxTransactionLog From") && log.matches("(?s).*KeepHarLogTime From \\d+ To 3.*")
                && log.contains("No config item to change supplied"));
        assertTrue(audit, audit.contains("\"activityType\":\"DEPLOY\",\"activityResult\":\"SUCCESS\""));
    }

    @Test
    public void harFilesOfACalledVirtAreListedAndDeleted() throws Exception {
        assertEquals(200, request("/api/v1.2/config?enableHarLog=true").put(Entity.json("")).getStatus());
        assertEquals(200, request("/api/v1.2/deployments/" + deploymentId + "/start").put(Entity.json("")).getStatus());
        HttpURLConnection virtCall = (HttpURLConnection) new URL("http://127.0.0.1:" + virtPort + "/pets-api/pets").openConnection();
        virtCall.setRequestProperty("Accept", "application/json");
        try (InputStream in = virtCall.getInputStream()) {
            assertTrue(new String(readAll(in), StandardCharsets.UTF_8).contains("Rex"));
        } finally {
            request("/api/v1.2/deployments/" + deploymentId + "/stop").put(Entity.json(""));
            request("/api/v1.2/config?enableHarLog=false").put(Entity.json(""));
        }

        JsonNode files = get("/api/v1.2/har/files");
        assertEquals(files.toString(), 1, files.size());
        String name = files.get(0).path("FileName").asText();
        assertTrue(name, name.endsWith(".har") && files.get(0).path("FileSize").asLong() > 0);
        assertEquals(200, request("/api/v1.2/har/files/" + name).delete().getStatus());
        assertEquals(0, get("/api/v1.2/har/files").size());
        assertEquals(404, request("/api/v1.2/har/files/" + name).delete().getStatus());
        awaitAudit("", log -> log.contains("Deleted files: " + name));
        awaitAudit("/" + deploymentId, log -> log.contains("\"activityType\":\"START\"") && log.contains("\"activityType\":\"STOP\""));
    }

    /**
     * Also: requests to the started virt are counted in the statistics row its start opened, and
     * each count reaches the socket client.
     */
    @Test
    public void aSocketClientWithATokenReceivesADeploymentUpdate() throws Exception {
        String token = get("/api/v1.2/socket/token").asText();
        assertNotNull(Jwts.parser().setSigningKey(SocketEndpointConfigurator.HANDSHAKE_KEY).parseClaimsJws(token).getBody().getExpiration());
        SslContextFactory ssl = new SslContextFactory.Client();
        ssl.setTrustStorePath(VirtServerTestSupport.home().resolve("virt-server.p12").toString());
        ssl.setTrustStorePassword("changeit");
        ssl.setTrustStoreType("PKCS12");
        WebSocketClient client = new WebSocketClient(ssl);
        client.start();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        try {
            ClientUpgradeRequest upgrade = new ClientUpgradeRequest();
            upgrade.setSubProtocols("v1.2");
            URI uri = URI.create(VirtServerTestSupport.baseUrl().replace("https", "wss") + "/api/socket?token=" + token);
            Session session = client.connect(new WebSocketAdapter() {
                @Override
                public void onWebSocketText(String message) {
                    received.add(message);
                }
            }, uri, upgrade).get(10, TimeUnit.SECONDS);
            assertEquals("v1.2", session.getUpgradeResponse().getAcceptedSubProtocol());

            assertEquals(200, request("/api/v1.2/deployments/" + deploymentId + "/metadata")
                    .put(Entity.json("{\"autoStart\":false}")).getStatus());
            JsonNode update = awaitDeploymentUpdate(received, any -> true);
            assertEquals(deploymentId, update.findValue("deploymentID").asText());

            int rows = awaitStatistics(any -> true).size();
            assertEquals(200, request("/api/v1.2/deployments/" + deploymentId + "/start").put(Entity.json("")).getStatus());
            try {
                awaitStatistics(counted -> counted.size() > rows);
                for (int i = 0; i < 3; i++) {
                    HttpURLConnection virtCall = (HttpURLConnection) new URL("http://127.0.0.1:" + virtPort + "/pets-api/pets").openConnection();
                    virtCall.setRequestProperty("Accept", "application/json");
                    assertEquals(200, virtCall.getResponseCode());
                }
                update = awaitDeploymentUpdate(received, next -> next.findValue("received").asInt() >= 3);
                assertEquals(3, update.findValue("received").asInt());
                JsonNode counted = awaitStatistics(statistics -> statistics.get(0).path("requests").asInt() >= 3);
                assertEquals(counted.toString(), rows + 1, counted.size());
                assertEquals(counted.toString(), 3, counted.get(0).path("requests").asInt());
            } finally {
                request("/api/v1.2/deployments/" + deploymentId + "/stop").put(Entity.json(""));
            }
        } finally {
            client.stop();
        }
    }

    @Test
    public void auditAndSummaryReportsComeBackAsPdf() throws Exception {
        for (String report : new String[]{"audit", "summary"}) {
            Response pdf = request("/api/v1.2/pdf/" + report).accept("application/pdf")
                    .post(Entity.json("{\"title\":\"Report\",\"rows\":[{\"virt\":\"pets\",\"requests\":3}]}"));
            assertEquals(200, pdf.getStatus());
            assertEquals(MediaType.valueOf("application/pdf"), pdf.getMediaType());
            byte[] bytes = pdf.readEntity(byte[].class);
            assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        }
    }

    private static JsonNode get(String path) throws Exception {
        Response response = request(path).get();
        String body = response.readEntity(String.class);
        assertEquals(path + ": " + body, 200, response.getStatus());
        return JSON.readTree(body);
    }

    /**
     * The audit log (all, or of one deployment with "/id") is written from the event bus
     * asynchronously, so it is polled until it matches.
     */
    private static String awaitAudit(String deployment, Predicate<String> expected) throws Exception {
        String log = "";
        for (int i = 0; i < 50 && !expected.test(log); i++) {
            Thread.sleep(100);
            log = get("/api/v1.2/info/audit-log" + deployment).toString();
        }
        assertTrue(log, expected.test(log));
        return log;
    }

    /**
     * The next "updatedeployment" message the socket client receives that matches.
     */
    private static JsonNode awaitDeploymentUpdate(BlockingQueue<String> received, Predicate<JsonNode> expected) throws Exception {
        JsonNode update;
        do {
            String message = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(message);
            update = JSON.readTree(message);
        } while (!"updatedeployment".equals(update.path("type").asText()) || !expected.test(update));
        return update;
    }

    /**
     * The statistics rows of the deployment up to now, newest first; request counts are written
     * from the event bus, so they are polled until they match.
     */
    private static JsonNode awaitStatistics(Predicate<JsonNode> expected) throws Exception {
        String path = "/api/v1.2/statistics/" + deploymentId + "?fromDate=0&toDate=";
        JsonNode statistics = get(path + System.currentTimeMillis());
        for (int i = 0; i < 50 && !expected.test(statistics); i++) {
            Thread.sleep(100);
            statistics = get(path + System.currentTimeMillis());
        }
        return statistics;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
