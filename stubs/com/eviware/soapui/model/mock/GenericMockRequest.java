// Stand-in for the engine's generic mock request: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

/**
 * A request received by a mock service of any protocol.
 */
public interface GenericMockRequest {
}
