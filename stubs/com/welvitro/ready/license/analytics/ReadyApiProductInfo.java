// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.analytics;

import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;

/**
 * Name and version of the running product, for analytics.
 */
public class ReadyApiProductInfo implements ProductInfo {

    private final LicenseManagerServiceFactory licenseManagerServiceFactory;

    public ReadyApiProductInfo(LicenseManagerServiceFactory licenseManagerServiceFactory) {
        this.licenseManagerServiceFactory = licenseManagerServiceFactory;
    }

    @Override
    public String getName() {
        return "Welvitro";
    }

    /**
     * The Implementation-Version of the jar the class was loaded from, or "unknown".
     */
    @Override
    public String getVersion() {
        String version = getClass().getPackage().getImplementationVersion();
        return version == null ? "unknown" : version;
    }
}
