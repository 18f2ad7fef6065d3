// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.util;

import com.welvitro.ready.license.LicenseInfo;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * Days from today to the licence's expiry date (negative once expired); 0 when there is no
     * licence or it has no expiry date.
     */
    public static long getDaysUntilExpiration(LicenseInfo licenseInfo) {
        if (licenseInfo == null || licenseInfo.getExpiryDate() == null) {
            return 0;
        }
        return ChronoUnit.DAYS.between(LocalDate.now(), licenseInfo.getExpiryDate());
    }
}
