// Stand-in for the analytics service (com.welvitro.analytics): it sends nothing anywhere.
package com.welvitro.ready.core.analytics;

import com.google.inject.Singleton;
import com.welvitro.analytics.AnalyticsManager;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the actions the application tracks and only logs them at debug level; nothing leaves the
 * process.
 */
@Singleton
public class ReadyApiAnalytics {

    private static final Logger log = LoggerFactory.getLogger(ReadyApiAnalytics.class);

    public void trackAction(AnalyticsManager.Category category, String action, Map<String, String> properties) {
        log.debug("Analytics (not sent): {} {} {}", category, action, properties);
    }

    public void trackAction(AnalyticsManager.Category category, String action, String... params) {
        log.debug("Analytics (not sent): {} {} {}", category, action, Arrays.toString(params));
    }
}
