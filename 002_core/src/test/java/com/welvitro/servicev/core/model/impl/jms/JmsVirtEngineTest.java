package com.welvitro.servicev.core.model.impl.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eviware.soapui.SoapUICoreModule;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.model.project.ProjectFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.servicev.ServiceVCoreModule;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIVirtFactory;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.impl.JmsMockService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JMS virts run by the engine as ServiceVCoreModule joins it, on an embedded in-VM broker. The
 * project is read from a project file and its Hermes configuration. Starts are made behind the
 * licence checks: a test-only licence allows them.
 */
public class JmsVirtEngineTest {
    /**
     * create=false makes the client join the broker started in setUp rather than create its own.
     * The name must match setBrokerName.
     */
    private static final String BROKER_URL = "vm://jms-virt-test?create=false";

    /**
     * Test-only: any number of running virts allowed.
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

    /**
     * Test-only: a JMS mock service whose licence is OK, named by type in the test's project file.
     */
    public static class LicensedJmsMockService extends JmsMockService {
        public LicensedJmsMockService(WsdlProject project, String name) {
            super(project, name);
        }

        @Override
        public boolean isLicenseOk() {
            return true;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BrokerService broker;
    private Injector injector;
    private SvpEngine engine;

    @Before
    public void setUp() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("jms-virt-test");
        // No persistence and no JMX, so nothing outlives a test on disk or in open ports.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        broker.waitUntilStarted();
        injector = Guice.createInjector(new ReadyApiCoreModule(), new SoapUICoreModule(), new ServiceVCoreModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(VirtEngineLicense.class).to(AllowingLicense.class);
                        bind(Boolean.class).annotatedWith(Names.named("restrictOutsideTraffic")).toInstance(false);
                    }
                });
        engine = injector.getInstance(SvpEngine.class);
    }

    @After
    public void tearDown() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }

    /**
     * Two requests, then two replies matched by correlation ID, then two log entries, then no
     * consumer left after stop.
     */
    @Test
    public void jmsVirtAnswersEachRequestOnTheReplyQueueLogsItAndClosesItsConsumer() throws Exception {
        Virt virt = loadVirt(LicensedJmsMockService.class);
        JmsVirtRunner runner = (JmsVirtRunner) engine.start(virt);
        assertTrue(runner.isRunning());

        Connection client = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
        try {
            client.start();
            Session session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer requests = session.createProducer(session.createQueue("orders.requests"));
            MessageConsumer replies = session.createConsumer(session.createQueue("orders.replies"));
            Set<String> sent = new HashSet<>();
            for (String order : new String[]{"<order id='1'/>", "<order id='2'/>"}) {
                Message request = session.createTextMessage(order);
                requests.send(request);
                // The broker sets JMSMessageID during send, so it is read after sending.
                sent.add(request.getJMSMessageID());
            }

            Set<String> answered = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                // Each reply is awaited for up to 5 s. A null reply fails the test with its
                // ordinal.
                TextMessage reply = (TextMessage) replies.receive(5000);
                assertNotNull("no reply " + (i + 1), reply);
                assertEquals("<accepted/>", reply.getText());
                // The virt's reply carries the request's message ID as its correlation ID. This
                // set must equal the set of sent IDs.
                answered.add(reply.getJMSCorrelationID());
            }
            assertEquals(sent, answered);
        } finally {
            client.close();
        }

        // Waits up to 250 × 20 ms = 5 s for both exchanges to be logged.
        for (int i = 0; i < 250 && runner.getTransactionLog().getResultCount() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, runner.getTransactionLog().getResultCount());
        Set<String> logged = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            MessageRoute route = runner.getTransactionLog().getResultAt(i).get(0);
            // messages[0] is the request text, messages[1] the reply text.
            assertEquals("<accepted/>", route.getMessages()[1]);
            logged.add(route.getMessages()[0]);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("<order id='1'/>", "<order id='2'/>")), logged);

        engine.stop(runner);
        assertTrue(!runner.isRunning());
        // Stop must close the virt's consumer on the requests queue.
        assertTrue(broker.getDestination(new ActiveMQQueue("orders.requests")).getConsumers().isEmpty());
    }

    @Test
    public void jmsVirtWithoutLicenceIsNotStarted() throws Exception {
        // The base type keeps its own licence check. Start returns null and no consumer is ever
        // opened.
        assertNull(engine.start(loadVirt(JmsMockService.class)));
        assertTrue(broker.getDestination(new ActiveMQQueue("orders.requests")).getConsumers().isEmpty());
    }

    /**
     * A project with one JMS mock service of the given type: orders on the "local" session's
     * requests queue are answered on its replies queue.
     */
    private Virt loadVirt(Class<? extends JmsMockService> type) throws Exception {
        // Call once per test: the temporary folder refuses to create "hermes" or project.xml a
        // second time.
        File hermes = folder.newFolder("hermes");
        Files.write(new File(hermes, "hermes-config.xml").toPath(),
                ("<hermes><session name='local' brokerUrl='" + BROKER_URL + "'/></hermes>").getBytes(StandardCharsets.UTF_8));
        File projectFile = folder.newFile("project.xml");
        // The response content is escaped XML, so the virt answers with the text <accepted/>.
        Files.write(projectFile.toPath(), ("<project name='Orders'>"
                + "<mockService type='" + type.getName() + "' name='Orders JMS'>"
                + "<operation name='placeOrder' endpoint='jms://local::queue_orders.requests'>"
                + "<response name='accepted' endpoint='jms://local::queue_orders.replies'><content>&lt;accepted/&gt;</content></response>"
                + "</operation></mockService></project>").getBytes(StandardCharsets.UTF_8));
        WsdlProjectPro project = (WsdlProjectPro) injector.getInstance(ProjectFactory.class).createNew(projectFile.getPath());
        // Points the project at the folder holding the Hermes configuration that defines the
        // "local" session.
        project.setHermesConfig(hermes.getPath());
        return injector.getInstance(SoapUIVirtFactory.class).getVirt((JmsMockService) project.getMockServiceList().get(0));
    }
}
