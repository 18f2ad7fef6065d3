package com.welvitro.virtserver.db;

import com.codahale.metrics.MetricRegistry;
import com.welvitro.servicev.core.model.ActivityLog;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.AuditLog.ActivityResult;
import com.welvitro.servicev.core.model.AuditLog.ActivityType;
import com.welvitro.servicev.core.model.DeploymentTag;
import com.welvitro.servicev.core.model.DeploymentTagUsage;
import com.welvitro.virtserver.VirtServerConfiguration;
import com.welvitro.virtserver.dao.AuditDAO;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.dao.StatisticsDAO;
import com.welvitro.virtserver.dao.TagsDAO;
import com.welvitro.virtserver.dao.UsageEventsDAO;
import com.welvitro.virtserver.dao.whereclause.WhereClause;
import com.welvitro.virtserver.db.model.UsageEventEntry;
import com.welvitro.virtserver.storage.FilesToDbMigrator;
import com.welvitro.virtserver.storage.impl.FileVirtStorage;
import com.welvitro.virtserver.storage.impl.SqlVirtStorage;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.jersey.validation.Validators;
import io.dropwizard.setup.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.skife.jdbi.v2.DBI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The DAOs and storages on an H2 database that RunnableDbMigrateCommand created, through a DBI
 * built as VirtServerModule builds it.
 */
