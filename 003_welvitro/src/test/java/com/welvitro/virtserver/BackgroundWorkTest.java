package com.welvitro.virtserver;

import com.google.inject.Injector;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.usageserver.UsageServer;
import com.welvitro.virtserver.dao.AuditDAO;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.dao.StatisticsDAO;
import com.welvitro.virtserver.dao.UsageEventsDAO;
import com.welvitro.virtserver.db.RunnableDbMigrateCommand;
import com.welvitro.virtserver.quartz.AuditLogCleanupJob;
import com.welvitro.virtserver.quartz.HarLogJob;
import com.welvitro.virtserver.quartz.SendBackUpEventsJob;
import com.welvitro.virtserver.quartz.ShutdownJob;
import com.welvitro.virtserver.quartz.UsageTrackingCleanupJob;
import com.welvitro.virtserver.quartz.UsageTrackingJob;
import com.welvitro.virtserver.quartz.VirtHeartbeatJob;
import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;
import com.welvitro.virtserver.storage.impl.FileVirtStorage;
import com.welvitro.virtserver.storage.impl.SqlVirtStorage;
import com.welvitro.virtserver.usage.EventType;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import de.spinscale.dropwizard.jobs.annotations.On;

import io.dropwizard.testing.ConfigOverride;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.skife.jdbi.v2.DBI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The server's work of its own (scheduled jobs, usage reporting, autostart, files-to-database
 * migration, discovery) in one application start behind the licence check. The database and data
 * dir are seeded before the start: an autostart virt, an autostart virt whose port is taken and a
 * virt stored as a file.
 */
