// Stand-in for the engine's message exchange over a mock result: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.rest.panels.mock;

import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.MockResult;

/**
 * A message exchange made from the result of one mock request.
 */
public interface MockResultMessageExchange extends MessageExchange {

    MockResult getMockResult();

    boolean isTunneledResponse();
}
