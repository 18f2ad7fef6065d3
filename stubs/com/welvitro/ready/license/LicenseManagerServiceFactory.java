// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license;

import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.protection.LicenseProtectionHelper;
import com.welvitro.ready.license.protection.LicensedModule;

/**
 * Gives the licence service of a module. Every service it gives holds no licence: no virts allowed,
 * no licence info, and a check that always fails.
 */
public class LicenseManagerServiceFactory {

    public LicenseManagerService getLicenseManagerServiceForModule(LicensedModule module) {
        return new NoLicenseService();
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
