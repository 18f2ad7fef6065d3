// Stand-in for the engine's HTTP message exchange: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.submit;

import com.eviware.soapui.model.iface.MessageExchange;

/**
 * A message exchange over HTTP.
 */
public interface HttpMessageExchange extends MessageExchange {
}
