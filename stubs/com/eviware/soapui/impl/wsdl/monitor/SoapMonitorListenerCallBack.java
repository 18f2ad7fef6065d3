// Stand-in for the engine's monitor callback: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.monitor;

import com.eviware.soapui.model.iface.MessageExchange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Told of each exchange a request router passed to the real endpoint; it logs them.
 */
public class SoapMonitorListenerCallBack {

    private static final Logger log = LoggerFactory.getLogger(SoapMonitorListenerCallBack.class);

    public void onMessageExchange(MessageExchange messageExchange) {
        log.debug("Routed request to [" + messageExchange.getEndpoint() + "] in " + messageExchange.getTimeTaken() + " ms");
    }
}
