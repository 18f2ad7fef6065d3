// Stand-in for the engine's date helper: written from this project's callers; not the engine itself.
package com.eviware.soapui.support;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    /**
     * Local time as yyyy-MM-dd HH:mm:ss.SSS.
     */
    public static String formatSimpleWithMillis(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }
}
