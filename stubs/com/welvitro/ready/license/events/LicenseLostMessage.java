// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.events;

/**
 * Posted on the event bus when a held licence is lost. The stand-in holds none, so it never posts
 * it.
 */
public class LicenseLostMessage {

    public enum Reason {
        LICENSE_LOCK_EXPIRED,
        LICENSE_INVALID
    }

    private final String licensedModuleName;
    private final Reason reason;

    public LicenseLostMessage(String licensedModuleName, Reason reason) {
        this.licensedModuleName = licensedModuleName;
        this.reason = reason;
    }

    public String getLicensedModuleName() {
        return licensedModuleName;
    }

    public Reason getReason() {
        return reason;
    }
}
