/*
 * Runs one started JMS virt. It holds the connection manager for the virt's mock service, sets a
 * message listener on the consumer of each operation's endpoint, opens a connection for each mock
 * response endpoint, and reports every outcome as a JmsEndpointConnectivityMessage posted
 * asynchronously. Once registered, it reacts to bus messages: JMS virt responses go into the
 * transaction log and the assertion summary, newly added operations or responses are wired up
 * while running, a removed operation restarts the whole virt through the engine, and a lost
 * license stops it.
 */
package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.actions.SoapUIPreferencesAction;
import com.eviware.soapui.events.mock.MockOperationAddedMessage;
import com.eviware.soapui.events.mock.MockOperationRemovedMessage;
import com.eviware.soapui.events.mock.MockResponseAddedMessage;
import com.eviware.soapui.impl.wsdl.submit.transports.jms.JMSEndpoint;
import com.eviware.soapui.ready.LicenseCheckUtils;
import com.eviware.soapui.support.UISupport;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.license.events.LicenseLostMessage;
import com.welvitro.servicev.core.engine.impl.AbstractVirtRunner;
import com.welvitro.servicev.core.engine.impl.VirtTransactionLog;
import com.welvitro.servicev.core.engine.impl.jms.JmsVirt;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.impl.JmsMockService;
import com.welvitro.servicev.event.jms.JmsEndpointConnectivityMessage;
import com.welvitro.servicev.event.jms.SvpOnJmsVirtResponseMessage;

