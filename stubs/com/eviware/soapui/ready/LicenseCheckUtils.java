// Stand-in for the engine's licence check: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready;

import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.protection.LicensedModule;

/**
 * Whether the user may use the virt features.
 */
public class LicenseCheckUtils {

    private LicenseCheckUtils() {
    }

    /**
     * Answers from the licence library's check of the virt server module (whose stand-in refuses).
     */
    public static boolean userHasAccessToServiceV() {
        return new LicenseManagerServiceFactory().getLicenseManagerServiceForModule(LicensedModule.VirtServer)
                .getProtectionHelper().checkLicense(false);
    }
}
