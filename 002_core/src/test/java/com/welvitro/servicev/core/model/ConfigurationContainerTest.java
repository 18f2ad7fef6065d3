package com.welvitro.servicev.core.model;

import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.event.MaxTransactionLogUpdateMessage;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.engio.mbassy.listener.Handler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class ConfigurationContainerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    public static class LimitListener {
        final List<Integer> limits = new CopyOnWriteArrayList<>();

        @Handler
        public void onLimit(MaxTransactionLogUpdateMessage message) {
            limits.add(message.getMaxTransactionLog());
        }
    }

    @Test
    public void changesAfterStartReachDeploymentsAndTheOverrideFile() throws Exception {
        ReadyApiEventBus eventBus = new ReadyApiEventBus();
        LimitListener listener = new LimitListener();
        eventBus.register(listener);
        // The bus is passed in directly, so only this listener hears limit changes.
        ConfigurationContainer container = new ConfigurationContainer(eventBus);
        container.setConfigFilePath(new File(temp.getRoot(), "virt-server.yml").getPath());
        File overrideFile = new File(temp.getRoot(), "virt-server-override.yml");

        // loading the configuration at start
        container.setMaxTransactionLog(100);
        container.setKeepHarLogUnit("Days");
        container.setKeepAuditLogUnit("Months");
        container.setInitialized();
        // Values loaded at start are never written to the override file.
        assertFalse(overrideFile.exists());
        // Unit names are matched without regard to case: "Months" here, "weeks" below.
        assertEquals(ChronoUnit.MONTHS, container.getKeepAuditLogUnit());

        // changed through the config API
        container.setMaxTransactionLog(5);
        container.setKeepHarLogUnit("weeks");
        // Only 5 appears, because the 100 set before initialization posted nothing.
        assertEquals(List.of(5), listener.limits);
        assertEquals(ChronoUnit.WEEKS, container.getKeepHarLogUnit());
        try (Reader reader = new FileReader(overrideFile)) {
            Map<String, Object> saved = new Yaml().load(reader);
            assertEquals(5, saved.get("maxTransactionLog"));
            // Saved with a capital first letter even though "weeks" was given.
            assertEquals("Weeks", saved.get("keepHarLogUnit"));
        }

        try {
            // An unknown unit throws IllegalArgumentException and must leave the previous unit in
            // place.
            container.setKeepHarLogUnit("Fortnights");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(ChronoUnit.WEEKS, container.getKeepHarLogUnit());
        }
    }
}
