package com.welvitro.servicev.core.model.http.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eviware.soapui.SoapUICoreModule;
import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.rest.mock.RestMockAction;
import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.WsdlOperation;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockResponse;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.mock.MockRunListener;
import com.eviware.soapui.model.mock.MockRunner;
import com.eviware.soapui.model.project.ProjectFactory;
import com.eviware.soapui.ready.virt.wsdl.WsdlMockServicePro;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.servicev.ServiceVCoreModule;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIVirtFactory;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.SvpPortException;
import com.welvitro.servicev.core.model.Virt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTP virts run by the engine as ServiceVCoreModule joins it, on loopback. Starts are made behind
 * the licence check: a test-only licence allows them.
 */
public class HttpVirtEngineTest {

    /**
     * Test-only: the state a passed licence check leaves, any number of running virts allowed.
     */
    static class AllowingLicense implements VirtEngineLicense {
        @Override
        public boolean shouldAllowStartVirt() {
            return true;
        }

        @Override
        public int getRunnersCount() {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private Injector injector;
    private SvpEngine engine;
    private int port;

    @Before
    public void setUp() throws IOException {
        // The connector's own system property setting keeps the virt on loopback.
        System.setProperty("soapui.mock.connector.host", "127.0.0.1");
        // The last module binds the allowing licence and turns restrictOutsideTraffic off for
        // every virt these tests start.
        injector = Guice.createInjector(new ReadyApiCoreModule(), new SoapUICoreModule(), new ServiceVCoreModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(VirtEngineLicense.class).to(AllowingLicense.class);
                        bind(Boolean.class).annotatedWith(Names.named("restrictOutsideTraffic")).toInstance(false);
                    }
                });
        engine = injector.getInstance(SvpEngine.class);
        // Each test gets a port the system reported free a moment ago. Both the virt and the HTTP
        // calls below use it.
        port = freePort();
    }

    @After
    public void tearDown() {
        // Clears the host so later tests in the same JVM do not inherit the loopback setting.
        System.clearProperty("soapui.mock.connector.host");
    }

