// Stand-in for the engine's static entry point: written from this project's callers; not the engine itself.
package com.eviware.soapui;

import com.eviware.soapui.model.settings.Settings;

/**
 * Static access to the one engine core of the process.
 */
public class SoapUI {

    private static DefaultSoapUICore soapUICore;

    private SoapUI() {
    }

    /**
     * The core of the process, made on first use; the Guice module hands out the same one.
     */
    public static synchronized DefaultSoapUICore getSoapUICore() {
        if (soapUICore == null) {
            soapUICore = new DefaultSoapUICore();
        }
        return soapUICore;
    }

    public static Settings getSettings() {
        return getSoapUICore().getSettings();
    }

    /**
     * This stand-in has no desktop UI, so it always runs as from the command line.
     */
    public static boolean isCommandLine() {
        return true;
    }
}
