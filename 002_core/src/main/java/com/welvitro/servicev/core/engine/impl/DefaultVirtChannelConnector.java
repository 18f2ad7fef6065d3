package com.welvitro.servicev.core.engine.impl;

import com.eviware.soapui.ready.virt.constraints.VirtConstraints;

import org.mortbay.jetty.nio.SelectChannelConnector;

/**
 * The plain HTTP connector of one Virt, named after it. The Virt's delays are applied when it
 * dispatches, so the constraints don't change how the connector accepts connections.
 */
public class DefaultVirtChannelConnector extends SelectChannelConnector {

    public DefaultVirtChannelConnector(String virtName, int port, VirtConstraints constraints) {
        // The connector carries the Virt's name. Its port is where that Virt's plain HTTP requests
        // arrive.
        setName(virtName);
        setPort(port);
    }
}
