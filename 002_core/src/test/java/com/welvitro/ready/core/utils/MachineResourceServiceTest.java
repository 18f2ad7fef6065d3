package com.welvitro.ready.core.utils;

import com.google.inject.Guice;
import com.welvitro.ready.core.ReadyApiCoreModule;

import java.io.File;
import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;
import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MachineResourceServiceTest {

    /**
     * Run in a second JVM: exit code 0 when it got the lock, 3 when refused.
     */
    public static void main(String[] args) {
        try {
            new MachineResourceService().tryAcquireLock(args[0]);
            System.exit(0);
        } catch (IOException e) {
            System.exit(3);
        }
    }

    @Test
    public void secondAcquisitionOfTheInstanceLockIsRefused() throws Exception {
        // A random name, so parallel or earlier runs never share the lock.
        String name = "lock-test-" + UUID.randomUUID();
        // The first lock is never released and stays held until this JVM exits, which the child
        // process relies on.
        Guice.createInjector(new ReadyApiCoreModule()).getInstance(MachineResourceService.class).tryAcquireLock(name);
        try {
            // Within one JVM, java.nio reports a held lock as OverlappingFileLockException, not
            // IOException.
            new MachineResourceService().tryAcquireLock(name);
            fail("second acquisition in the same process must throw");
        } catch (OverlappingFileLockException expected) {
        }
        // Starts the same java binary with the same classpath, so the child runs this class's main
        // against the held lock.
        Process other = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), MachineResourceServiceTest.class.getName(), name)
                .inheritIO().start();
        // 3 means the child got IOException; 0 would mean a second process acquired the lock.
        assertEquals("another process is refused", 3, other.waitFor());
    }
}
