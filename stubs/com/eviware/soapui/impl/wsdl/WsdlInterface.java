// Stand-in for the engine's SOAP interface: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.support.AbstractModelItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SOAP interface of a project, holding its operations.
 */
public class WsdlInterface extends AbstractModelItem implements Interface {

    private final WsdlProject project;
    private final List<WsdlOperation> operations = new CopyOnWriteArrayList<>();

    public WsdlInterface(WsdlProject project, String name) {
        super(project, name);
        this.project = project;
    }

    public WsdlProject getProject() {
        return project;
    }

    public List<WsdlOperation> getOperationList() {
        return new ArrayList<>(operations);
    }

    public WsdlOperation addNewOperation(String name) {
        WsdlOperation operation = new WsdlOperation(this, name);
        operations.add(operation);
        return operation;
    }

    public WsdlOperation getOperationByName(String name) {
        for (WsdlOperation operation : operations) {
            if (operation.getName().equals(name)) {
                return operation;
            }
        }
        return null;
    }

    /**
     * Removes the operation with the given binding name; nothing happens when there is none.
     */
    public void deleteOperation(String bindingOperationName) {
        for (WsdlOperation operation : operations) {
            if (operation.getBindingOperationName().equals(bindingOperationName)) {
                operations.remove(operation);
            }
        }
    }

    @Override
    public List<? extends ModelItem> getChildren() {
        return getOperationList();
    }
}
