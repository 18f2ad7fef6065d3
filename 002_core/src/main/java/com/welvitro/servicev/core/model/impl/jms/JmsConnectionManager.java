package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.submit.transports.jms.JMSEndpoint;
import com.eviware.soapui.tools.HermesConfigurationFileUtils;
import com.welvitro.servicev.core.model.impl.JmsMockService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JMS connections of one mock service, one per endpoint, open until released. An endpoint's
 * session names a broker in the project's Hermes configuration; a destination {@code topic_NAME} is a
 * topic, any other ({@code queue_NAME}) a queue.
 */
public class JmsConnectionManager {
    private static final Logger log = LoggerFactory.getLogger(JmsConnectionManager.class);
    private final JmsMockService mockService;
    /**
     * Keyed by the endpoint's string form and guarded by this manager's lock.
     */
    private final Map<String, JmsLiveConnection> connections = new HashMap<>();

    /**
     * Private; Factory makes a new manager on every call.
     */
    private JmsConnectionManager(JmsMockService mockService) {
        this.mockService = mockService;
    }

    /**
     * The connection to the endpoint's broker and destination, opened on first use.
     *
     * @return null when the session names no broker, or the broker cannot be reached.
     */
    public synchronized JmsLiveConnection createConnection(JMSEndpoint endpoint) {
        // Endpoints with the same string form share one connection.
        String key = endpoint.toString();
        JmsLiveConnection liveConnection = connections.get(key);
        if (liveConnection == null) {
            try {
                String brokerUrl = HermesConfigurationFileUtils.getBrokerUrl(hermesConfigOf(mockService), endpoint.getSessionName());
                if (brokerUrl == null) {
                    log.warn("Mock service " + mockService.getName() + ": no broker configured for JMS session " + endpoint.getSessionName());
                    return null;
                }
                Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
                try {
                    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    String destination = endpoint.getDestination();
                    // Everything up to the first '_' is dropped: "topic_orders" gives topic
                    // "orders", "queue_a_b" gives queue "a_b"; with no '_', indexOf is -1 and the
                    // whole string is the name.
                    String name = destination.substring(destination.indexOf('_') + 1);
                    liveConnection = new JmsLiveConnection(connection, session,
                            destination.startsWith("topic_") ? session.createTopic(name) : session.createQueue(name));
                    // Started last, after session and destination exist; consumers get messages
                    // only once it is started.
                    connection.start();
                } catch (JMSException e) {
                    // A connection that failed partway is closed before the error is passed on, so
                    // it is not left open.
                    connection.close();
                    throw e;
                }
                // Cached only once fully set up.
                connections.put(key, liveConnection);
            } catch (JMSException | IOException e) {
                log.warn("Mock service " + mockService.getName() + " cannot connect to JMS endpoint " + key, e);
                // Failures cache nothing, so the next call for this endpoint tries again.
                return null;
            }
        }
        return liveConnection;
    }

    private static String hermesConfigOf(JmsMockService mockService) {
        return mockService.getProject() instanceof WsdlProjectPro ? ((WsdlProjectPro) mockService.getProject()).getHermesConfig() : null;
    }

    /**
     * Closes every connection; later calls to createConnection open new ones.
     */
    public synchronized void release() {
        // Each release logs its own close failure, so one failing connection does not stop the
        // rest.
        for (JmsLiveConnection liveConnection : connections.values()) {
            liveConnection.release();
        }
        connections.clear();
    }

    public static class Factory {
        /**
         * Holds no state; every manager it makes has its own connections.
         */
        private static final Factory instance = new Factory();

        public static Factory getInstance() {
            return instance;
        }

        public JmsConnectionManager getJmsConnectionManager(JmsMockService mockService) {
            return new JmsConnectionManager(mockService);
        }
    }
}
