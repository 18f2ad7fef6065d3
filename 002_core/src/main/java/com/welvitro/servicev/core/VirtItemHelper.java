package com.welvitro.servicev.core;

import com.welvitro.servicev.core.engine.impl.soapui.SoapUIRestVirt;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIWsdlVirt;
import com.welvitro.servicev.core.model.RemoteVirtState;

/**
 * Reads and writes the protocol settings of a virt kept as properties of its RemoteVirtState; the
 * kind of virt is told by its virtType, the simple class name of the Virt.
 */
public class VirtItemHelper {
    /**
     * These are the property keys on the state. Renaming one hides values already stored under the
     * old key.
     */
    private static final String PATH = "Path";
    private static final String PORT = "Port";
    private static final String HTTP_SECURE = "HttpSecure";
    private static final String ROUTE_MODE_ENABLED = "RouteModeEnabled";
    private static final String AUTO_START = "autoStart";
    private static final String AUTO_START_PORT_CONFLICT = "autoStartPortConflict";
    private static final String TOO_MANY_AUTO_START_VIRTS = "tooManyAutoStartVirts";
    private static final String PORT_IN_USE = "portInUse";
    private static final String PORT_IN_USE_BY_VIRT = "portInUseByVirt";
    private static final String AUTO_SAVE_BEFORE_DOWNLOAD = "autoSaveBeforeDownload";

    private VirtItemHelper() {
    }

    public static void setPathOn(RemoteVirtState state, String path) {
        state.setProperty(PATH, path);
    }

    public static void setHttpSecureOn(RemoteVirtState state, boolean httpSecure) {
        // Booleans are stored as the text "true" or "false" and read back with parseBoolean.
        state.setProperty(HTTP_SECURE, String.valueOf(httpSecure));
    }

    public static void setPortOn(RemoteVirtState state, int port) {
        state.setProperty(PORT, String.valueOf(port));
    }

    /**
     * @return the port stored on the state, or 0 when none is.
     */
    public static int getPortFrom(RemoteVirtState state) {
        String port = state.getProperty(PORT);
        // Throws NumberFormatException when the stored text is not an integer.
        return port == null ? 0 : Integer.parseInt(port);
    }

    public static void setRouteModeEnabled(RemoteVirtState state, boolean routeModeEnabled) {
        state.setProperty(ROUTE_MODE_ENABLED, String.valueOf(routeModeEnabled));
    }

    public static boolean isSoapVirt(RemoteVirtState state) {
        // Compared by simple class name, so renaming SoapUIWsdlVirt changes which stored states
        // match.
        return SoapUIWsdlVirt.class.getSimpleName().equals(state.getVirtType());
    }

    public static boolean isHttpVirt(RemoteVirtState state) {
        // SOAP virts count as HTTP virts. REST virts are the only other kind that does.
        return isSoapVirt(state) || SoapUIRestVirt.class.getSimpleName().equals(state.getVirtType());
    }

    public static boolean isAutoStartVirt(RemoteVirtState state) {
        // A missing property reads as false, since parseBoolean(null) is false. Any text other
        // than "true", ignoring case, is also false.
        return Boolean.parseBoolean(state.getProperty(AUTO_START));
    }

    public static void setAutoStartVirt(RemoteVirtState state, boolean autoStart) {
        state.setProperty(AUTO_START, String.valueOf(autoStart));
    }

    public static void setAutoStartPortConflict(RemoteVirtState state, boolean conflict) {
        state.setProperty(AUTO_START_PORT_CONFLICT, String.valueOf(conflict));
    }

    public static void setTooManyAutoStartVirts(RemoteVirtState state, boolean tooMany) {
        state.setProperty(TOO_MANY_AUTO_START_VIRTS, String.valueOf(tooMany));
    }

    public static void setPortInUse(RemoteVirtState state, boolean inUse) {
        state.setProperty(PORT_IN_USE, String.valueOf(inUse));
    }

    public static void setPortInUseByVirt(RemoteVirtState state, boolean inUse) {
        state.setProperty(PORT_IN_USE_BY_VIRT, String.valueOf(inUse));
    }

    public static boolean isAutoSaveBeforeDownload(RemoteVirtState state) {
        return Boolean.parseBoolean(state.getProperty(AUTO_SAVE_BEFORE_DOWNLOAD));
    }
}
