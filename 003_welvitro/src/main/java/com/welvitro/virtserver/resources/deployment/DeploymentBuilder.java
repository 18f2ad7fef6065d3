/*
 * Builds a Deployment through a staged fluent chain: create() returns the first stage, and each
 * stage's single method stores one value in the shared outer builder and returns the next stage.
 * As a result, deployment ID, server configuration, virt ID, content type, engine, storage and
 * builder registry must be supplied in that order before build is reachable. build reads the
 * stored virt content, builds the virt, seeds data source statuses and subscribes the new
 * Deployment to the engine. The Deployment keeps this builder, uses its engine to start and stop
 * the virt, and calls unsubscribe on release.
 */
package com.welvitro.virtserver.resources.deployment;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.datasource.VirtDataSource;
import com.eviware.soapui.ready.virt.datasource.VirtDataSources;
import com.eviware.soapui.ready.virt.datasource.impl.DataSourceStatus;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.virtserver.VirtServerConfiguration;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.VirtBuilder;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;

import java.io.InputStream;

public class DeploymentBuilder {

    /**
     * These package-private fields are set by the stage classes and read by the creator;
     * Deployment also reads svpEngine directly.
     */
    String deploymentID;
    String virtID;
    String contentType;
    SvpEngine svpEngine;
    VirtStorage virtStorage;
    VirtBuilderRegistry virtBuilderRegistry;
    VirtServerConfiguration virtServerConfiguration;

    /**
     * The deployment last built and subscribed; unsubscribe passes it to the engine and then
     * clears it.
     */
    private Deployment deployment;

    /**
     * Each call starts from a fresh builder, so separate chains never share state.
     */
    public static final WithDeploymentID create() {
        return new DeploymentBuilder().new WithDeploymentID();
    }

    public class WithDeploymentID {

        public WithVirtConfiguartion deploymentID(String deploymentID) {
            DeploymentBuilder.this.deploymentID = deploymentID;
            return new WithVirtConfiguartion();
        }
    }
    
    public class WithVirtConfiguartion {

        public WithVirtID virtServerConfiguration(VirtServerConfiguration virtServerConfiguration) {
            DeploymentBuilder.this.virtServerConfiguration = virtServerConfiguration;
            return new WithVirtID();
        }
    }


    public class WithVirtID{

        public WithContentType virtID(String virtID) {
            DeploymentBuilder.this.virtID = virtID;
            return new WithContentType();
        }
    }

    public class WithContentType {

        public WithSvpEngine contentType(String contentType) {
            DeploymentBuilder.this.contentType = contentType;
            return new WithSvpEngine();
        }
    }

    public class WithSvpEngine {

        public WithVirtStorage svpEngine(SvpEngine svpEngine) {
            DeploymentBuilder.this.svpEngine = svpEngine;
            return new WithVirtStorage();
        }
    }

    public class WithVirtStorage {

        public WithVirtBuilderRegistry virtStorage(VirtStorage virtStorage) {
            DeploymentBuilder.this.virtStorage = virtStorage;
            return new WithVirtBuilderRegistry();
        }
    }

    public class WithVirtBuilderRegistry{

        public DeploymentCreator virtBuilderRegistry(VirtBuilderRegistry virtBuilderRegistry) {
            DeploymentBuilder.this.virtBuilderRegistry = virtBuilderRegistry;
            return new DeploymentCreator();
        }
    }

    public class DeploymentCreator {

        /**
         * Order matters: the virt is built from the summary's item before being set back on the
         * summary, the data source statuses need the built virt, and subscription comes last,
         * after the summary is complete. The transaction limit comes from the server
         * configuration.
         */
        public Deployment build() throws Exception {

            RemoteVirtState virtState = new RemoteVirtState(virtID);
            DeploymentSummary summary = new DeploymentSummary(virtState, contentType, deploymentID);
            Virt virt = createVirt(summary);
            summary.setVirt(virt);

            populateDataSourceStatuses(summary, virt);

            deployment = new Deployment(DeploymentBuilder.this, summary, virtServerConfiguration.getMaxTransactionLog());

            svpEngine.subscribe(deployment);

            return deployment;
        }

        /**
         * Only SvpMockService virts have data sources here; each named one gets an initial status
         * with its name, data source type and loop count, while other mock service types leave the
         * summary without statuses.
         */
        private void populateDataSourceStatuses(DeploymentSummary summary, Virt virt) {
            GenericMockService genericMockService = virt.getGenericMockService();

            if (genericMockService instanceof SvpMockService) {
                SvpMockService svpMockService = (SvpMockService) genericMockService;
                VirtDataSources virtDataSources = svpMockService.getDataSources();

                for (String virtDataSourceName : virtDataSources.getVirtDataSourceNames()) {
                    VirtDataSource virtDataSource = virtDataSources.getVirtDataSource(virtDataSourceName);
                    summary.addDataSourceStatus(new DataSourceStatus(
                            virtDataSource.getName(), virtDataSource.getDataSource().getType(), virtDataSource.getLoopCount()));
                }
            }
        }

        /**
         * The content type selects the VirtBuilder, and the content is read from storage under the
         * deployment ID, not the virt ID; try-with-resources closes the stream whether the build
         * succeeds or throws.
         */
        private Virt createVirt(DeploymentSummary summary) throws Exception {

            VirtBuilder virtBuilder = virtBuilderRegistry.getVirtBuilder(summary.getContentType());
            try (InputStream inputStream = virtStorage.readVirt(summary.getDeploymentID())) {
                return virtBuilder.build(inputStream, summary.getVirtItem());
            }

        }
    }

    /**
     * Called from Deployment.release; clearing the field drops this builder's hold on the
     * deployment.
     */
    void unsubscribe() {
        svpEngine.unsubscribe(deployment);
        deployment = null;
    }
}
