package com.welvitro.servicev.runner;

import static org.junit.Assert.assertEquals;

import com.eviware.soapui.SoapUICoreModule;
import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.model.project.ProjectFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.squarespace.jersey2.guice.JerseyGuiceUtils;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.servicev.ServiceVCoreModule;
import com.welvitro.servicev.core.license.VirtEngineLicense;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The listener as the host creates it through Guice, driven by VirtControlMessages on the event
 * bus. Starts are made behind the licence check: a test-only licence allows them.
 */
public class VirtRunnerTestStepListenerTest {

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
            // The tests run two Virts at once and still expect both starts to succeed.
            return 0;
        }
    }

    private VirtRunnerTestStepListener listener;
    private WsdlProject project;

    /**
     * The one build's classpath holds jersey2-guice, whose HK2 hook has no generator until a
     * server installs one; the Jersey 1 client reaches it through the JAX-RS 2 RuntimeDelegate.
     */
    @BeforeClass
    public static void setUpJaxRs() {
        JerseyGuiceUtils.reset();
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("soapui.mock.connector.host", "127.0.0.1");
        Injector injector = Guice.createInjector(new ReadyApiCoreModule(), new SoapUICoreModule(), new ServiceVCoreModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(VirtEngineLicense.class).to(AllowingLicense.class);
                        bind(Boolean.class).annotatedWith(Names.named("restrictOutsideTraffic")).toInstance(false);
                    }
                });
        // Taking it from the injector is what registers it on the shared bus, when its class
        // carries ReadyApiEventHandler.
        listener = injector.getInstance(VirtRunnerTestStepListener.class);
        project = (WsdlProject) injector.getInstance(ProjectFactory.class).createNew();
    }

    @After
    public void tearDown() {
        // The bus is static and shared, so without this each test's listener would still answer
        // later messages and set exit codes again.
        ReadyApiCoreModule.getEventBus().unregister(listener);
        System.clearProperty("soapui.mock.connector.host");
    }

    @Test
    public void startsAndStopsEachLocalVirtByName() throws Exception {
        int shopPort = addVirt("Shop");
        int storePort = addVirt("Store");
        assertEquals(0, post("Shop", true));
        assertEquals(0, post("Store", true));
        assertEquals("Shop", get(shopPort, "Shop"));

        assertEquals(0, post("Shop", false));
        // Binding the port again succeeds only once the Virt has released it, so this proves the
        // stop took effect; an occupied port throws.
        new ServerSocket(shopPort, 1, InetAddress.getLoopbackAddress()).close();
        assertEquals("Store", get(storePort, "Store"));
        assertEquals(0, post("Store", false));
        new ServerSocket(storePort, 1, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    public void stopOfAVirtNotRunningSetsExitCodeZero() throws IOException {
        addVirt("Shop");
        assertEquals(0, post("Shop", false));
    }

    @Test
    public void startOnATakenPortSetsExitCodeThree() throws IOException {
        int port = addVirt("Shop");
        try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            // This socket holds the port, so the Virt cannot bind and the start must fail with 3.
            assertEquals(3, post("Shop", true));
        }
    }

    @Test
    public void unknownVirtNameSetsExitCodeOne() {
        assertEquals(1, post("Nowhere", true));
    }

    @Test
    public void unreachableServerSetsExitCodeTwo() throws IOException {
        // A port that was just freed, so nothing listens there and the server counts as
        // unreachable.
        assertEquals(2, post("http://127.0.0.1:" + freePort(), "Shop", true));
    }

    private int post(String name, boolean start) {
        return post("", name, start);
    }

    private int post(String url, String name, boolean start) {
        VirtControlMessage message = new VirtControlMessage(url, project, name, start);
        ReadyApiCoreModule.getEventBus().post(message);
        // post delivers synchronously, so the handler has set the code by now; after postAsync
        // this could still read 0.
        return message.getExitCode();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is released again when the
        // socket closes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private int addVirt(String name) throws IOException {
        int port = freePort();
        RestMockService mockService = project.addNewRestMockService(name);
        mockService.setPort(port);
        // For "Shop" the Virt answers GET /Shop/name with "Shop", the URL get() builds.
        mockService.setPath("/" + name);
        RestMockResponse response = mockService.addEmptyMockAction(RestRequestInterface.HttpMethod.GET, "/name")
                .addNewMockResponse("name");
        response.setContentType("text/plain");
        response.setResponseContent(name);
        return port;
    }

    private static String get(int port, String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + name + "/name").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
