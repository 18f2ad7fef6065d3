package com.welvitro.ready.util;

public class ReadyTools {

    private ReadyTools() {
    }

    public static boolean isWindows() {
        // A missing os.name counts as not Windows. The match ignores letter case.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
