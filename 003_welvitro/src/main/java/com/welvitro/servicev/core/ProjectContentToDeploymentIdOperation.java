package com.welvitro.servicev.core;

import com.eviware.soapui.export.ProjectExporter;
import com.eviware.soapui.model.mock.GenericMockService;
import com.welvitro.servicev.core.model.DeploymentSummary;

import java.io.File;
import java.io.IOException;

/**
 * Turns project contents into a deployment, and packs the project of a deployed mock service back
 * into a project zip.
 */
public abstract class ProjectContentToDeploymentIdOperation {

    /**
     * Failures of any kind reach the caller as exceptions.
     */
    public abstract DeploymentSummary apply(byte[] projectContents) throws Exception;

    /**
     * Packs the mock service's project, as it is now, into a new temporary project zip.
     */
    public File exportProject(GenericMockService genericMockService) throws IOException {
        // The zip holds the whole project, including any other mock services in it, not just this
        // one.
        return ProjectExporter.exportToProjectZip(genericMockService.getProject());
    }
}
