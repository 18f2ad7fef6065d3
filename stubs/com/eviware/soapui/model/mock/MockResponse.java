// Stand-in for the engine's HTTP mock response: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

/**
 * A response of an HTTP mock operation.
 */
public interface MockResponse extends GenericMockResponse {
}
