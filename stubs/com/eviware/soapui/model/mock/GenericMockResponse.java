// Stand-in for the engine's generic mock response: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

/**
 * A response that a mock operation of any protocol can send.
 */
public interface GenericMockResponse {
}
