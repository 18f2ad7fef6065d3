// Stand-in for the engine's project: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.project;

import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockService;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.Releasable;

/**
 * A project: interfaces and the mock services made from them.
 */
public interface Project extends ModelItem, Releasable {

    void setName(String name);

    WsdlMockService getMockServiceByName(String name);

    RestMockService getRestMockServiceByName(String name);

    RestMockService addNewRestMockService(String name);
}
