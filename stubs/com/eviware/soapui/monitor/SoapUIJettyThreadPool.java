// Stand-in for the engine's Jetty 6 thread pool: written from this project's callers; not the engine itself.
package com.eviware.soapui.monitor;

import org.mortbay.thread.QueuedThreadPool;

/**
 * The thread pool of the virts' Jetty 6 server: Jetty's queued pool with named daemon threads, so
 * it never keeps the JVM alive by itself.
 */
public class SoapUIJettyThreadPool extends QueuedThreadPool {

    public SoapUIJettyThreadPool() {
        setName("virt-jetty");
        setDaemon(true);
    }
}
