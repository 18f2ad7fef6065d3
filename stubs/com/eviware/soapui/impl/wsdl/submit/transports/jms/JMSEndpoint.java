// Stand-in for the engine's JMS endpoint: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.submit.transports.jms;

/**
 * A JMS endpoint written as "jms://&lt;session&gt;::&lt;destination&gt;", where the destination
 * is "queue_&lt;name&gt;" or "topic_&lt;name&gt;".
 */
public class JMSEndpoint {

    public static final String JMS_SCHEME = "jms://";
    private static final String SEPARATOR = "::";

    private final String endpoint;
    private final String sessionName;
    private final String destination;

    public JMSEndpoint(String endpoint) {
        if (endpoint == null || !endpoint.startsWith(JMS_SCHEME)) {
            throw new IllegalArgumentException("Not a JMS endpoint: " + endpoint);
        }
        this.endpoint = endpoint;
        String rest = endpoint.substring(JMS_SCHEME.length());
        int separator = rest.indexOf(SEPARATOR);
        sessionName = separator < 0 ? rest : rest.substring(0, separator);
        destination = separator < 0 ? null : rest.substring(separator + SEPARATOR.length());
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * "queue_&lt;name&gt;" or "topic_&lt;name&gt;", or null when the endpoint names no destination.
     */
    public String getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        return endpoint;
    }
}
