// Stand-in for the engine's response: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.iface;

/**
 * The response side of a message exchange.
 */
public interface Response {
}
