package com.welvitro.servicev.core.model.impl;

import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockRunContext;
import com.eviware.soapui.impl.wsdl.submit.transports.jms.JMSEndpoint;
import com.eviware.soapui.model.Licensed;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.support.XmlConfig;
import com.eviware.soapui.ready.LicenseCheckUtils;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.welvitro.servicev.core.model.impl.jms.JmsMockDispatcher;
import com.welvitro.servicev.core.model.impl.jms.JmsMockOperation;

import org.w3c.dom.Element;

/**
 * A mock service that answers JMS messages: each operation listens on an endpoint and sends its
 * response to the response's endpoint. Running it needs a ServiceV licence.
 */
public class JmsMockService extends GenericMockService implements SvpMockService, Licensed {

    public JmsMockService(WsdlProject project, String name) {
        super(project, name);
    }

    /**
     * Each call makes a new dispatcher with its own response connections.
     */
    public JmsMockDispatcher createDispatcher(WsdlMockRunContext mockRunContext) {
        return new JmsMockDispatcher(this, mockRunContext);
    }

    @Override
    public boolean isLicenseOk() {
        // Checked on every call, not stored.
        return LicenseCheckUtils.userHasAccessToServiceV();
    }

    @Override
    public void writeConfig(Element element) {
        // Base config first, then one "operation" child per operation, the layout readConfig reads
        // back.
        super.writeConfig(element);
        // Every operation must be a JmsMockOperation, or the cast throws.
        for (MockOperation mockOperation : getMockOperationList()) {
            ((JmsMockOperation) mockOperation).writeConfig(XmlConfig.add(element, "operation"));
        }
    }

    @Override
    public void readConfig(Element element) {
        super.readConfig(element);
        for (Element operationElement : XmlConfig.children(element, "operation")) {
            // Name and endpoint come from the element's attributes and must exist before the
            // operation reads the rest.
            JmsMockOperation mockOperation = new JmsMockOperation(this, operationElement.getAttribute("name"),
                    new JMSEndpoint(operationElement.getAttribute("endpoint")));
            // The operation reads the rest of its own element, the mirror of its writeConfig.
            mockOperation.readConfig(operationElement);
            addMockOperation(mockOperation);
        }
    }
}
