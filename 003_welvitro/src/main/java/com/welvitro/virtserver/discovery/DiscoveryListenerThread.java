/*
 * Answers UDP discovery probes. The run loop blocks in receive, and when a datagram's text equals
 * SVP_DISCOVERY it replies to the sender's address and port. The reply is a space-joined line of
 * SERVICEV, a URL built from the first application connector, the local host name and the instance
 * id. The host name is resolved once in the constructor; if it cannot be resolved, the thread logs
 * this and exits without listening. The loop ends once the shared socket is closed.
 */
package com.welvitro.virtserver.discovery;

import com.google.common.base.Joiner;
import com.welvitro.virtserver.VirtServerConfiguration;

import io.dropwizard.jetty.ConnectorFactory;
import io.dropwizard.jetty.HttpConnectorFactory;
import io.dropwizard.jetty.HttpsConnectorFactory;
import io.dropwizard.server.DefaultServerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryListenerThread extends Thread {
    static final Logger log = LoggerFactory.getLogger(DiscoveryListenerThread.class);
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";

    private final String instanceId;
    @Nullable
    private final String label;
    private DatagramSocket socket;
    private final VirtServerConfiguration configuration;

    public DiscoveryListenerThread(String name, String instanceId, DatagramSocket socket, VirtServerConfiguration configuration) {
        super(name);
        this.instanceId = instanceId;
        this.socket = socket;
        this.configuration = configuration;
        // Resolved before the thread starts, so run sees a fixed label; a null label disables the
        // listener.
        this.label = resolveLabel();
        setDaemon(true);
    }

    protected String resolveLabel() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.warn("Unable to get localhost name", e);
            return null;
        }
    }

    @Override
    public void run() {
        if (label != null) {
            while (!this.socket.isClosed()) {
                // A fresh 256-byte buffer is used for each datagram; receive truncates longer
                // datagrams, so they cannot match the probe text.
                byte[] buf = new byte[256];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    handleRequest(label, packet);
                } catch (IOException e) {
                    // Receive errors are logged and the loop re-checks isClosed. This includes the
                    // exception thrown when stop closes the socket during receive.
                    log.warn("DiscoveryListener trouble", e);
                }
            }
        } else {
            log.info("Cannot start DiscoveryListenerThread because label could not be created!");
        }
    }

    private void handleRequest(@Nonnull String label, DatagramPacket packet) throws IOException {
        socket.receive(packet);

        // Only the received length is decoded, using the platform default charset, so stale buffer
        // bytes never take part in the comparison.
        String received = new String(packet.getData(), 0, packet.getLength());
        log.trace("Received data: {}", received);
        if ("SVP_DISCOVERY".equals(received)) {
            byte[] message = createMessage(label);
            DatagramPacket response = new DatagramPacket(message, message.length, packet.getAddress(), packet.getPort());
            log.trace("Sending out packet: {}", response);
            socket.send(response);
        }
    }

    protected byte[] createMessage(@Nonnull String label) {
        ConnectorFactory connectorFactory = getFirstConnectorFactory();
        String url = getScheme(connectorFactory) + LOOPBACK_ADDRESS + ":" + getRunningPort(connectorFactory);

        return Joiner.on(" ").join(Arrays.asList("SERVICEV", url, label, instanceId)).getBytes();
    }

    protected int getRunningPort(ConnectorFactory connectorFactory) {
        if(connectorFactory instanceof HttpsConnectorFactory){
            return ((HttpsConnectorFactory) connectorFactory).getPort();
        }

        return ((HttpConnectorFactory)connectorFactory).getPort();
    }

    protected ConnectorFactory getFirstConnectorFactory() {
        return ((DefaultServerFactory)configuration.getServerFactory()).getApplicationConnectors().get(0);
    }

    protected String getScheme(ConnectorFactory connectorFactory) {
        if (connectorFactory instanceof HttpsConnectorFactory) {
            return "https://";
        }
        return "http://";
    }
}
