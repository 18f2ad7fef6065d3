package com.welvitro.ready.core;

import com.eviware.soapui.DefaultSoapUICore;
import com.eviware.soapui.SoapUI;

/**
 * How the application was started, and the engine core it runs with.
 */
public class ApplicationEnvironment {

    /**
     * Set to true ({@code -Dvirtserver.runningAsService=true}) by a service launcher.
     */
    static final String RUNNING_AS_SERVICE_PROPERTY = "virtserver.runningAsService";

    private ApplicationEnvironment() {
    }

    public static boolean isRunningAsService() {
        // True only when the property is "true", in any letter case. If absent or any other value,
        // the result is false.
        return Boolean.getBoolean(RUNNING_AS_SERVICE_PROPERTY);
    }

    public static DefaultSoapUICore getSoapUICore() {
        return SoapUI.getSoapUICore();
    }
}
