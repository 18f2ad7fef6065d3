// Stand-in for the engine's SOAP operation: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.support.AbstractModelItem;

/**
 * An operation of a SOAP interface: its name (the request body's element), its binding name and
 * its SOAPAction.
 */
public class WsdlOperation extends AbstractModelItem implements Operation {

    private final WsdlInterface wsdlInterface;
    private String bindingOperationName;
    private String action;

    public WsdlOperation(WsdlInterface wsdlInterface, String name) {
        super(wsdlInterface, name);
        this.wsdlInterface = wsdlInterface;
        this.bindingOperationName = name;
    }

    public WsdlInterface getInterface() {
        return wsdlInterface;
    }

    public String getBindingOperationName() {
        return bindingOperationName;
    }

    public void setBindingOperationName(String bindingOperationName) {
        this.bindingOperationName = bindingOperationName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
