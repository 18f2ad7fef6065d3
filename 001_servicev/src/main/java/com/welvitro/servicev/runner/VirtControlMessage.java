package com.welvitro.servicev.runner;

import com.eviware.soapui.impl.wsdl.WsdlProject;

/**
 * Asks to start or stop a Virt by name: one of the project's own (empty URL) or one deployed on
 * the Virt server at the URL. The handler sets the exit code: 0 done, 1 Virt not found, 2 server
 * not reachable, 3 the start or stop failed.
 */
public class VirtControlMessage {
    private final String url;
    private final WsdlProject project;
    private final String name;
    /**
     * The direction of the request, not the Virt's current state.
     */
    private final boolean started;
    /**
     * Volatile so a value the handler sets on a bus thread is seen by the poster; it reads 0, the
     * "done" code, until set.
     */
    private volatile int exitCode;

    /**
     * @param started true to start the Virt, false to stop it
     */
    public VirtControlMessage(String url, WsdlProject project, String name, boolean started) {
        this.url = url;
        this.project = project;
        this.name = name;
        this.started = started;
    }

    public String getURL() {
        return url;
    }

    public WsdlProject getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    public boolean isStarted() {
        return started;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
}
