// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.util;

import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.protection.LicensedModule;

/**
 * Licence steps of the command line. No floating server is contacted and no licence is found.
 */
public class CommandLineUtils {

    private static volatile String floatingLicenseServerAddress;

    private CommandLineUtils() {
    }

    /**
     * Kept for the licence check; it does not change the outcome, as no licence server is
     * contacted.
     */
    public static void setFloatingLicenseServerAddress(String address) {
        floatingLicenseServerAddress = address;
    }

    /**
     * Always refuses: no licence is installed and none can be obtained.
     */
    public static void checkLicenseForModule(LicenseManagerServiceFactory factory, LicensedModule module) {
        throw new UserLicenseInteractionDisabledException("No licence found for " + module.name()
                + ": this build has no licence service, so no licence can be found or granted");
    }

    /**
     * Nothing is ever held, so there is nothing to deactivate or check in.
     */
    public static void deactivateOrCheckInLicense(LicenseManagerService licenseManagerService) {
        System.out.println("There is no licence to release: none is installed or checked out.");
    }
}
