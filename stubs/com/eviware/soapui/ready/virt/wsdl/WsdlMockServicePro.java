// Stand-in for the engine's SOAP virt mock service: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt.wsdl;

import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockService;
import com.eviware.soapui.ready.virt.SvpMockService;

/**
 * A SOAP mock service that runs as a virt.
 */
public class WsdlMockServicePro extends WsdlMockService implements SvpMockService {

    public WsdlMockServicePro(WsdlProject project, String name) {
        super(project, name);
    }
}
