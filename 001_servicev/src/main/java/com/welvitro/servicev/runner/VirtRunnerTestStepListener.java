/*
 * Listens on the event bus for virt control messages and virt info requests. After injection it
 * installs a provider so VirtRunnerRegistry creates project runners through RapiVirtRunnerFactory.
 * A control message with an empty URL starts or stops a mock service of the message's project in
 * the local SvpEngine. Any other URL is treated as a virt server: the deployment whose title
 * matches the name is looked up there, then started or stopped through a RemoteServerController.
 * Info requests are answered by posting a VirtInfoMessageResponse holding a list of strings back
 * on the core event bus.
 */
package com.welvitro.servicev.runner;

import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.ready.virt.ReadyApiVirtRunner;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.VirtRunnerRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.messages.AvailableVirtServersMessage;
import com.welvitro.ready.messages.VirtInfoMessageRequest;
import com.welvitro.ready.messages.VirtInfoMessageResponse;
import com.welvitro.servicev.controller.virt.RemoteServerController;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIHeadlessVirtFactory;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.virt.VirtServerItem;
import com.welvitro.servicev.server.proxy.SvpServerProxy;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import net.engio.mbassy.listener.Handler;

import org.apache.log4j.Logger;

/**
 * Handles requests to start or stop Virts and requests for Virt information.
 */
@ReadyApiEventHandler
@Singleton
public class VirtRunnerTestStepListener {

    private static final Logger log = Logger.getLogger(VirtRunnerTestStepListener.class);

    /**
     * Holds the runner from the last local start.
     */
    private VirtRunner runner;
    private final SoapUIHeadlessVirtFactory virtFactory;
    private final SvpEngine svpEngine;
    private final RapiVirtRunnerFactory virtRunnerFactory;

    private List<String> infoList;
    /**
     * Source of the server URLs returned for info type 0. The constructor creates it empty.
     */
    private List<AvailableVirtServersMessage.VirtServerInfo> discoveredList;

    @Inject
    public VirtRunnerTestStepListener(SoapUIHeadlessVirtFactory virtFactory, SvpEngine svpEngine, RapiVirtRunnerFactory virtRunnerFactory) {
        this.virtFactory = virtFactory;
        this.svpEngine = svpEngine;
        this.virtRunnerFactory = virtRunnerFactory;

        infoList = new ArrayList<>();
        discoveredList = new ArrayList<>();
    }

    /**
     * Runs once injection is complete. From then on VirtRunnerRegistry passes each project to
     * virtRunnerFactory to get its runner.
     */
    @PostConstruct
    public void registerVirtRunner() {
        VirtRunnerRegistry.setRunnerProvider(new VirtRunnerRegistry.VirtRunnerProvider() {
            @Override
            public ReadyApiVirtRunner createRunner(WsdlProject project) {
                return virtRunnerFactory.create(project);
            }
        });
    }

    @Handler
    public void handleVirtControlMessage(VirtControlMessage message) throws Exception {
        try {
            // An empty URL selects the local engine. A null URL throws NullPointerException here,
            // which the catch below turns into exit code 3.
            if (message.getURL().isEmpty()) { // local privately run Virt
                //TODO make a better check for the mock service type (wsdl/rest)
                SvpMockService mockService = (SvpMockService) message.getProject().getMockServiceByName(message.getName());
                // SOAP mock services are searched before REST ones, so a name that exists in both
                // resolves to the SOAP service.
                if (mockService == null) {
                    mockService = (SvpMockService) message.getProject().getRestMockServiceByName(message.getName());
                }
                if (mockService != null) {
                    Virt virt = virtFactory.getVirt(mockService);
                    if (message.isStarted()) {
                        // Overwrites any runner kept from an earlier start. Stopping does not use
                        // this field; it asks the engine for the virt's current runner.
                        runner = svpEngine.start(virt);
                    } else {
                        VirtRunner running = svpEngine.getVirtRunner(virt);
                        if (running != null) { // a Virt not running has nothing to stop
                            svpEngine.stop(running);
                        }
                    }
                } else {
                    // Exit code 1 means the virt name was not found. It is set before throwing so
                    // the catch block leaves it unchanged.
                    message.setExitCode(1);
                    throw new Exception(String.format("The \"Virt\" %s was not found.", message.getName()));
                }
            } else { //local server Virt
                // An empty string means not found. The loop never breaks, so if several
                // deployments share the title, the last one in the list is used.
                String deploymentId = "";
                // try-with-resources closes the proxy first, then the controller, including when
                // an exception is thrown inside.
                try (RemoteServerController remoteServerController = new RemoteServerController(
                        (WsdlProjectPro)message.getProject(), new VirtServerItem(message.getURL(), message.getURL()))) {
                    try (SvpServerProxy client = new SvpServerProxy(message.getURL()) ) {
                        List<DeploymentSummary> summaryList = client.getDeployments().getDeploymentSummaryList();

                        if (summaryList != null) {
                            for (DeploymentSummary summary : summaryList) {
                                if (summary.getVirtItem().getTitle().equals(message.getName())) {
                                    deploymentId = summary.getDeploymentID();
                                }
                            }

                            if (!deploymentId.isEmpty()) {
                                if (message.isStarted()) {
                                    remoteServerController.start(deploymentId);
                                } else {
                                    remoteServerController.stop(deploymentId);
                                }

                            } else {
                                message.setExitCode(1);
                                throw new Exception(String.format("The Virt \"%s\" was not found in the server \"%s\".", message.getName(), message.getURL()));
                            }
                        }
                        else {
                            // Exit code 2 covers a null summary list, which is reported as a
                            // failure to connect.
                            message.setExitCode(2);
                            throw new Exception(String.format("Cannot connect to \"%s\".", message.getURL()));
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Every failure ends here and is logged, never rethrown, so callers see only the exit
            // code set on the message; a failure that set none of its own sets 3.
            if (message.getExitCode() == 0) {
                message.setExitCode(3);
            }
            log.error(e);
        }
    }

    @Handler
    public void handleRequestVirtInfoMessage(VirtInfoMessageRequest request) throws Exception {

        // This local list hides the field of the same name, so each request builds and posts a
        // fresh list.
        List<String> infoList = new ArrayList<>();
        // Any info type other than 0 or 1 matches no case, so an empty list is posted.
        switch (request.getInfoType()) {
            case 0: // URLs of the discovered Virt servers
                for (AvailableVirtServersMessage.VirtServerInfo discoveredElement:discoveredList)
                    infoList.add(discoveredElement.getUrl());
                break;
            case 1: // titles of the Virts deployed on the given server
                try (SvpServerProxy client = new SvpServerProxy(request.getURL())) {
                    List<DeploymentSummary> summaryList = client.getDeployments().getDeploymentSummaryList();

                    if (summaryList != null) {
                        for (DeploymentSummary summary : summaryList) {
                            // Deployments with an empty ID are left out of the titles.
                            if (!summary.getDeploymentID().isEmpty()) {
                                infoList.add(summary.getVirtItem().getTitle());
                            }
                        }
                    } else {
                        // Nothing in this handler catches this exception. It leaves the handler
                        // before the post below, so no response is sent for this request.
                        throw new Exception(String.format("Cannot connect to \"%s\".", request.getURL()));
                    }
                }
                break;
        }
        VirtInfoMessageResponse response = new VirtInfoMessageResponse(infoList );
        // The response is sent on the shared core event bus, not returned to the sender directly.
        ReadyApiCoreModule.getEventBus().post(response);
    }
}
