// Stand-in for the engine's UI helper: written from this project's callers; not the engine itself.
package com.eviware.soapui.support;

import java.awt.Frame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Headless: there is no main window, and messages go to the log.
 */
public class UISupport {

    private static final Logger log = LoggerFactory.getLogger(UISupport.class);

    private UISupport() {
    }

    public static void showErrorMessage(String message) {
        log.error(message);
    }

    /**
     * Always null: the stand-in has no desktop UI.
     */
    public static Frame getMainFrame() {
        return null;
    }

    public static void resetCursor() {
    }
}
