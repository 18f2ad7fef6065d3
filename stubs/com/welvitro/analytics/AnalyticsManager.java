// Stand-in for the analytics service (com.welvitro.analytics): it sends nothing anywhere.
package com.welvitro.analytics;

public class AnalyticsManager {

    public enum Category {
        VIRTSERVER,
        MIXPANEL_PROFILE
    }

    private AnalyticsManager() {
    }
}
