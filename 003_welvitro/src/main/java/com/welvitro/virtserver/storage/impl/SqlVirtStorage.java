/*
 * Stores each deployment's virt as a byte array through DeploymentDAO, keyed by the deployment ID
 * parsed as an integer. Saving reads the whole stream into memory first, and reading wraps the
 * stored bytes in a new in-memory stream.
 */
package com.welvitro.virtserver.storage.impl;

import com.google.inject.Inject;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.storage.VirtStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class SqlVirtStorage implements VirtStorage {
    private final DeploymentDAO deploymentDao;

    @Inject
    public SqlVirtStorage(DeploymentDAO deploymentDao) {
        this.deploymentDao = deploymentDao;
    }

    @Override
    public void saveVirt(String deploymentId, InputStream src) throws IOException {
        // Integer.valueOf throws the unchecked NumberFormatException, not IOException, for
        // non-numeric IDs such as "abc".
        deploymentDao.insertVirt(Integer.valueOf(deploymentId), IOUtils.toByteArray(src));
    }

    @Override
    public InputStream readVirt(String deploymentId) throws IOException {
        return new ByteArrayInputStream(deploymentDao.findVirtByDeploymentId(Integer.valueOf(deploymentId)));
    }

    @Override
    public void deleteVirt(String deploymentId) throws IOException {
    }

    @Override
    public void updateVirtFromProject(String deploymentId, File newProjectFile) throws IOException {
        // Passes the file to saveVirt, so project updates use the same insertVirt call as a first
        // save.
        try (InputStream in = new FileInputStream(newProjectFile)) {
            saveVirt(deploymentId, in);
        }
    }
}
