/*
 * Staged fluent builder for Deployment: create() returns the first stage, and each stage sets one
 * field and returns the next, fixing the order deploymentID, server configuration, virtID, userID,
 * contentType, projectPassword, svpEngine, virtStorage, virtBuilderRegistry, then build. All
 * stages are inner classes writing into one shared outer instance. build reads the stored virt
 * from storage, builds it with the builder registered for the content type, records one status per
 * data source, creates the Deployment and subscribes it to the engine. The built deployment is
 * kept so that unsubscribeDeployment can later undo the subscription.
 */
package com.welvitro.virtserver.resources.model;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.datasource.VirtDataSource;
import com.eviware.soapui.ready.virt.datasource.VirtDataSources;
import com.eviware.soapui.ready.virt.datasource.impl.DataSourceStatus;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.VirtBuilder;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentBuilder {
    /**
     * Package-private so that Deployment can start and stop its virt through the same engine it
     * was subscribed to.
     */
    SvpEngine svpEngine;
    private String deploymentID;
    private String virtID;
    private String contentType;
    private String userID;
    private String projectPassword;
    private VirtBuilderRegistry virtBuilderRegistry;
    /**
     * The deployment last built by this builder; unsubscribeDeployment sets it back to null.
     */
    private Deployment deployment;
    private ConfigurationContainer configurationContainer;
    private VirtStorage virtStorage;
    private static final Logger logger = LoggerFactory.getLogger(DeploymentBuilder.class);

    /**
     * Final stage, reached only after every field has been set by the earlier stages.
     */
    public class DeploymentCreator {

        public Deployment build() throws Exception {
            RemoteVirtState remoteVirtState = new RemoteVirtState(virtID);
            DeploymentSummary deploymentSummary = new DeploymentSummary(remoteVirtState, contentType, deploymentID, userID, projectPassword);
            Virt virt = buildVirt(deploymentSummary);
            // The virt is set on the summary before the Deployment exists, because its handlers
            // compare each event's virt against the summary's virt.
            deploymentSummary.setVirt(virt);
            addDataSourceStatuses(deploymentSummary, virt);

            deployment = new Deployment(DeploymentBuilder.this, deploymentSummary, configurationContainer.getMaxTransactionLog());
            // Subscription happens only after construction, so the engine delivers events to a
            // fully initialised deployment.
            svpEngine.subscribe(deployment);

            return deployment;
        }

        /**
         * Each data source gets one status built from its name, type and loop count; a mock
         * service that is not an SvpMockService adds none.
         */
        private void addDataSourceStatuses(DeploymentSummary deploymentSummary, Virt virt) {
            GenericMockService genericMockService = virt.getGenericMockService();
            if (genericMockService instanceof SvpMockService) {
                SvpMockService svpMockService = (SvpMockService) genericMockService;
                VirtDataSources vdss = svpMockService.getDataSources();
                for (String dataSourceName : vdss.getVirtDataSourceNames()) {
                    VirtDataSource vds = vdss.getVirtDataSource(dataSourceName);
                    DataSourceStatus status = new DataSourceStatus(vds.getName(), vds.getDataSource().getType(), vds.getLoopCount());
                    deploymentSummary.addDataSourceStatus(status);
                }
            }
        }

        private Virt buildVirt(DeploymentSummary deploymentSummary)
                throws Exception {
            // The content type selects which registered builder turns the stored bytes into a
            // Virt.
            VirtBuilder virtBuilder = virtBuilderRegistry
                    .getVirtBuilder(deploymentSummary.getContentType());
            // Try-with-resources closes the stored stream even when building the virt throws.
            try (InputStream virtInputStream = virtStorage.readVirt(deploymentSummary.getDeploymentID())){
                logger.debug("Building a virtual service for the deployment id " + deploymentSummary.getDeploymentID());
                return virtBuilder.build(virtInputStream, deploymentSummary.getVirtItem(), deploymentSummary.getProjectPassword());
            }
        }
    }

    /**
     * Called from Deployment.release; clearing the field afterwards lets the released deployment
     * be dropped.
     */
    void unsubscribeDeployment() {
        svpEngine.unsubscribe(this.deployment);
        deployment = null;
    }

    public class WithContentType {

        /**
         * Each stage returns a new object for the next step, so the compiler enforces the call
         * order.
         */
        public WithProjectPassword contentType(String contentType) {
            DeploymentBuilder.this.contentType = contentType;
            return new WithProjectPassword();
        }

    }

    public class WithProjectPassword{

        public WithSvpEngine projectPassword(String projectPassword){
            DeploymentBuilder.this.projectPassword = projectPassword;
            return new WithSvpEngine();
        }

    }

    public class WithUserID {

        public WithContentType userID(String userID) {
            DeploymentBuilder.this.userID = userID;
            return new WithContentType();
        }

    }

    public class WithVirtBuilderRegistry {

        public DeploymentCreator virtBuilderRegistry(VirtBuilderRegistry virtBuilderRegistry) {
            DeploymentBuilder.this.virtBuilderRegistry = virtBuilderRegistry;
            return new DeploymentCreator();
        }

    }

    public class WithVirtStorage {

        public WithVirtBuilderRegistry virtStorage(VirtStorage virtStorage) {
            DeploymentBuilder.this.virtStorage = virtStorage;
            return new WithVirtBuilderRegistry();
        }

    }

    public class WithSvpEngine {

        public WithVirtStorage svpEngine(SvpEngine svpEngine) {
            DeploymentBuilder.this.svpEngine = svpEngine;
            return new WithVirtStorage();
        }

    }

    public class WithVirtID {

        public WithUserID virtID(String virtID) {
            DeploymentBuilder.this.virtID = virtID;
            return new WithUserID();
        }

    }

    public class WithVirtConfiguration {

        /**
         * The configuration is read at build time for the initial transaction log limit.
         */
        public WithVirtID virtServerConfiguration(ConfigurationContainer configurationContainer) {
            DeploymentBuilder.this.configurationContainer = configurationContainer;
            return new WithVirtID();
        }
    }

    public class WithDeploymentID {

        public WithVirtConfiguration deploymentID(String deploymentID) {
            DeploymentBuilder.this.deploymentID = deploymentID;
            return new WithVirtConfiguration();
        }

    }

    public static WithDeploymentID create() {
        // Each chain starts from a new outer builder, so separate chains never share fields;
        // calling a stage twice in one chain overwrites the earlier value.
        return new DeploymentBuilder().new WithDeploymentID();
    }
}
