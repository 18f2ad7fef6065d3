/*
 * Copies each deployment the DAO reports as file-based from the file storage into the injected
 * default VirtStorage. Each deployment's stream is opened, passed to saveVirt and closed before
 * the next one starts, and the source files are left in place.
 */
package com.welvitro.virtserver.storage;

import com.google.inject.name.Named;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.storage.impl.FileVirtStorage;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesToDbMigrator {
    private static final Logger logger = LoggerFactory.getLogger(FilesToDbMigrator.class);

    private final VirtStorage sourceStorage;
    private final VirtStorage targetStorage;
    private final DeploymentDAO deploymentDao;

    @Inject
    public FilesToDbMigrator(
            @Named(FileVirtStorage.ID) VirtStorage sourceStorage,
            VirtStorage targetStorage,
            DeploymentDAO deploymentDao) {
        this.sourceStorage = sourceStorage;
        this.targetStorage = targetStorage;
        this.deploymentDao = deploymentDao;
    }

    public void migrate() {
        for (String deploymentId : deploymentDao.findFileBasedDeployments()) {
            logger.info("Migrate the virtual service " + deploymentId + " from the file to the db.");
            // An IOException skips only that deployment after logging, and the loop goes on with
            // the remaining IDs.
            try {
                try (InputStream virt = sourceStorage.readVirt(deploymentId)) {
                    targetStorage.saveVirt(deploymentId, virt);
                }
            } catch (IOException e) {
                logger.error("UNEXPECTED ERROR: ", e);
            }
        }

    }

}
