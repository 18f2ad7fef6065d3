package com.welvitro.servicev.core.engine.thread;

import java.util.Timer;
import java.util.TimerTask;

import org.mortbay.component.AbstractLifeCycle;
import org.mortbay.jetty.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs with the Virts' Jetty server and warns, once a minute at most, while its thread pool is low
 * on threads, that is when requests start to queue.
 */
public class ResourceMonitor extends AbstractLifeCycle {
    private static final Logger log = LoggerFactory.getLogger(ResourceMonitor.class);
    private static final long PERIOD_MILLIS = 60000;

    private final Server server;
    private Timer timer;

    public ResourceMonitor(Server server) {
        this.server = server;
    }

    @Override
    protected void doStart() {
        // A daemon timer thread, so the monitor never keeps the JVM running.
        timer = new Timer("virt-resource-monitor", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first check comes one minute after start, then one every minute. The thread
                // pool may be null while the server has none set.
                if (server.getThreadPool() != null && server.getThreadPool().isLowOnThreads()) {
                    log.warn("The virts' server is low on threads; requests may wait. Idle threads: "
                            + server.getThreadPool().getIdleThreads());
                }
            }
        }, PERIOD_MILLIS, PERIOD_MILLIS);
    }

    @Override
    protected void doStop() {
        // Cancels future checks. A check already running is allowed to finish.
        timer.cancel();
    }
}
