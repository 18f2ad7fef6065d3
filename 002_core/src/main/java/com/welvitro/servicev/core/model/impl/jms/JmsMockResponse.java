package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.impl.wsdl.submit.transports.jms.JMSEndpoint;
import com.eviware.soapui.model.mock.GenericMockResponse;
import com.eviware.soapui.model.support.AbstractModelItem;

/**
 * A response of a JMS mock operation: the text it sends and the endpoint it is sent to.
 */
public class JmsMockResponse extends AbstractModelItem implements GenericMockResponse {
    /**
     * Endpoint and content are final. Changing either means replacing the response in its
     * operation.
     */
    private final JMSEndpoint endpoint;
    private final String responseContent;
    /**
     * Volatile, so a result stored by the thread that handled a request is seen by later reads on
     * any thread.
     */
    private volatile JmsMockResult latestMockResult;

    public JmsMockResponse(JmsMockOperation mockOperation, String name, JMSEndpoint endpoint, String responseContent) {
        super(mockOperation, name);
        this.endpoint = endpoint;
        this.responseContent = responseContent;
    }

    public JMSEndpoint getEndpoint() {
        return endpoint;
    }

    public String getEndpointAsString() {
        // Throws NullPointerException when the response has a null endpoint.
        return endpoint.toString();
    }

    public String getResponseContent() {
        return responseContent;
    }

    public void setLatestMockResult(JmsMockResult latestMockResult) {
        this.latestMockResult = latestMockResult;
    }
}
