package com.welvitro.ready.messages;

/**
 * Asks for Virt information, answered with a VirtInfoMessageResponse on the event bus: info type 0
 * the URLs of the discovered Virt servers, 1 the titles of the Virts deployed on the server at the
 * URL.
 */
public class VirtInfoMessageRequest {
    private final int infoType;
    /**
     * For info type 1, the Virt server whose deployed Virt titles are asked for.
     */
    private final String url;

    public VirtInfoMessageRequest(int infoType, String url) {
        this.infoType = infoType;
        this.url = url;
    }

    public int getInfoType() {
        return infoType;
    }

    public String getURL() {
        return url;
    }
}
