/*
 * Guice module that builds the server's object graph. It installs the shared core, database,
 * license and SoapUI modules, and binds storage, security, licensing, the REST resources, the
 * websocket endpoint and the background jobs. It also provides one JDBI instance and on-demand
 * DAOs built from the database section of VirtServerConfiguration. VirtServerConfiguration and
 * Environment are not bound in this module, so they must come from an installed module or a parent
 * injector. configure() also sets the global run mode as a side effect.
 */
package com.welvitro.virtserver;

import com.eviware.soapui.SoapUICoreModule;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.db.DashboardDbModule;
import com.welvitro.ready.db.DbModule;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.RunMode;
import com.welvitro.ready.license.analytics.ReadyApiProductInfo;
import com.welvitro.ready.recipe.parser.DummyRecipeParser;
import com.welvitro.ready.recipe.parser.RecipeParser;
import com.welvitro.ready.util.FileRemover;
import com.welvitro.servicev.ServiceVCoreModule;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.servicev.stats.LocalRemoteServerStatsReporter;
import com.welvitro.virtserver.dao.AuditDAO;
import com.welvitro.virtserver.dao.DeploymentDAO;
import com.welvitro.virtserver.dao.StatisticsDAO;
import com.welvitro.virtserver.dao.TagsDAO;
import com.welvitro.virtserver.dao.UsageEventsDAO;
import com.welvitro.virtserver.license.ServerHttpVirtEngineLicense;
import com.welvitro.virtserver.mixpanel.VirtServerAnalyticsInitializer;
import com.welvitro.virtserver.pdf.PdfReportGenerator;
import com.welvitro.virtserver.quartz.AuditLogCleanupJob;
import com.welvitro.virtserver.quartz.HarLogJob;
import com.welvitro.virtserver.quartz.SendBackUpEventsJob;
import com.welvitro.virtserver.quartz.ShutdownJob;
import com.welvitro.virtserver.quartz.UsageTrackingCleanupJob;
import com.welvitro.virtserver.quartz.UsageTrackingJob;
import com.welvitro.virtserver.quartz.VirtHeartbeatJob;
import com.welvitro.virtserver.resources.serversynchronization.ServerSynchronizationHandler;
import com.welvitro.virtserver.resources.v1.DeploymentResource;
import com.welvitro.virtserver.resources.v1.InfoResource;
import com.welvitro.virtserver.resources.v1.TagsResource;
import com.welvitro.virtserver.resources.v2.AdminResourceV2;
import com.welvitro.virtserver.resources.v2.AnalyticsResourceV2;
import com.welvitro.virtserver.resources.v2.ConfigResourceV2;
import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;
import com.welvitro.virtserver.resources.v2.HarResourceV2;
import com.welvitro.virtserver.resources.v2.InfoResourceV2;
import com.welvitro.virtserver.resources.v2.ReportResourceV2;
import com.welvitro.virtserver.resources.v2.SocketResourceV2;
import com.welvitro.virtserver.resources.v2.StatisticsResourceV2;
import com.welvitro.virtserver.resources.v2.TagsResourceV2;
import com.welvitro.virtserver.resources.websocket.SocketServerEndpoint;
import com.welvitro.virtserver.security.SvpSecurity;
import com.welvitro.virtserver.security.impl.PasswordCheckingSvpSecurity;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.storage.impl.FileVirtStorage;
import com.welvitro.virtserver.storage.impl.SqlVirtStorage;
import com.welvitro.virtserver.virt.VirtBuilder;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;
import com.welvitro.virtserver.virt.impl.SoapUIVirtBuilder;
import com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder;

import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;

import org.skife.jdbi.v2.DBI;

public class VirtServerModule extends AbstractModule {

