// Stand-in for the engine's proxied monitor exchange: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.monitor;

import com.eviware.soapui.model.iface.MessageExchange;

/**
 * An exchange that was passed through to a real endpoint (tunneled) rather than answered by a mock.
 */
public abstract class JProxyServletWsdlMonitorMessageExchange implements MessageExchange {
}
