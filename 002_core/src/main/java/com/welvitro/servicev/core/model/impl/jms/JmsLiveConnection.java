package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.model.Releasable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An open JMS connection to one endpoint's destination; it consumes from it or sends to it.
 * Releasing it closes the connection, and with it the session, consumer and producer.
 */
public class JmsLiveConnection implements Releasable {
    private static final Logger log = LoggerFactory.getLogger(JmsLiveConnection.class);
    private final Connection connection;
    private final Session session;
    private final Destination destination;
    private MessageConsumer consumer;
    private MessageProducer producer;

    /**
     * Package-private; JmsConnectionManager builds it once the session and destination exist.
     */
    JmsLiveConnection(Connection connection, Session session, Destination destination) {
        this.connection = connection;
        this.session = session;
        this.destination = destination;
    }

    /**
     * The consumer of the destination, made on first use, so a connection used only for sending
     * takes no messages.
     */
    public synchronized MessageConsumer getConsumer() throws JMSException {
        if (consumer == null) {
            consumer = session.createConsumer(destination);
        }
        return consumer;
    }

    /**
     * Sends a text message to the destination and returns the message sent.
     */
    synchronized Message send(String content, String correlationId) throws JMSException {
        // Made on the first send and reused for later ones.
        if (producer == null) {
            producer = session.createProducer(destination);
        }
        Message message = session.createTextMessage(content);
        // JmsMockDispatcher passes the request's message ID here, so the response can be matched
        // to its request.
        message.setJMSCorrelationID(correlationId);
        producer.send(message);
        // After send the message carries the ID the provider assigned it.
        return message;
    }

    @Override
    public void release() {
        try {
            connection.close();
        } catch (JMSException e) {
            // Logged, not thrown, so a caller releasing several connections goes on to the next.
            log.warn("Error closing JMS connection", e);
        }
    }
}
