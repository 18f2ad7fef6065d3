/*
 * Builds a Virt from an uploaded Ready API project zip, the one content type it registers for.
 * build extracts the project file, opens it with the password when one is given, and resolves the
 * Hermes configuration for projects that depend on it. createVirt then finds the mock service
 * whose id equals the virt id and removes the WSDL operations that service does not mock. It asks
 * the virt factory for the Virt, which is synchronised to the remote state before it is returned.
 */
package com.welvitro.virtserver.virt.impl;

import com.eviware.soapui.export.ProjectExporter;
import com.eviware.soapui.impl.wsdl.WsdlInterface;
import com.eviware.soapui.impl.wsdl.WsdlOperation;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.project.ProjectFactory;
import com.eviware.soapui.model.support.ModelSupport;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.wsdl.WsdlMockServicePro;
import com.eviware.soapui.support.SoapUIException;
import com.eviware.soapui.support.StringUtils;
import com.eviware.soapui.tools.HermesConfigurationFileUtils;
import com.google.inject.Inject;
import com.welvitro.servicev.core.engine.impl.jms.JmsVirt;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIVirtFactory;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.virtserver.virt.VirtBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.xmlbeans.XmlException;

public class SoapUIVirtBuilder implements VirtBuilder {

    public static final String READY_API_PROJECT_CONTENT_TYPE = "application/ready-api-project-zip";

    private final ProjectFactory projectFactory;

    private final SoapUIVirtFactory virtFactory;

    @Inject
    public SoapUIVirtBuilder(ProjectFactory projectFactory, SoapUIVirtFactory virtFactory) {
        this.projectFactory = projectFactory;
        this.virtFactory = virtFactory;
    }

    @Override
    public Virt build(InputStream uploadInputStream, RemoteVirtState remoteVirtState, String projectPassword) throws
            XmlException, IOException, SoapUIException {

        File projectFile = ProjectExporter.extractReadyApiProjectFromProjectZip(
                uploadInputStream);

        //creating project from the extracted file
        WsdlProjectPro project;
        // A null or empty password opens the project without one.
        if (StringUtils.hasContent(projectPassword)) {
            project = (WsdlProjectPro) projectFactory.createNew(projectFile.getAbsolutePath(), projectPassword);
        } else {
            project = (WsdlProjectPro) projectFactory.createNew(projectFile.getAbsolutePath());
        }

        // A Hermes resolution failure is held rather than thrown, so only a JMS virt fails on it;
        // other virts still build.
        RuntimeException hermesException = null;

        if (HermesConfigurationFileUtils.isProjectHermesDependent(project)) {
            //resolving hermes config file and store it in project field
            File projectDir = projectFile.getParentFile();

            try {
                File hermesConfig = HermesConfigurationFileUtils.resolveHermesConfigurationDependencies(
                        projectDir);
                project.setHermesConfig(hermesConfig.getPath());
            } catch (RuntimeException e) {

                hermesException = e;
            }
        }

        if (project != null) {

            // The virt id string must be a UUID; UUID.fromString throws IllegalArgumentException
            // otherwise.
            Virt virt = createVirt(project, UUID.fromString(remoteVirtState.getVirtID()));

            // The check waits until the virt exists, because only its type tells whether it needs
            // Hermes.
            if (virt instanceof JmsVirt && hermesException != null) {
                throw hermesException;
            }

            virt.synchTo(remoteVirtState);

            return virt;
        } else {
            throw new SoapUIException(
                    "Failed to extract the virtual service [" + remoteVirtState.getVirtID() + "] from the packaged" +
                            " project");
        }
    }

    /**
     * For a WSDL mock service, each WSDL interface of the project is cut down to the operations
     * that service mocks; other kinds go to the factory unchanged. The service is cast to
     * SvpMockService, so a service of another type throws ClassCastException.
     */
    private Virt createVirt(WsdlProjectPro project, UUID virtId) {
        GenericMockService mockService = findMockService(project, virtId);
        if (mockService instanceof WsdlMockServicePro) {

            List mockedOps = ((WsdlMockServicePro) mockService).getMockedOperations();

            for (Interface intrface : project.getInterfaceList()) {
                if (intrface instanceof WsdlInterface) {
                    WsdlInterface wsdlInterface = (WsdlInterface) intrface;
                    for (WsdlOperation operation : wsdlInterface.getOperationList()) {
                        if (!mockedOps.contains(operation)) {
                            wsdlInterface.deleteOperation(operation.getBindingOperationName());
                        }
                    }
                }
            }
        }

        return virtFactory.getVirt(SvpMockService.class.cast(mockService));
    }

    /**
     * Searches all of the project's mock services for the one whose model item id equals the virt
     * id.
     */
    private GenericMockService findMockService(WsdlProjectPro project, UUID vId) {
        return (GenericMockService) ModelSupport.findModelItemById(project.getAllMockServices().values(), vId);
    }

    /**
     * A single type, so the registry sends only Ready API project zips to this builder.
     */
    @Override
    public List<String> getContentTypes() {
        return Collections.singletonList(READY_API_PROJECT_CONTENT_TYPE);
    }

}
