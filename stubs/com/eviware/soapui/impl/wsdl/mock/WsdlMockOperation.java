// Stand-in for the engine's SOAP mock operation: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock;

import com.eviware.soapui.impl.support.BaseMockOperation;
import com.eviware.soapui.impl.wsdl.WsdlOperation;
import com.eviware.soapui.model.iface.Interface;

/**
 * The mock of one SOAP operation. It answers requests whose body element (or SOAPAction) names
 * the operation.
 */
public class WsdlMockOperation extends BaseMockOperation<WsdlMockResponse> {

    private final WsdlOperation operation;

    /**
     * @param operation the interface operation mocked, or null for an operation known by name only
     */
    public WsdlMockOperation(WsdlMockService mockService, WsdlOperation operation, String name) {
        super(mockService, name);
        this.operation = operation;
    }

    @Override
    public WsdlOperation getOperation() {
        return operation;
    }

    @Override
    public Interface getInterface() {
        return operation == null ? null : operation.getInterface();
    }

    @Override
    protected WsdlMockResponse createMockResponse(String name) {
        return new WsdlMockResponse(this, name);
    }

    /**
     * The element name a request body carries for this operation.
     */
    public String getOperationName() {
        return operation == null ? getName() : operation.getName();
    }

    public String getSoapAction() {
        return operation == null ? null : operation.getAction();
    }
}
