// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.protection;

public interface LicenseProtectionHelper {

    /**
     * Checks, or with {@code reacquire} asks again for, the licence; true when one is held.
     */
    boolean checkLicense(boolean reacquire);
}
