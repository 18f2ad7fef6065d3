// Stand-in for the engine's parameter type of a dispatch rule: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock.dispatch;

/**
 * Where a rule condition reads its value from.
 */
public enum ParameterType {
    /**
     * A request header; a missing header reads as the empty string.
     */
    HEADER
}
