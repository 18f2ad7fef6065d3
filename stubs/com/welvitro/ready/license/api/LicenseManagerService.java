// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.api;

import com.welvitro.ready.license.LicenseInfo;
import com.welvitro.ready.license.protection.LicenseProtectionHelper;

/**
 * The licence of one licensed module.
 */
public interface LicenseManagerService {

    /**
     * How many virts may run at once; 0 when there is no licence.
     */
    int getNumberOfAllowedRunningVirts();

    /**
     * The licence found, or null when there is none.
     */
    LicenseInfo getLicenseInfo();

    LicenseProtectionHelper getProtectionHelper();
}
