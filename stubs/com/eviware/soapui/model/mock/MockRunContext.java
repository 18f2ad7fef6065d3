// Stand-in for the engine's mock run context: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

/**
 * The context a mock service runs in while it is dispatching.
 */
public interface MockRunContext {
}