    @Override
    protected void configure() {
        // asEagerSingleton creates the instance while the injector is built rather than on first
        // use, so a constructor failure aborts startup.
        bind(FileRemover.ShutdownHook.class).asEagerSingleton();

        install(new VirtServerLicenseInitializerModule());
        install(new ReadyApiCoreModule());
        install(new DbModule());
        install(new DashboardDbModule());
        install(new SoapUICoreModule());
        install(new ServiceVCoreModule());

        bind(ProductInfo.class).to(VirtServerProductInfo.class).asEagerSingleton();
        bind(VirtServerAnalyticsInitializer.class).asEagerSingleton();

        bind(VirtEngineLicense.class).to(ServerHttpVirtEngineLicense.class).asEagerSingleton();

        // This is a static global set when Guice runs configure(), not a binding, and it stays in
        // effect for the whole process.
        RunMode.setActiveRunMode(RunMode.VIRT_SERVER);

        // There are two VirtStorage bindings: @Named("fileVirtStorage") VirtStorage yields
        // FileVirtStorage, while an unqualified VirtStorage yields SqlVirtStorage. Neither binding
        // is scoped here, so each injection gets a new instance unless the class carries a scope
        // annotation.
        bind(VirtStorage.class).annotatedWith(Names.named("fileVirtStorage")).to(FileVirtStorage.class);
        bind(VirtStorage.class).to(SqlVirtStorage.class);

        bind(SvpSecurity.class).to(PasswordCheckingSvpSecurity.class);

        // Untargeted binding that only registers the class, leaving its scope to the class's own
        // annotations.
        bind(VirtBuilderRegistry.class);

        bind(LocalRemoteServerStatsReporter.class).asEagerSingleton();

        // Constants read by injecting @Named Boolean, so changing a value affects every consumer
        // in this injector.
        bind(Boolean.class).annotatedWith(Names.named("restrictOutsideTraffic")).toInstance(false);
        bind(Boolean.class).annotatedWith(Names.named("commandLine")).toInstance(true);

        // Set multibinding: injecting Set<VirtBuilder> yields one SoapUIVirtBuilder and one
        // SwaggerVirtBuilder, and other modules may add more entries to the same set.
        Multibinder<VirtBuilder> virtBuilderMultiBinder = Multibinder.newSetBinder(binder(), VirtBuilder.class);
        virtBuilderMultiBinder.addBinding().to(SoapUIVirtBuilder.class);
        virtBuilderMultiBinder.addBinding().to(SwaggerVirtBuilder.class);

        bind(RecipeParser.class).to(DummyRecipeParser.class).in(Scopes.SINGLETON);

        bind(PdfReportGenerator.class);

        // resources:
        bind(DeploymentResource.class).in(Scopes.SINGLETON);
        bind(InfoResource.class).in(Scopes.SINGLETON);
        bind(TagsResource.class).in(Scopes.SINGLETON);

        // Each version 2 resource is a singleton, so one instance and its fields serve all
        // concurrent requests.
        bind(DeploymentResourceV2.class).in(Scopes.SINGLETON);
        bind(InfoResourceV2.class).in(Scopes.SINGLETON);
        bind(TagsResourceV2.class).in(Scopes.SINGLETON);
        bind(StatisticsResourceV2.class).in(Scopes.SINGLETON);
        bind(ConfigResourceV2.class).in(Scopes.SINGLETON);
        bind(SocketResourceV2.class).in(Scopes.SINGLETON);
        bind(HarResourceV2.class).in(Scopes.SINGLETON);
        bind(AnalyticsResourceV2.class).in(Scopes.SINGLETON);
        bind(AdminResourceV2.class).in(Scopes.SINGLETON);
        bind(ReportResourceV2.class).in(Scopes.SINGLETON);

        // background tasks
        bind(UsageTrackingJob.class).in(Scopes.SINGLETON);
        bind(UsageTrackingCleanupJob.class).in(Scopes.SINGLETON);

        // Singletons, so every class that injects the engine or the configuration container shares
        // the same instance.
        bind(ConfigurationContainer.class).in(Scopes.SINGLETON);
        bind(HttpVirtEngine.class).in(Scopes.SINGLETON);

        bind(HarLogJob.class).in(Scopes.SINGLETON);
        bind(AuditLogCleanupJob.class).in(Scopes.SINGLETON);
        bind(ShutdownJob.class).in(Scopes.SINGLETON);
        // Unlike the other jobs, these two get no scope here, so Guice creates one per injection
        // unless the class is annotated.
        bind(SendBackUpEventsJob.class);
        bind(VirtHeartbeatJob.class);

        bind(SocketServerEndpoint.class).in(Scopes.SINGLETON);
        // Eager, so the synchronization handler is built at startup even if nothing injects it.
        bind(ServerSynchronizationHandler.class).asEagerSingleton();
    }

    @Provides
    @Singleton
    public DBI configuresDBI(VirtServerConfiguration configuration, Environment environment) {
        DBIFactory factory = new DBIFactory();
        try {
            return factory.build(environment, configuration.getDataSourceFactory(), "svp-db");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Provides
    @Singleton
    public DeploymentDAO providesDeploymentDAO(DBI dbi) {
        // onDemand returns a proxy that opens a handle for each call and releases it afterwards,
        // so the singleton DAO keeps no connection between calls.
        return dbi.onDemand(DeploymentDAO.class);
    }

    @Provides
    @Singleton
    public TagsDAO providesTagsDAO(DBI dbi) {
        return dbi.onDemand(TagsDAO.class);
    }

    @Provides
    @Singleton
    public UsageEventsDAO providesEventsDAO(DBI dbi) {
        // The method name says Events but it provides UsageEventsDAO; Guice matches @Provides
        // methods by return type, so the name has no effect.
        return dbi.onDemand(UsageEventsDAO.class);
    }

    @Provides
    @Singleton
    public AuditDAO providesAuditDAO(DBI dbi) {
        return dbi.onDemand(AuditDAO.class);
    }

    @Provides
    @Singleton
    public StatisticsDAO providesStatisticsDAO(DBI dbi) {
        return dbi.onDemand(StatisticsDAO.class);
    }

    /**
     * Bound as ProductInfo above; it changes only the reported name to "VirtServer" and takes
     * everything else from the parent, built with the injected license factory.
     */
    public static class VirtServerProductInfo extends ReadyApiProductInfo {

        @Inject
        public VirtServerProductInfo(LicenseManagerServiceFactory licenseManagerServiceFactory) {
            super(licenseManagerServiceFactory);
        }

        @Override
        public String getName() {
            return "VirtServer";
        }

    }
}
