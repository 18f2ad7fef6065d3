// Stand-in for the engine's time helper: written from this project's callers; not the engine itself.
package com.eviware.soapui.support;

public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The time from start to end (milliseconds) as HH:mm:ss; hours go past 24, and an end before
     * the start counts as no time.
     */
    public static String formatTimeDuration(long startMillis, long endMillis) {
        long seconds = Math.max(0, endMillis - startMillis) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
