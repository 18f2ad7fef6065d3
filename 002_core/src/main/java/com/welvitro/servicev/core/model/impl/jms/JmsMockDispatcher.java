package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.impl.wsdl.mock.DispatchException;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockRunContext;
import com.welvitro.servicev.core.engine.VirtContext;
import com.welvitro.servicev.core.engine.impl.jms.JmsVirt;
import com.welvitro.servicev.core.model.impl.JmsMockService;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the request messages of a JMS mock service: each is answered by its operation's response,
 * sent as a text message to the response's endpoint with the request's message ID as correlation
 * ID. Keeps the results, at most maxResults of them, newest last.
 */
public class JmsMockDispatcher {
    private static final Logger log = LoggerFactory.getLogger(JmsMockDispatcher.class);
    private final JmsConnectionManager responseConnections;
    private final List<JmsMockResult> results = new ArrayList<>();
    /**
     * No limit until setMaxResults is called.
     */
    private long maxResults = Long.MAX_VALUE;

    public JmsMockDispatcher(JmsMockService mockService, WsdlMockRunContext mockRunContext) {
        // Each dispatcher has its own connection manager, so stopping one closes only its own
        // connections.
        responseConnections = JmsConnectionManager.Factory.getInstance().getJmsConnectionManager(mockService);
    }

    /**
     * A listener that hands each message received for the operation to the virt.
     */
    public MessageListener listenOn(JmsMockOperation mockOperation, JmsLiveConnection liveConnection, JmsVirt virt) {
        // Each message is wrapped with its operation before the virt sees it.
        return message -> virt.dispatch(new JmsVirtRequest(mockOperation, message));
    }

    /**
     * A request that could not be answered (no response, or sending failed) gives a result
     * without response.
     */
    public JmsVirtResponse dispatchRequest(JmsVirtRequest virtRequest) {
        JmsMockRequest request = new JmsMockRequest(virtRequest);
        JmsMockResponse response = virtRequest.getMockOperation().selectMockResponse();
        if (response != null) {
            try {
                // On success the inner dispatch has already stored the result, so it is not added
                // again.
                return dispatchRequest(request, response).getJmsVirtResponse();
            } catch (DispatchException e) {
                log.warn("Failed to send the response of " + virtRequest.getMockOperation().getName(), e);
            }
        }
        // Reached with no response selected or after a failed send; either way a result is stored,
        // so every request shows up in the results.
        return addResult(JmsMockResult.failedResponseFor(request)).getJmsVirtResponse();
    }

    public JmsMockResult dispatchRequest(JmsMockRequest request, JmsMockResponse response) throws DispatchException {
        long start = System.currentTimeMillis();
        // Connections are per response endpoint and reused across requests.
        JmsLiveConnection connection = responseConnections.createConnection(response.getEndpoint());
        if (connection == null) {
            throw new DispatchException("Unable to connect to JMS endpoint: " + response.getEndpointAsString());
        }
        try {
            Message sent = connection.send(response.getResponseContent(), request.getMessage().getJMSMessageID());
            // Time taken spans connecting and sending: start 1000 and end 1012 give 12 ms.
            return addResult(new JmsMockResult(request, response, sent, start, System.currentTimeMillis() - start));
        } catch (JMSException e) {
            // JMS errors become DispatchException; nothing is stored on this path.
            throw new DispatchException(e);
        }
    }

    /**
     * The simulated error of a JMS virt sends nothing.
     */
    public JmsVirtResponse errorDispatch(VirtContext context, JmsVirtRequest virtRequest) throws Exception {
        return addResult(JmsMockResult.failedResponseFor(new JmsMockRequest(virtRequest))).getJmsVirtResponse();
    }

    /**
     * Guarded by this dispatcher's lock, like every reader of results.
     */
    private synchronized JmsMockResult addResult(JmsMockResult result) {
        results.add(result);
        // Drops the oldest until the limit holds: limit 3 with 3 held, adding one removes the
        // first. A lowered limit applies at the next add, and a limit of 0 or less keeps nothing,
        // not even the new result.
        while (results.size() > maxResults) {
            results.remove(0);
        }
        return result;
    }

    public synchronized int getMockResultCount() {
        return results.size();
    }

    public synchronized JmsMockResult getMockResultAt(int index) {
        // Indexes oldest first; an index outside 0 to count-1 throws.
        return results.get(index);
    }

    public synchronized void clearResults() {
        results.clear();
    }

    public synchronized void setMaxResults(long maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * Closes the connections the responses were sent on.
     */
    public void onVirtStop() {
        // Release empties the cache, so a later dispatch opens new connections.
        responseConnections.release();
    }
}
