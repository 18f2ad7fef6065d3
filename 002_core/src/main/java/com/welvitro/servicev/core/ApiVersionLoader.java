package com.welvitro.servicev.core;

/**
 * The version of the virt server REST API that clients address: /api/&lt;VERSION&gt;/...
 */
public class ApiVersionLoader {
    public static final String VERSION = "v1.1";

    /**
     * Private constructor. The class only holds the constant.
     */
    private ApiVersionLoader() {
    }
}
