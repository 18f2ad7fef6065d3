package com.welvitro.servicev.stats;

import com.google.inject.Inject;
import com.welvitro.analytics.AnalyticsManager;
import com.welvitro.ready.core.analytics.ReadyApiAnalytics;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;

import java.net.InetAddress;

import net.engio.mbassy.listener.Handler;

/**
 * Reports to analytics whether each virt started on this server was started from this machine
 * (Local) or from another one (Remote). Bound as an eager singleton, so it listens from startup.
 */
@ReadyApiEventHandler
public class LocalRemoteServerStatsReporter {

    private final ReadyApiAnalytics analytics;

    @Inject
    public LocalRemoteServerStatsReporter(ReadyApiAnalytics analytics) {
        this.analytics = analytics;
    }

    @Handler
    public void handleVirtStarted(HttpRemoteVirtStartMessage message) {
        // Failed starts are not counted at all.
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            analytics.trackAction(AnalyticsManager.Category.VIRTSERVER, "StartVirtFrom", isLocal(message.getRemoteHost()) ? "Local" : "Remote");
        }
    }

    private static boolean isLocal(String host) {
        try {
            return host != null && InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
