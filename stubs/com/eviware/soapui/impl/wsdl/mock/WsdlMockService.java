// Stand-in for the engine's SOAP mock service: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock;

import com.eviware.soapui.impl.support.AbstractHttpMockService;
import com.eviware.soapui.impl.support.BaseMockOperation;
import com.eviware.soapui.impl.support.BaseMockRequest;
import com.eviware.soapui.impl.support.BaseMockResult;
import com.eviware.soapui.impl.wsdl.WsdlInterface;
import com.eviware.soapui.impl.wsdl.WsdlOperation;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockRequest;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.support.XmlConfig;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SOAP mock service. A request is answered by the mock operation named by the first element
 * inside the SOAP Body; when none is named so, by the one whose SOAPAction the request carries
 * (SOAPAction header, or the action parameter of a SOAP 1.2 content type).
 */
public class WsdlMockService extends AbstractHttpMockService {

    public WsdlMockService(WsdlProject project, String name) {
        super(project, name);
    }

    public WsdlMockOperation addNewMockOperation(WsdlOperation operation) {
        WsdlMockOperation mockOperation = new WsdlMockOperation(this, operation, operation.getName());
        addMockOperation(mockOperation);
        return mockOperation;
    }

    @SuppressWarnings("unchecked")
    public List<WsdlMockOperation> getWsdlMockOperations() {
        return (List<WsdlMockOperation>) getMockOperationList();
    }

    @Override
    public BaseMockResult createMockResult(MockRequest request) {
        return new WsdlMockResult(request);
    }

    @Override
    public BaseMockOperation<?> findMockOperation(BaseMockRequest request) {
        String elementName = getBodyElementName(request);
        if (elementName != null) {
            for (WsdlMockOperation mockOperation : getWsdlMockOperations()) {
                if (elementName.equals(mockOperation.getOperationName())
                        || (mockOperation.getOperation() != null && elementName.equals(mockOperation.getOperation().getBindingOperationName()))) {
                    return mockOperation;
                }
            }
        }
        String soapAction = getSoapAction(request);
        if (soapAction != null && !soapAction.isEmpty()) {
            for (WsdlMockOperation mockOperation : getWsdlMockOperations()) {
                if (soapAction.equals(mockOperation.getSoapAction())) {
                    return mockOperation;
                }
            }
        }
        return null;
    }

    /**
     * Adds a mock operation named by the routed request's body element.
     */
    @Override
    public MockOperation addMockOperationFromResult(MockResult result) {
        String name = null;
        if (result.getMockRequest() instanceof BaseMockRequest) {
            name = getBodyElementName((BaseMockRequest) result.getMockRequest());
        }
        if (name == null) {
            name = "Routed Operation " + (getMockOperationList().size() + 1);
        }
        WsdlOperation operation = null;
        for (WsdlInterface wsdlInterface : getProject().getInterfaceList()) {
            if (operation == null) {
                operation = wsdlInterface.getOperationByName(name);
            }
        }
        WsdlMockOperation mockOperation = new WsdlMockOperation(this, operation, name);
        addMockOperation(mockOperation);
        return mockOperation;
    }

    /**
     * Local name of the first element inside the SOAP Body, or null when the body is no SOAP
     * envelope.
     */
    private static String getBodyElementName(BaseMockRequest request) {
        try {
            byte[] data = request.getRawRequestData();
            if (data.length == 0) {
                return null;
            }
            Document document = XmlConfig.newBuilder().parse(new ByteArrayInputStream(data));
            Element envelope = document.getDocumentElement();
            if (!"Envelope".equals(XmlConfig.localName(envelope))) {
                return null;
            }
            Element body = XmlConfig.child(envelope, "Body");
            Element first = body == null ? null : XmlConfig.child(body, null);
            return first == null ? null : XmlConfig.localName(first);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getSoapAction(BaseMockRequest request) {
        String action = request.getHttpRequest().getHeader("SOAPAction");
        if (action == null) {
            String contentType = request.getHttpRequest().getContentType();
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    String trimmed = part.trim();
                    if (trimmed.startsWith("action=")) {
                        action = trimmed.substring("action=".length());
                    }
                }
            }
        }
        if (action != null) {
            action = action.trim();
            if (action.length() >= 2 && action.startsWith("\"") && action.endsWith("\"")) {
                action = action.substring(1, action.length() - 1);
            }
        }
        return action;
    }

    @Override
    public void writeConfig(Element element) {
        super.writeConfig(element);
        for (WsdlMockOperation mockOperation : getWsdlMockOperations()) {
            Element operationElement = XmlConfig.add(element, "mockOperation");
            if (mockOperation.getOperation() != null) {
                XmlConfig.setAttr(operationElement, "interface", mockOperation.getOperation().getInterface().getName());
                XmlConfig.setAttr(operationElement, "operation", mockOperation.getOperation().getName());
            }
            mockOperation.writeConfig(operationElement);
        }
    }

    /**
     * Operations are bound to the project's interface operations by interface and operation name.
     */
    @Override
    public void readConfig(Element element) {
        super.readConfig(element);
        for (Element operationElement : XmlConfig.children(element, "mockOperation")) {
            WsdlOperation operation = null;
            String interfaceName = XmlConfig.attr(operationElement, "interface", null);
            String operationName = XmlConfig.attr(operationElement, "operation", null);
            for (WsdlInterface wsdlInterface : getProject().getInterfaceList()) {
                if (wsdlInterface.getName().equals(interfaceName)) {
                    operation = wsdlInterface.getOperationByName(operationName);
                }
            }
            WsdlMockOperation mockOperation = new WsdlMockOperation(this, operation, operationElement.getAttribute("name"));
            mockOperation.readConfig(operationElement);
            addMockOperation(mockOperation);
        }
    }

    /**
     * The interface operations this service mocks.
     */
    public List<WsdlOperation> getMockedOperations() {
        List<WsdlOperation> operations = new ArrayList<>();
        for (WsdlMockOperation mockOperation : getWsdlMockOperations()) {
            if (mockOperation.getOperation() != null) {
                operations.add(mockOperation.getOperation());
            }
        }
        return operations;
    }
}