public class BackgroundWorkTest {
    /**
     * H2 expands ~ from user.home when a connection opens, so this URL points at the test home
     * only once that home is set.
     */
    private static final String DB_URL = "jdbc:h2:~/.welvitro/virt-server/svp-db";
    private static final String USAGE_USER = "usage-user";
    private static final String USAGE_PASSWORD = "usage-secret";
    /**
     * Timestamp format of the HAR file names; the HAR job's removal of files by age is tested with
     * names in this format.
     */
    private static final DateTimeFormatter HAR_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Written from scheduler threads while tests read it. As a set, repeated runs of one job count
     * once.
     */
    private static final Set<Class<?>> executedJobs = new CopyOnWriteArraySet<>();
    private static UsageServer usageServer;
    private static ServerSocket takenPort;
    private static int autostartPort;
    private static long autostartId;
    private static long takenPortId;
    private static long fileStoredId;
    private static byte[] fileStoredVirt;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the usage receiver pick a free port, which reaches the server through
        // getUrl.
        usageServer = new UsageServer(0, USAGE_USER, USAGE_PASSWORD);
        usageServer.start();
        // Set before the application starts, so the first published events already carry these
        // credentials.
        System.setProperty(UsageEventPublisher.USAGE_SERVER_USER, USAGE_USER);
        System.setProperty(UsageEventPublisher.USAGE_SERVER_PASSPHRASE, USAGE_PASSWORD);
        System.setProperty("soapui.mock.connector.host", "127.0.0.1");
        // Held open for the whole class so the PortTaken virt cannot bind its port; closed in
        // stop().
        takenPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        autostartPort = freePort();
        // The seed runs before the application start. Retention is set to 2 weeks of audit rows, 1
        // month of statistics and 3 days of HAR logs, which the tests below depend on.
        VirtServerTestSupport.start(home -> seed(),
                ConfigOverride.config("virtServer.usageServerUrl", usageServer.getUrl()),
                ConfigOverride.config("virtServer.keepAuditLogTime", "2"),
                ConfigOverride.config("virtServer.keepAuditLogUnit", "Weeks"),
                ConfigOverride.config("virtServer.keepUsageDataTime", "1"),
                ConfigOverride.config("virtServer.keepUsageDataUnit", "Months"),
                ConfigOverride.config("virtLogging.enableHarLog", "true"),
                ConfigOverride.config("virtLogging.enableRemoveOldHarLogs", "true"),
                ConfigOverride.config("virtLogging.keepHarLogTime", "3"),
                ConfigOverride.config("virtLogging.keepHarLogUnit", "Days"));
        // Added after the start, so jobs that ran during the start are missing from executedJobs.
        // The tracking job is therefore checked through isInitialized.
        StdSchedulerFactory.getDefaultScheduler().getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "executed jobs";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
                // Records the job class, not the instance.
                executedJobs.add(context.getJobDetail().getJobClass());
            }
        });
    }

    /**
     * Deployment rows written through the program's own DAO and storages, on the database the
     * server opens (the same URL, with user.home already the test home).
     */
    private static void seed() throws Exception {
        VirtServerConfiguration configuration = new VirtServerConfiguration();
        configuration.getDataSourceFactory().setDriverClass("org.h2.Driver");
        configuration.getDataSourceFactory().setUrl(DB_URL);
        configuration.getDataSourceFactory().setUser("sa");
        // Creates the schema, so the DAO inserts below find their tables.
        new RunnableDbMigrateCommand(configuration).run();
        // An onDemand DAO takes a handle for each call, so no handle stays open once the server
        // starts.
        DeploymentDAO deployments = new DBI(DB_URL, "sa", "").onDemand(DeploymentDAO.class);
        autostartId = seedAutostartDeployment(deployments, "AutoStarted", autostartPort);
        takenPortId = seedAutostartDeployment(deployments, "PortTaken", takenPort.getLocalPort());
        // Kept so the migrated bytes can be compared exactly.
        fileStoredVirt = openApi("FromFile", freePort());
        // Saved through FileVirtStorage instead of SQL, so the server finds a file-based
        // deployment at start and moves it into the database.
        fileStoredId = deployments.insert("from-file", "application/swagger+json", VirtServerTestSupport.USER, null);
        deployments.updatePort(fileStoredId, freePort());
        new FileVirtStorage().saveVirt(String.valueOf(fileStoredId), new ByteArrayInputStream(fileStoredVirt));
        // an override file beside the configuration: the usage server is still taken from the configuration
        java.nio.file.Files.write(VirtServerTestSupport.home().resolve("virt-server-override.yml"), "keepHarLogTime: 3\n".getBytes());
    }

    private static long seedAutostartDeployment(DeploymentDAO deployments, String title, int port) throws IOException {
        // The row is inserted first because its id names the stored virt.
        long id = deployments.insert(title.toLowerCase(), "application/swagger+json", VirtServerTestSupport.USER, null);
        new SqlVirtStorage(deployments).saveVirt(String.valueOf(id), new ByteArrayInputStream(openApi(title, port)));
        deployments.updatePort(id, port);
        // Autostart is switched on last, after the virt and its port are in place.
        deployments.setAutoStartForDeploymentID(id, true);
        return id;
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            VirtServerTestSupport.stop();
            // on application stop the scheduler ran the shutdown job, which stopped the autostarted virt
            assertTrue(executedJobs.toString(), executedJobs.contains(ShutdownJob.class));
            // Binding the port succeeds only if the stopped virt released it, and the socket is
            // closed again at once.
            new ServerSocket(autostartPort, 1, InetAddress.getLoopbackAddress()).close();
        } finally {
            // Runs even if the assertions fail, so the receiver and the held port are always
            // released.
            usageServer.stop();
            takenPort.close();
            System.clearProperty("soapui.mock.connector.host");
        }
    }

    @Test
    public void everyJobIsScheduledAsItsAnnotationsSay() throws Exception {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        for (Class<?> job : new Class<?>[]{AuditLogCleanupJob.class, UsageTrackingCleanupJob.class, HarLogJob.class,
                UsageTrackingJob.class, VirtHeartbeatJob.class, SendBackUpEventsJob.class}) {
            // Jobs are keyed by their canonical class name. Every trigger is cast to CronTrigger,
            // so a trigger of another kind fails this test.
            List<String> crons = scheduler.getTriggersOfJob(JobKey.jobKey(job.getCanonicalName())).stream()
                    .map(trigger -> ((CronTrigger) trigger).getCronExpression()).collect(Collectors.toList());
            // The cron expression of the job's @On annotation must be among its triggers.
            assertTrue(job + " " + crons, crons.contains(job.getAnnotation(On.class).value()));
        }
        // the tracking job ran on application start (ShutdownJob is checked on stop, see stop())
        UsageTrackingJob tracking = injector().getInstance(UsageTrackingJob.class);
        waitFor(tracking::isInitialized);
    }

    @Test
    public void cleanupJobsRemoveAuditRowsAndStatisticsOlderThanConfigured() {
        AuditDAO audit = injector().getInstance(AuditDAO.class);
        StatisticsDAO statistics = injector().getInstance(StatisticsDAO.class);
        Instant now = Instant.now();
        // Audit rows from 20 and 10 days ago against a two-week limit: only the 10-day row
        // survives. The userid prefix marks the rows as this test's.
        for (int daysAgo : new int[]{20, 10}) {
            audit.insertAudit("cleanup-" + daysAgo, now.minus(daysAgo, ChronoUnit.DAYS), "Start", "Success", "127.0.0.1", "virt", 0, "");
        }
        // Rows from 40 and 20 days ago under one id against a 30-day limit. The request count (3
        // or 5) shows which row survived.
        statistics.insertStatistics(now.minus(40, ChronoUnit.DAYS), 3, 424242);
        statistics.insertStatistics(now.minus(20, ChronoUnit.DAYS), 5, 424242);

        // kept: 2 weeks of audit rows, 1 month (30 days) of statistics
        injector().getInstance(AuditLogCleanupJob.class).doJob(null);
        injector().getInstance(UsageTrackingCleanupJob.class).doJob(null);

        List<String> users = injector().getInstance(DBI.class).withHandle(handle -> handle
                .createQuery("select userid from audit where userid like 'cleanup-%'").mapTo(String.class).list());
        assertEquals("[cleanup-10]", users.toString());
        assertEquals(1, statistics.getStatistics(424242).size());
        assertEquals(5, statistics.getStatistics(424242).get(0).getRequests());
    }

    @Test
    public void harLogJobRotatesTheLogsAndRemovesThosePastTheirAge() throws Exception {
        Path logDir = ReadyApiPaths.readyApiVirtLogDir();
        // Against the 3-day limit, the 4-day-old file must go and the 2-day-old file must stay.
        Path old = Files.createFile(logDir.resolve("old-" + LocalDateTime.now().minusDays(4).format(HAR_TIME) + ".har"));
        Path recent = Files.createFile(logDir.resolve("recent-" + LocalDateTime.now().minusDays(2).format(HAR_TIME) + ".har"));
        // The first exchange through the autostarted virt creates its HAR file.
        assertEquals(200, virtGet(autostartPort));
        waitFor(() -> harLogsOf(logDir, "_autostarted") == 1);

        injector().getInstance(HarLogJob.class).doJob(null);

        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
        // the next exchange goes to a new HAR file
        assertEquals(200, virtGet(autostartPort));
        // After the job's rotation, the next exchange writes to a second file.
        waitFor(() -> harLogsOf(logDir, "_autostarted") == 2);
    }

    @Test
    public void usageEventsAndHeartbeatReachTheReceiverAndAStoredEventIsResent() throws Exception {
        // The SERVER_START event is posted during application start and may arrive after the test
        // begins.
        waitFor(() -> received("POST", "SERVER_START"));
        injector().getInstance(UsageTrackingJob.class).doJob(null);
        injector().getInstance(VirtHeartbeatJob.class).doJob(null);
        // The heartbeat names running virts by base path, so the autostarted virt appears as
        // "/autostarted".
        waitFor(() -> usageServer.getEvents().stream().anyMatch(event -> "SERVER_HB".equals(event.getJson().optString("eventType"))
                && event.getJson().getJSONArray("runningVirts").toList().contains("/autostarted")));

        // refused by the receiver (wrong password), the event is kept in the database ...
        UsageEventsDAO stored = injector().getInstance(UsageEventsDAO.class);
        // The receiver refuses the event. This step depends on the passphrase being read on each
        // publish.
        System.setProperty(UsageEventPublisher.USAGE_SERVER_PASSPHRASE, "wrong");
        try {
            injector().getInstance(UsageEventPublisher.class).publishEvent(EventType.VIRT_DEPLOY, "kept-virt");
            waitFor(() -> stored.findAll().stream().anyMatch(event -> "kept-virt".equals(event.getVirtId())));
        } finally {
            // Restored in finally so later posts from any test use the right passphrase.
            System.setProperty(UsageEventPublisher.USAGE_SERVER_PASSPHRASE, USAGE_PASSWORD);
        }
        // ... and resent, then deleted, once the receiver answers
        injector().getInstance(SendBackUpEventsJob.class).doJob(null);
        // A resent event arrives as PUT, while first posts arrive as POST.
        waitFor(() -> usageServer.getEvents().stream().anyMatch(event -> event.getMethod().equals("PUT")
                && "kept-virt".equals(event.getJson().optString("virtId"))));
        waitFor(() -> stored.findAll().stream().noneMatch(event -> "kept-virt".equals(event.getVirtId())));
    }

    @Test
    public void autostartVirtRunsAndOneWhosePortIsTakenIsLeftStopped() throws Exception {
        DeploymentResourceV2 deployments = injector().getInstance(DeploymentResourceV2.class);
        assertTrue(deployments.getDeploymentSummary(autostartId).getVirtItem().isRunning());
        assertEquals(200, virtGet(autostartPort));
        // Left stopped because takenPort holds its port.
        assertFalse(deployments.getDeploymentSummary(takenPortId).getVirtItem().isRunning());
    }

    @Test
    public void fileStoredVirtIsMovedIntoTheDatabase() {
        DeploymentDAO deploymentDao = injector().getInstance(DeploymentDAO.class);
        // The migrated virt must match the file bytes exactly, and no file-based rows may remain.
        assertArrayEquals(fileStoredVirt, deploymentDao.findVirtByDeploymentId(fileStoredId));
        assertTrue(deploymentDao.findFileBasedDeployments().isEmpty());
        assertEquals("from-file", injector().getInstance(DeploymentResourceV2.class)
                .getDeploymentSummary(fileStoredId).getVirtID());
    }

    @Test
    public void discoveryProbeGetsTheServersAnswer() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With a 5-second timeout, a missing answer fails the test instead of blocking it.
            socket.setSoTimeout(5000);
            byte[] probe = "SVP_DISCOVERY".getBytes(StandardCharsets.UTF_8);
            // The server answers discovery probes on this UDP port.
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), 13572));
            // A longer answer would be cut at 256 bytes.
            DatagramPacket answer = new DatagramPacket(new byte[256], 256);
            socket.receive(answer);
            // The answer has four space-separated fields: "SERVICEV" first, then an https URL on
            // the loopback address.
            String[] fields = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split(" ");
            assertEquals(4, fields.length);
            assertEquals("SERVICEV", fields[0]);
            assertTrue(fields[1], fields[1].startsWith("https://127.0.0.1:"));
        }
    }

    private static Injector injector() {
        return VirtServer.getInjector();
    }

    private static boolean received(String method, String eventType) {
        return usageServer.getEvents().stream().anyMatch(event -> event.getMethod().equals(method)
                && eventType.equals(event.getJson().optString("eventType")));
    }

    private static long harLogsOf(Path logDir, String virtName) {
        try {
            return Files.list(logDir).filter(file -> file.getFileName().toString().startsWith(virtName + "-")).count();
        } catch (IOException e) {
            // Rethrown unchecked because a BooleanSupplier cannot throw IOException.
            throw new IllegalStateException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 100 × 100 ms, about 10 s. The final check lets a condition that turned
        // true at the last moment pass.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The base path is the lowercased title, so "AutoStarted" serves /autostarted/dog, which
     * virtGet requests.
     */
    private static byte[] openApi(String title, int port) {
        return ("{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"" + title + "\",\"version\":\"1\"},"
                + "\"x-virt-basepath\":\"" + title.toLowerCase() + "\",\"x-virt-port\":" + port + ",\"paths\":{\"/dog\":{\"get\":{\"responses\":{"
                + "\"200\":{\"description\":\"ok\",\"content\":{\"application/json\":{\"example\":{\"name\":\"Rex\"}}}}}}}}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static int virtGet(int port) throws IOException {
        // The path is fixed to the AutoStarted virt, so only its port gives 200.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/autostarted/dog").openConnection();
        connection.setRequestProperty("Accept", "application/json");
        return connection.getResponseCode();
    }

    private static int freePort() throws IOException {
        // The socket is closed before returning, so the port is only free at the moment it was
        // picked.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
