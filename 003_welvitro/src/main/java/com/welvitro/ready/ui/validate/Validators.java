package com.welvitro.ready.ui.validate;

public class Validators {

    private static final int MAX_PORT = 65535;

    private Validators() {
    }

    /**
     * A port number is valid from 0 to 65535.
     */
    public static boolean validPort(int port) {
        // Both ends are inclusive. 0 passes too, which sockets take as "any free port".
        return port >= 0 && port <= MAX_PORT;
    }
}
