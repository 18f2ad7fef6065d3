// Stand-in for the engine's analytics action names: written from this project's callers; not the engine itself.
package com.eviware.soapui.analytics;

public enum ReadyApiActions {
    VIRT_ROUTE_MODE
}
