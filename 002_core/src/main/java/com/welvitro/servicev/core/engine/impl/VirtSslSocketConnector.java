package com.welvitro.servicev.core.engine.impl;

import com.eviware.soapui.ready.virt.constraints.VirtConstraints;

import org.mortbay.jetty.security.SslSocketConnector;

/**
 * The HTTPS connector of one Virt, named after it; the engine sets its key and trust stores. The
 * Virt's delays are applied when it dispatches.
 */
public class VirtSslSocketConnector extends SslSocketConnector {

    public VirtSslSocketConnector(String virtName, int port, VirtConstraints constraints) {
        // The connector carries the Virt's name and takes HTTPS requests on the Virt's port.
        setName(virtName);
        setPort(port);
    }
}
