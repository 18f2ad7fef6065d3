package com.welvitro.ready.messages;

import java.util.List;

/**
 * The answer to a VirtInfoMessageRequest.
 */
public class VirtInfoMessageResponse {
    /**
     * URLs or Virt titles, by the request's info type; the passed list is kept, not copied.
     */
    private final List<String> infoList;

    public VirtInfoMessageResponse(List<String> infoList) {
        this.infoList = infoList;
    }

    public List<String> getInfoList() {
        return infoList;
    }
}
