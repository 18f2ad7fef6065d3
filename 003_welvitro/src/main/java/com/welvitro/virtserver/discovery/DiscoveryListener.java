/*
 * Opens a UDP socket on port 13572 and hands it to a daemon DiscoveryListenerThread that answers
 * discovery probes. stop closes the same socket, which ends that thread's receive loop. A failure
 * to bind is logged at debug level only and leaves discovery off.
 */
package com.welvitro.virtserver.discovery;

import com.welvitro.virtserver.VirtServerConfiguration;

import java.net.DatagramSocket;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listening on UDP port to reply for SVP discovery protocol
 */

public final class DiscoveryListener {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryListener.class);
    @Nullable
    private DatagramSocket socket;
    VirtServerConfiguration configuration;

    public DiscoveryListener(VirtServerConfiguration configuration) {
        this.configuration = configuration;
    }

    public void start() {
        try {
            socket = new DatagramSocket(13572);
            // A new random UUID on each start identifies this server instance in its replies.
            new DiscoveryListenerThread("DiscoveryListener", UUID.randomUUID().toString(), socket, configuration).start();
        } catch (Exception e) {
            log.debug("Failed starting AutoDiscovery, AutoDiscovery of this server will not work!", e);
        }
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
    }
}
