package com.welvitro.servicev.core.model;

/**
 * A Virt that listens on a TCP port.
 */
public interface TcpVirt {
    /**
     * The port the Virt listens on, as last set by setPort.
     */
    int getPort();

    void setPort(int port);

    /**
     * @return the port a search for a free port starts from when this Virt's own port is taken.
     */
    int getDefaultStartingPort();
}
