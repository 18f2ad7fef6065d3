// Stand-in for the engine's string helper: written from this project's callers; not the engine itself.
package com.eviware.soapui.support;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean hasContent(String str) {
        return !isNullOrEmpty(str);
    }
}
