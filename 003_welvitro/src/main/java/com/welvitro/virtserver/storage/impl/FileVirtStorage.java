/*
 * Keeps each deployment's virt as a single file in its own directory under the ReadyAPI data
 * directory. Every operation derives the location from getFilePath, so saving, reading, updating
 * and deleting all agree on one path per deployment ID.
 */
package com.welvitro.virtserver.storage.impl;

import com.google.common.io.ByteStreams;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.virtserver.storage.VirtStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileVirtStorage implements VirtStorage {
    public static final String ID = "fileVirtStorage";

    private static final Logger logger = LoggerFactory.getLogger(FileVirtStorage.class);

    @Override
    public void saveVirt(String deploymentId, InputStream src) throws IOException {
        File virtFile = new File(getFilePath(deploymentId));

        // Creates the per-deployment directory on the first save; if mkdirs fails, the save stops
        // before any file is opened.
        if (!virtFile.getParentFile().exists()) {
            if (!virtFile.getParentFile().mkdirs()) {
                throw new IOException("Cannot create directory to host virt: " + virtFile.getParentFile());
            }
        }

        long copied;
        try (FileOutputStream fileOutputStream = new FileOutputStream(virtFile)) {
            copied = ByteStreams.copy(src, fileOutputStream);
        }
        // An empty source leaves a zero-byte file, which is removed before the exception is
        // thrown, so no empty file from this save remains.
        if (copied == 0) {
            virtFile.delete();
            throw new IOException("Missing entity for deployment");
        }
        logger.debug("File saved: " + virtFile.getAbsolutePath());
    }

    /**
     * For ID "42" this resolves to virt-server/virt-projects/42/svp-42.dat inside the data
     * directory, returned as an absolute path.
     */
    public String getFilePath(String deploymentId) {
        return ReadyApiPaths.relativeToReadyApiDataDir("virt-server", "virt-projects", deploymentId,
                        "svp-" + deploymentId + ".dat").toFile().getAbsolutePath();
    }

    @Override
    public InputStream readVirt(String deploymentId) throws IOException {
        return new FileInputStream(new File(getFilePath(deploymentId)));
    }

    @Override
    public void deleteVirt(String deploymentId) throws IOException {
        // Removes the whole per-deployment directory, not only the .dat file.
        FileUtils.deleteDirectory(new File(getFilePath(deploymentId)).getParentFile());
    }

    @Override
    public void updateVirtFromProject(String deploymentId, File newProjectFile) throws IOException {
        try (InputStream in = new FileInputStream(newProjectFile)) {
            saveVirt(deploymentId, in);
        }
    }
}
