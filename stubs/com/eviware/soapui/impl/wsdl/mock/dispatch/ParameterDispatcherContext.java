// Stand-in for the engine's parameter dispatch context: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock.dispatch;

/**
 * What a parameter rule engine is asked for.
 */
public interface ParameterDispatcherContext {
}
