// Stand-in for the engine's Swing helper: written from this project's callers; not the engine itself.
package com.eviware.soapui.support.swing;

public class SwingUtils {

    private SwingUtils() {
    }

    /**
     * Ends the JVM with the given exit code.
     */
    public static void exit(int code) {
        System.exit(code);
    }
}
