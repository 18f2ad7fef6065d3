package com.welvitro.ready.messages;

/**
 * The Virt servers discovered on the network.
 */
public class AvailableVirtServersMessage {

    /**
     * One discovered Virt server.
     */
    public static class VirtServerInfo {
        /**
         * The server's address as discovered, kept as given and never checked here.
         */
        private final String url;

        public VirtServerInfo(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
