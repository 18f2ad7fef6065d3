package com.welvitro.servicev.core.virt;

/**
 * A Virt server known by its URL and shown under a name.
 */
public class VirtServerItem {
    private final String url;
    /**
     * The name it is shown under; the class offers no getter for it.
     */
    private final String name;

    public VirtServerItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }
}
