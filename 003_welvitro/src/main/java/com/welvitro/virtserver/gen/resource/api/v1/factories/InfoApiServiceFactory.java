/*
 * Creates one InfoApiServiceImpl when the class loads and returns that same instance from every
 * getInfoApi call.
 */
package com.welvitro.virtserver.gen.resource.api.v1.factories;

import com.welvitro.virtserver.gen.resource.api.v1.InfoApiService;
import com.welvitro.virtserver.gen.resource.api.v1.impl.InfoApiServiceImpl;

public class InfoApiServiceFactory {
    private final static InfoApiService service = new InfoApiServiceImpl();

    public static InfoApiService getInfoApi() {
        return service;
    }
}
