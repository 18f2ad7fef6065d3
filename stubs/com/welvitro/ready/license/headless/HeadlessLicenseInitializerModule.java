// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.headless;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.protection.LicensedModule;

/**
 * Licence bindings for a headless application: the factory, and for each given module its service
 * under {@code @Named(<module name>)}. Works on its own; binds no {@link ProductInfo} (the
 * application does).
 */
public class HeadlessLicenseInitializerModule extends AbstractModule {

    private final LicensedModule[] modules;

    public HeadlessLicenseInitializerModule(LicensedModule[] modules, Class<? extends ProductInfo> productInfoClass) {
        this.modules = modules.clone();
    }

    @Override
    protected void configure() {
        bind(LicenseManagerServiceFactory.class).in(Scopes.SINGLETON);
        for (LicensedModule module : modules) {
            bind(LicenseManagerService.class).annotatedWith(Names.named(module.name()))
                    .toProvider(new ModuleServiceProvider(module));
        }
    }

    private static class ModuleServiceProvider implements Provider<LicenseManagerService> {

        private final LicensedModule module;

        @Inject
        private LicenseManagerServiceFactory factory;

        ModuleServiceProvider(LicensedModule module) {
            this.module = module;
        }

        @Override
        public LicenseManagerService get() {
            return factory.getLicenseManagerServiceForModule(module);
        }
    }
}
