// Stand-in for the engine's project of the virt product: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.support.SoapUIException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A project whose mock services run as virts; it also knows where its Hermes (JMS) configuration
 * is.
 */
public class WsdlProjectPro extends WsdlProject {

    private String hermesConfig;

    public WsdlProjectPro() {
    }

    public WsdlProjectPro(String path) throws IOException, SoapUIException {
        super(path);
    }

    /**
     * The directory that holds hermes-config.xml, or null.
     */
    public String getHermesConfig() {
        return hermesConfig;
    }

    public void setHermesConfig(String hermesConfig) {
        this.hermesConfig = hermesConfig;
    }

    /**
     * Every mock service by id, in project order.
     */
    public Map<String, GenericMockService> getAllMockServices() {
        Map<String, GenericMockService> all = new LinkedHashMap<>();
        for (GenericMockService mockService : getMockServiceList()) {
            all.put(mockService.getId(), mockService);
        }
        return all;
    }
}
