package com.welvitro.ready.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the application keeps its files. The data dir is read from {@code user.home} on every
 * call, so a home set at startup (the -b option) applies.
 */
public class ReadyApiPaths {

    private static final String DATA_DIR_NAME = ".welvitro";

    private ReadyApiPaths() {
    }

    /**
     * A path inside the data dir {@code <user.home>/.welvitro}, which is created if missing.
     */
    public static Path relativeToReadyApiDataDir(String... parts) {
        Path dataDir = Paths.get(System.getProperty("user.home"), DATA_DIR_NAME);
        // Runs on every call; it does nothing if the directory exists, and a failure throws
        // UncheckedIOException.
        createDirectories(dataDir);
        // relativeToReadyApiDataDir("logs", "virt") gives <user.home>/.welvitro/logs/virt; with no
        // parts it gives the data dir itself.
        return Paths.get(dataDir.toString(), parts);
    }

    /**
     * A path relative to the install dir: the directory holding the jar (or class directory) the
     * application runs from.
     */
    public static Path relativeToReadyApiHomeDir(String path) {
        return installDir().resolve(path).normalize();
    }

    /**
     * The directory for HAR log files, created if missing.
     */
    public static Path readyApiVirtLogDir() {
        Path logDir = relativeToReadyApiDataDir("logs", "virt");
        // Needed because the data-dir call creates only .welvitro, not logs/virt.
        createDirectories(logDir);
        return logDir;
    }

    private static Path installDir() {
        try {
            File location = new File(ReadyApiPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A jar's location is a file, so its parent is used; a class directory is used as it
            // is.
            return (location.isFile() ? location.getParentFile() : location).toPath().toAbsolutePath();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createDirectories(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
