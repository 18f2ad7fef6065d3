/*
 * Names the usage events sent to the usage server; each constant's eventType string equals its
 * name and is the value written into the event JSON.
 */
package com.welvitro.virtserver.usage;

public enum EventType {
    SERVER_STOP("SERVER_STOP"),
    SERVER_START("SERVER_START"),
    SERVER_HB("SERVER_HB"),
    VIRT_START("VIRT_START"),
    VIRT_STOP("VIRT_STOP"),
    VIRT_DEPLOY("VIRT_DEPLOY"),
    VIRT_UNDEPLOY("VIRT_UNDEPLOY"),
    VIRT_UPDATE("VIRT_UPDATE"),
    VIRT_AUTOSTART("VIRT_AUTOSTART");



    protected final String eventType;

    EventType(String eventType) {
        this.eventType = eventType;
    }


}