public class DataLayerTest {
    private static DBI dbi;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void migrateEmptyDatabase() throws Exception {
        VirtServerConfiguration configuration = new VirtServerConfiguration();
        configuration.getDataSourceFactory().setDriverClass("org.h2.Driver");
        configuration.getDataSourceFactory().setUrl("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new RunnableDbMigrateCommand(configuration).run();
        // a second start finds every change set applied
        new RunnableDbMigrateCommand(configuration).run();
        Environment environment = new Environment("test", Jackson.newObjectMapper(), Validators.newValidator(),
                new MetricRegistry(), DataLayerTest.class.getClassLoader());
        dbi = new DBIFactory().build(environment, configuration.getDataSourceFactory(), "svp-db");
    }

    @Test
    public void storesDeploymentWithProjectAndEncryptedPassword() throws Exception {
        DeploymentDAO deployments = dbi.onDemand(DeploymentDAO.class);
        SqlVirtStorage storage = new SqlVirtStorage(deployments);
        long id = deployments.insert("virt-1", "application/ready-api-project-zip", "alice", EncryptionUtils.encrypt("secret"));
        storage.saveVirt(String.valueOf(id), new ByteArrayInputStream(new byte[]{1, 2, 3}));
        deployments.setAutoStartForDeploymentID(id, true);
        deployments.updatePort(id, 8089);
        deployments.updateLastStarted(id, Instant.parse("2020-01-01T10:00:00Z"));

        Map<String, Object> row = deployments.findAllReadyApiProjects().stream()
                .filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().get();
        assertNotEquals("secret", row.get("projectpassword"));
        assertEquals("secret", EncryptionUtils.decrypt((String) row.get("projectpassword")));
        assertEquals(Boolean.TRUE, row.get("autostart"));
        assertEquals(Instant.parse("2020-01-01T10:00:00Z"), row.get("laststarted"));
        assertEquals("virt-1", deployments.findVirtByVirtid("virt-1").get("virtid"));
        assertEquals(Integer.valueOf(8089), deployments.findPortByDeploymentID(id));
        assertTrue(deployments.getAutoStartedDeploymentIDs().contains(id));
        assertTrue(deployments.getDateDeployedForDeploymentID(id) != null);
        assertArrayEquals(new byte[]{1, 2, 3}, IOUtils.toByteArray(storage.readVirt(String.valueOf(id))));

        File project = temp.newFile();
        Files.write(project.toPath(), new byte[]{4, 5});
        storage.updateVirtFromProject(String.valueOf(id), project);
        assertArrayEquals(new byte[]{4, 5}, deployments.findVirtByDeploymentId(id));
    }

    @Test
    public void linksListsWithUsageAndUnlinksTags() {
        TagsDAO tags = dbi.onDemand(TagsDAO.class);
        long red = tags.saveTagToDB("Red");
        long blue = tags.saveTagToDB("Blue");
        tags.linkTagIdToDeploymentId(101, red);
        tags.linkTagIdToDeploymentId(102, red);
        tags.linkTagIdToDeploymentId(101, blue);

        assertEquals(Long.valueOf(red), tags.findTagIdByName("RED"));
        assertEquals(2, usage(tags, "Red"));
        assertEquals(1, usage(tags, "Blue"));
        assertTrue(tags.findTagsByDeploymentID(101).contains(new DeploymentTag("Blue")));

        tags.unlinkTagIdFromDeploymentId(101, red);
        assertEquals(1, usage(tags, "Red"));
        assertEquals(List.of("102"), tags.findDeploymentIDsByTagName("red"));
        assertEquals(List.of(new DeploymentTag("Blue")), tags.findTagsByDeploymentID(101));
    }

    private static int usage(TagsDAO tags, String name) {
        return tags.findAllTagsWithUsage().stream().filter(u -> u.getTag().getName().equals(name))
                .mapToInt(DeploymentTagUsage::getCount).sum();
    }

    @Test
    public void readsAuditRowsFilteredByTimeAndDeploymentInBothOrders() {
        AuditDAO audit = dbi.onDemand(AuditDAO.class);
        Instant t0 = Instant.parse("2021-05-01T12:00:00Z");
        audit.insertAudit("bob", t0, ActivityType.DEPLOY.toString(), ActivityResult.SUCCESS.toString(), "127.0.0.1", "v", 7, "one");
        audit.insertAudit("bob", t0.plusSeconds(1), ActivityType.START.toString(), ActivityResult.FAILURE.toString(), "127.0.0.1", "v", 7, "two");
        audit.insertAudit("bob", t0.plusSeconds(2), ActivityType.SERVER_START.toString(), ActivityResult.SUCCESS.toString(), "", "", -1, null);
        audit.insertAudit("bob", t0.plusSeconds(3), ActivityType.STOP.toString(), ActivityResult.SUCCESS.toString(), "127.0.0.1", "v", 7, "four");

        WhereClause where = new WhereClause();
        where.setQueryParam("deploymentid", 7L);
        where.setQueryParam("fromdate", t0.plusSeconds(1));
        where.setQueryParam("todate", t0.plusSeconds(10));
        where.setPreparedString(" where deploymentid = :deploymentid and timestamp >= :fromdate and timestamp < :todate ");

        assertEquals(List.of("four", "two"), extraInfo(audit.getAuditLogsDescending(where)));
        assertEquals(List.of("two", "four"), extraInfo(audit.getAuditLogsAscending(where)));
        assertEquals(List.of("four"), extraInfo(audit.getAuditLogsDescending(where, 1)));
        assertEquals(List.of("four"), extraInfo(audit.getAuditLogsAscending(where, 1)));

        AuditLog start = audit.getAuditLogsAscending(where).get(0);
        assertEquals(ActivityType.START, start.getActivityType());
        assertEquals(ActivityResult.FAILURE, start.getActivityResult());
        assertEquals(t0.plusSeconds(1), start.getTimestamp());
        assertEquals(ActivityType.SERVER_START, audit.getAuditLogsDescending(new WhereClause(), 2).get(1).getActivityType());
        // the v1 log holds the deployment types only, oldest first
        assertEquals(List.of(ActivityLog.ActivityType.DEPLOY, ActivityLog.ActivityType.START, ActivityLog.ActivityType.STOP),
                audit.getV1AuditInfo(10).stream().map(ActivityLog::getActivityType).collect(Collectors.toList()));

        audit.deleteOldAuditInfo(t0.plusSeconds(2));
        assertEquals(2, audit.getAuditLogsAscending(new WhereClause()).size());
    }

    private static List<String> extraInfo(List<AuditLog> logs) {
        return logs.stream().map(AuditLog::getExtraInformation).collect(Collectors.toList());
    }

    @Test
    public void addsCountsAndCleansStatistics() {
        StatisticsDAO statistics = dbi.onDemand(StatisticsDAO.class);
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        long old = statistics.insertStatistics(now.minus(10, ChronoUnit.DAYS), 5, 55);
        long current = statistics.insertStatistics(now.minus(1, ChronoUnit.HOURS), 0, 55);
        statistics.updateRequestCounter(current);
        statistics.updateRequestCounter(current);

        assertEquals(List.of(2L, 5L), statistics.getStatistics(55).stream().map(e -> e.getRequests()).collect(Collectors.toList()));
        assertEquals(1, statistics.getStatisticsBetweenDates(55, now.minus(1, ChronoUnit.DAYS), now).size());
        assertEquals(now.minus(1, ChronoUnit.HOURS), statistics.getStatistics(55).get(0).getTimestamp());

        assertEquals(1, statistics.cleanOldEntries(now.minus(1, ChronoUnit.DAYS)));
        assertEquals(1, statistics.getStatistics(55).size());
        assertNotEquals(old, current);
    }

    @Test
    public void storesListsAndDeletesUsageEvents() {
        UsageEventsDAO events = dbi.onDemand(UsageEventsDAO.class);
        long first = events.insertUsageEvents("2021-05-01T12:00:00Z", "server-1", "virt-1", "VIRT_START");
        events.insertUsageEvents("2021-05-01T12:01:00Z", "server-1", null, "SERVER_START");
        assertEquals(2, events.countEvents());

        UsageEventEntry entry = events.findAll().get(0);
        assertEquals(first, entry.getId());
        assertEquals("virt-1", entry.getVirtId());
        assertEquals("server-1", entry.getVirtServerId());
        assertEquals("2021-05-01T12:00:00Z", entry.getTimeStamp());
        assertEquals("VIRT_START", entry.getEventType());

        events.delete(first);
        assertEquals(List.of("SERVER_START"), events.findAll().stream().map(UsageEventEntry::getEventType).collect(Collectors.toList()));
    }

    @Test
    public void migratesFileStoredVirtIntoDatabase() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.getRoot().getAbsolutePath());
        try {
            DeploymentDAO deployments = dbi.onDemand(DeploymentDAO.class);
            FileVirtStorage files = new FileVirtStorage();
            SqlVirtStorage sql = new SqlVirtStorage(deployments);
            String id = String.valueOf(deployments.insert("virt-file", "application/ready-api-project-zip", "carol", null));
            files.saveVirt(id, new ByteArrayInputStream("project".getBytes(StandardCharsets.UTF_8)));
            assertTrue(files.getFilePath(id).startsWith(temp.getRoot().getAbsolutePath()));

            new FilesToDbMigrator(files, sql, deployments).migrate();

            assertTrue(!deployments.findFileBasedDeployments().contains(id));
            assertEquals("project", IOUtils.toString(sql.readVirt(id), StandardCharsets.UTF_8));
            assertTrue(new File(files.getFilePath(id)).exists());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
