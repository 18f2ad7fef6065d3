// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license;

import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.protection.LicenseProtectionHelper;
import com.welvitro.ready.license.protection.LicensedModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the licence service of a module. Every service it makes holds no licence: no virts allowed,
 * no licence info, and a check that always fails. Nothing in the program sets a service; test code
 * may set one, to begin behind the licence check.
 */
public class LicenseManagerServiceFactory {

    private final Map<LicensedModule, LicenseManagerService> services = new ConcurrentHashMap<>();

    public LicenseManagerService getLicenseManagerServiceForModule(LicensedModule module) {
        return services.getOrDefault(module, new NoLicenseService());
    }

    public void setLicenseManagerServiceForModule(LicensedModule module, LicenseManagerService service) {
        services.put(module, service);
    }

    private static class NoLicenseService implements LicenseManagerService, LicenseProtectionHelper {

        @Override
        public int getNumberOfAllowedRunningVirts() {
            return 0;
        }

        @Override
        public LicenseInfo getLicenseInfo() {
            return null;
        }

        @Override
        public LicenseProtectionHelper getProtectionHelper() {
            return this;
        }

        @Override
        public boolean checkLicense(boolean reacquire) {
            return false;
        }
    }
}
