// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license;

/**
 * The kind of application that is running; set once at startup.
 */
public enum RunMode {

    VIRT_SERVER;

    private static volatile RunMode activeRunMode;

    public static void setActiveRunMode(RunMode runMode) {
        activeRunMode = runMode;
    }
}
