// Stand-in for the engine's preferences action: written from this project's callers; not the engine itself.
package com.eviware.soapui.actions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There is no preferences dialog without a desktop UI: showing a page only logs it.
 */
public class SoapUIPreferencesAction {

    private static final Logger log = LoggerFactory.getLogger(SoapUIPreferencesAction.class);
    private static final SoapUIPreferencesAction instance = new SoapUIPreferencesAction();

    public static SoapUIPreferencesAction getInstance() {
        return instance;
    }

    /**
     * The engine's action opens its preferences dialog at this page; this stub never opens a
     * dialog.
     */
    public void show(String page) {
        log.info("Preferences page [" + page + "] cannot be shown without a desktop UI");
    }
}
