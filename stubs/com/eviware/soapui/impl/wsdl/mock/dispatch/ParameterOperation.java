// Stand-in for the engine's comparison of a dispatch rule: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock.dispatch;

/**
 * How a rule condition compares the request's value with its own.
 */
public enum ParameterOperation {
    EQUALS {
        @Override
        public boolean matches(String actual, String expected) {
            return actual.equals(expected);
        }
    };

    public abstract boolean matches(String actual, String expected);
}