    @Test
    public void restVirtAnswersItsActionsLogsThemAndFreesItsPort() throws Exception {
        Virt virt = shopVirt();

        VirtRunner runner = engine.start(virt);
        assertTrue(runner.isRunning());
        assertEquals(runner, virt.getVirtRunner());

        // The service path is /shop, so actions answer only under it. A path outside it gets 404
        // and no action.
        assertResponse(200, "{\"items\":[1,2]}", get("/shop/items"));
        assertResponse(201, "{\"order\":7}", get("/shop/orders"));
        assertEquals(404, get("/elsewhere/items").status);

        HttpVirtRunner httpRunner = (HttpVirtRunner) runner;
        // Answers can arrive before the transaction log shows them. This waits up to 100 × 20 ms =
        // 2 s for both entries.
        for (int i = 0; i < 100 && httpRunner.getTransactionLog().getResultCount() < 2; i++) {
            Thread.sleep(20);
        }
        // A set is used so the order in which the two exchanges were logged does not matter.
        Set<String> logged = new HashSet<>();
        for (int i = 0; i < httpRunner.getTransactionLog().getResultCount(); i++) {
            logged.add(httpRunner.getTransactionLog().getResultAt(i).get(0).getResponseContent());
        }
        assertTrue(logged.containsAll(Arrays.asList("{\"items\":[1,2]}", "{\"order\":7}")));

        engine.stop(runner);
        // Binding the port again only succeeds once stop has released it. Otherwise this throws
        // and the test fails.
        new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    public void soapVirtAnswersItsOperation() throws Exception {
        WsdlProject project = (WsdlProject) injector.getInstance(ProjectFactory.class).createNew();
        WsdlOperation operation = project.addNewInterface("CalculatorSoap").addNewOperation("Add");
        WsdlMockServicePro mockService = project.addNewWsdlMockService("Calculator");
        mockService.setPort(port);
        mockService.setPath("/calculator");
        String answer = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<AddResponse><result>5</result></AddResponse></soapenv:Body></soapenv:Envelope>";
        WsdlMockResponse response = mockService.addNewMockOperation(operation).addNewMockResponse("sum");
        response.setContentType("text/xml");
        response.setResponseContent(answer);
        VirtRunner runner = engine.start(injector.getInstance(SoapUIVirtFactory.class).getVirt(mockService));

        // setDoOutput makes HttpURLConnection send a POST. The body goes out when read asks for
        // the response code.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/calculator").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.getOutputStream().write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><Add><a>2</a><b>3</b></Add></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
        assertResponse(200, answer, read(connection));
        engine.stop(runner);
    }

    @Test
    public void formPostBodyReachesTheVirtAndItsTransactionLog() throws Exception {
        Virt virt = shopVirt();
        ((RestMockService) virt.getGenericMockService()).addEmptyMockAction(RestRequestInterface.HttpMethod.POST, "/orders")
                .addNewMockResponse("created").setResponseContent("{\"order\":8}");
        HttpVirtRunner runner = (HttpVirtRunner) engine.start(virt);
        assertEquals("{\"order\":8}", post("/shop/orders", "application/x-www-form-urlencoded", "item=7&count=2".getBytes(StandardCharsets.UTF_8)).body);
        // Waits up to 2 s for the exchange to be logged.
        for (int i = 0; i < 100 && runner.getTransactionLog().getResultCount() < 1; i++) {
            Thread.sleep(20);
        }
        engine.stop(runner);
        // The raw form body must be logged unchanged. Reading it as form parameters must not use
        // it up.
        assertEquals("item=7&count=2", runner.getTransactionLog().getResultAt(0).get(0).getRequestContent());
    }

    @Test
    public void listenerReadsTheBodyInTheRequestsCharset() throws Exception {
        Virt virt = shopVirt();
        // A one-element array lets the anonymous listener hand its result back to the test.
        String[] read = new String[1];
        ((RestMockService) virt.getGenericMockService()).addMockRunListener(new MockRunListener() {
            public void onMockRunnerStart(MockRunner mockRunner) {
            }

            public void onMockRunnerStop(MockRunner mockRunner) {
            }

            public MockResult onMockRequest(MockRunner mockRunner, HttpServletRequest request, HttpServletResponse response) {
                try {
                    read[0] = request.getReader().readLine();
                } catch (IOException e) {
                    read[0] = e.toString();
                }
                return null;
            }
        });
        VirtRunner runner = engine.start(virt);
        // A charset other than the platform default
        Charset charset = StandardCharsets.UTF_8.equals(Charset.defaultCharset()) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
        // ü and ß are encoded differently in UTF-8 and ISO-8859-1. Decoding with the platform
        // default instead of the declared charset would change the text read.
        post("/shop/items", "text/plain; charset=" + charset.name(), "Gr\u00fc\u00dfe".getBytes(charset));
        engine.stop(runner);
        assertEquals("Gr\u00fc\u00dfe", read[0]);
    }

    @Test
    public void secondVirtOnARunningVirtsPortIsRefusedAsPortConflict() throws Exception {
        VirtRunner runner = engine.start(shopVirt());
        try {
            // Two virts on one port: the second start must throw SvpPortException. The finally
            // block stops the first virt whatever happens.
            engine.start(shopVirt());
            fail("started on an occupied port");
        } catch (SvpPortException expected) {
        } finally {
            engine.stop(runner);
        }
    }

    @Test
    public void harLogRecordsEachExchangeAndRotationStartsANewFile() throws Exception {
        String home = System.getProperty("user.home");
        // user.home is redirected before readyApiVirtLogDir is read, so the HAR files land in the
        // temporary folder. It is restored in the finally block.
        System.setProperty("user.home", temporaryFolder.getRoot().getPath());
        try {
            // HAR logging is switched on before the start so both requests are recorded.
            injector.getInstance(ConfigurationContainer.class).setHarLogEnabled(true);
            VirtRunner runner = engine.start(shopVirt());
            get("/shop/items");
            get("/shop/orders");
            Path logDir = ReadyApiPaths.readyApiVirtLogDir();
            JsonNode entries = awaitHarEntries(logDir, 2);
            Set<String> logged = new HashSet<>();
            for (JsonNode entry : entries) {
                // Only the path and status are compared, as a set, because the host part and the
                // entry order may vary.
                logged.add(new URL(entry.get("request").get("url").asText()).getPath() + " " + entry.get("response").get("status"));
            }
            assertEquals(new HashSet<>(Arrays.asList("/shop/items 200", "/shop/orders 201")), logged);

            injector.getInstance(HttpVirtEngine.class).rotateHarLogFiles();
            Thread.sleep(1100); // the next file's name has the next second
            get("/shop/items");
            // Rotation starts the new file only on the next exchange. This waits up to 2 s for it
            // to appear.
            for (int i = 0; i < 100 && Files.list(logDir).count() < 2; i++) {
                Thread.sleep(20);
            }
            engine.stop(runner);
            // Names end in a timestamp, so sorting puts the post-rotation file second. It holds
            // only the one request made after rotation.
            List<Path> files = Files.list(logDir).sorted().collect(Collectors.toList());
            assertEquals(2, files.size());
            for (Path file : files) {
                // Pattern: the service name, 8 date digits, an underscore, 6 time digits, then
                // ".har".
                assertTrue(file.getFileName().toString().matches("Shop-\\d{8}_\\d{6}\\.har"));
            }
            assertEquals(1, new ObjectMapper().readTree(files.get(1).toFile()).get("log").get("entries").size());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /**
     * Polls up to 500 × 20 ms = 10 s and parses only while exactly one file exists. Returns null,
     * or fewer than count entries, if time runs out.
     */
    private JsonNode awaitHarEntries(Path logDir, int count) throws Exception {
        JsonNode entries = null;
        for (int i = 0; i < 500 && (entries == null || entries.size() < count); i++) {
            Thread.sleep(20);
            List<Path> files = Files.list(logDir).collect(Collectors.toList());
            if (files.size() == 1) {
                entries = new ObjectMapper().readTree(files.get(0).toFile()).get("log").get("entries");
            }
        }
        return entries;
    }

    private Virt shopVirt() throws Exception {
        // A new project per call. Two virts from this method share the port and the /shop path.
        RestMockService mockService = injector.getInstance(ProjectFactory.class).createNew().addNewRestMockService("Shop");
        mockService.setPort(port);
        mockService.setPath("/shop");
        addAction(mockService, "/items", 200, "{\"items\":[1,2]}");
        addAction(mockService, "/orders", 201, "{\"order\":7}");
        return injector.getInstance(SoapUIVirtFactory.class).getVirt(mockService);
    }

    private static void addAction(RestMockService mockService, String path, int status, String body) {
        RestMockAction action = mockService.addEmptyMockAction(RestRequestInterface.HttpMethod.GET, path);
        RestMockResponse response = action.addNewMockResponse("response");
        response.setResponseHttpStatus(status);
        response.setContentType("application/json");
        response.setResponseContent(body);
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed on return so the virt can bind
     * the port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static class Answer {
        int status;
        String body;
    }

    private Answer get(String path) throws IOException {
        return read((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection());
    }

    private Answer post(String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.getOutputStream().write(body);
        return read(connection);
    }

    /**
     * getResponseCode sends the request. Bodies of 400 and above come from getErrorStream, which
     * can be null, giving an empty body. The body is always decoded as UTF-8.
     */
    private static Answer read(HttpURLConnection connection) throws IOException {
        Answer answer = new Answer();
        answer.status = connection.getResponseCode();
        InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        answer.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return answer;
    }

    private static void assertResponse(int status, String body, Answer answer) {
        assertNotNull(answer);
        assertEquals(status, answer.status);
        assertEquals(body, answer.body);
    }
}
