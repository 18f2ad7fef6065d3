// Stand-in for the engine's analytics: written from this project's callers; not the engine itself. Sends nothing anywhere.
package com.eviware.soapui.analytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracked actions are only logged at debug level; nothing is sent.
 */
public class Analytics {

    private static final Logger log = LoggerFactory.getLogger(Analytics.class);

    private Analytics() {
    }

    public static void trackAction(ReadyApiActions action, String value) {
        log.debug("Action " + action + ": " + value);
    }
}
