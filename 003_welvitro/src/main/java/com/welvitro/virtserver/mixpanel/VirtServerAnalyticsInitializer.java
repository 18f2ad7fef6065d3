package com.welvitro.virtserver.mixpanel;

import com.google.inject.Inject;
import com.welvitro.analytics.AnalyticsManager;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.core.analytics.ReadyApiAnalytics;

/**
 * Bound as an eager singleton, so analytics learns which product and version runs as soon as the
 * injector is built.
 */
public class VirtServerAnalyticsInitializer {

    @Inject
    public VirtServerAnalyticsInitializer(ReadyApiAnalytics analytics, ProductInfo productInfo) {
        // Runs once per construction and reports the product name and version taken from
        // ProductInfo.
        analytics.trackAction(AnalyticsManager.Category.VIRTSERVER, "Initialize", productInfo.getName(), productInfo.getVersion());
    }
}