import java.util.Collections;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsVirtRunner extends AbstractVirtRunner<JmsVirt, MessageRoute> {
    private static final Logger log = LoggerFactory.getLogger(JmsVirtRunner.class);
    private JmsConnectionManager connections;
    private final ReadyApiEventBus eventBus;
    private final JmsVirtEngine virtEngine;

    public JmsVirtRunner(JmsVirt virt, ReadyApiEventBus eventBus, JmsVirtEngine jmsVirtEngine) {
        super(virt, eventBus);
        // The transaction log is created per runner and posts through the bus given to the
        // constructor.
        this.transactionLog = new VirtTransactionLog<>(this, eventBus);
        virtEngine = jmsVirtEngine;
        // The connection manager is looked up per mock service from the shared factory; doStop in
        // the engine releases it.
        connections = JmsConnectionManager.Factory.getInstance().getJmsConnectionManager(virt.getGenericMockService());
        // This field holds the core module bus, not the bus given to the constructor; connectivity
        // messages are posted to it. It is set before registering, as handlers post to it.
        this.eventBus = ReadyApiCoreModule.getEventBus();
        getEventBus().register(this);
    }

    @Handler
    public void handleJmsVirtResponse(SvpOnJmsVirtResponseMessage message) {
        // Every registered runner sees each response message, so this check drops those raised by
        // another runner.
        if (!isMessageForMe(message.getVirtRunner())) return;
        transactionLog.addTransaction(Collections.singletonList(message.getMessageRoute()));
        virtAssertionsSummary.addAssertionResults(virt.getName(), message.getVirtAssertionResults());
    }

    public JmsConnectionManager getConnections() {
        return connections;
    }

    @Handler
    public void handleMockOperationAdded(MockOperationAddedMessage message) {
        if (message.isForMe(getMockService())) {
            // Only the consumer for the new operation is set up here; producers follow when
            // response-added messages arrive.
            initializeConsumer((JmsMockOperation) message.getOperation(), getVirt(), connections);
        }
    }

    @Handler
    public void handleMockResponseAdded(MockResponseAddedMessage message) {
        if (message.isForMe(getMockService())) {
            startMessageProducer((JmsMockResponse) message.getResponse(), connections);
        }
    }

    @Handler
    public void handleMockOperationRemoved(MockOperationRemovedMessage message) {
        if (message.isForMe(getMockService())) {
            // Instead of detaching one consumer, the whole virt is stopped and started again so
            // the remaining operations are rewired.
            restartVirt();
        }
    }

    @Handler
    public void handleLicenseLostMessage(LicenseLostMessage licenseLostMessage){
        // The virt is stopped only when access to the service is actually gone and it is still
        // running; a failure to stop is logged, not rethrown.
        if(!LicenseCheckUtils.userHasAccessToServiceV() && isRunning()){
            try {
                virtEngine.stop(this);
            } catch (SvpException e) {
                log.error("Error stopping Virt", e);
            }
        }
    }

    public void initializeConsumer(JmsMockOperation mockOperation, JmsVirt virt, JmsConnectionManager connections) {
        startMessageConsumer(virt, mockOperation, connections);
    }

    public void initializeProducers(JmsMockOperation mockOperation, JmsConnectionManager connections) {
        for (JmsMockResponse mockResponse : mockOperation.getMockResponses()) {
            startMessageProducer(mockResponse, connections);
        }
    }

    private void startMessageProducer(JmsMockResponse mockResponse, JmsConnectionManager connectionManager) {
        // A producer only needs an open connection; a null from createConnection marks the
        // endpoint as unreachable.
        if (connectionManager.createConnection(mockResponse.getEndpoint()) != null) {
            eventBus.postAsync(new JmsEndpointConnectivityMessage(mockResponse.getEndpointAsString(), getMockService(), true));
        } else {
            eventBus.postAsync(new JmsEndpointConnectivityMessage(mockResponse.getEndpointAsString(), getMockService(),
                    "Unable to connect to JMS endpoint: " + mockResponse.getEndpointAsString() + ". Please verify that broker is available and accessible.", false));
        }
    }

    private void startMessageConsumer(JmsVirt virt, JmsMockOperation mockOperation, JmsConnectionManager connectionManager) {
        JMSEndpoint endpoint = mockOperation.getEndpoint();

        JmsLiveConnection connection = connectionManager.createConnection(endpoint);
        // The virt's live connection is set even when it is null, and each operation replaces the
        // previous one, so after doStart it holds the last operation's connection.
        virt.setLiveConnection(connection);

        if (connection != null) {
            try {
                MessageListener listener = virt.createMessageListener(mockOperation, connection);
                // On success the method returns here, so the failure message below is posted only
                // when no listener was attached.
                connection.getConsumer().setMessageListener(listener);
                eventBus.postAsync(new JmsEndpointConnectivityMessage(mockOperation.getEndpointAsString(), getMockService(), true));
                return;
            } catch (JMSException e) {
                log.error("Unable to connect to JMS Session", e);
            }
        }
        // Reached both when no connection could be created and when attaching the listener threw a
        // JMSException.
        eventBus.postAsync(new JmsEndpointConnectivityMessage(mockOperation.getEndpointAsString(), getMockService(),
                "Unable to connect to JMS Session: " + endpoint.getSessionName() + ". Please verify that broker is available and accessible.", false));
    }

    private JmsMockService getMockService() {
        return getVirt().getGenericMockService();
    }

    private void restartVirt() {
        if(isRunning()) {
            try {
                // Stop runs before start so the old connections are released before new ones are
                // opened for the same endpoints.
                virtEngine.stop(this);
                virtEngine.start(getVirt());
            } catch (NoClassDefFoundError error) {
                showSetCorrectHermesPath(error);
            } catch (SvpException e) {
                log.error("Error restarting Virt", e);
            } finally {
                // The cursor is reset on every path, including the error cases handled above.
                UISupport.resetCursor();
            }
        }
    }

    public static void showSetCorrectHermesPath(NoClassDefFoundError error) {
        log.error("Hermes installation seems corrupted or incorrect", error);
        UISupport.showErrorMessage("Hermes JMS path is not a valid JMS installation.\nPlease set the correct path in Projects->Tools! ");
        // The preferences dialog is opened on the Tools page only when a main window exists, so
        // runs without a UI just log and show the message.
        if (UISupport.getMainFrame() != null) {
            SoapUIPreferencesAction.getInstance().show("Tools");
        }
    }
}
