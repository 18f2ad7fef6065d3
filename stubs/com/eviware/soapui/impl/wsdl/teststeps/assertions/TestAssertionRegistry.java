// Stand-in for the engine's assertion registry: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.teststeps.assertions;

/**
 * Only the kinds of assertable content are used by the project.
 */
public class TestAssertionRegistry {

    private TestAssertionRegistry() {
    }

    public enum AssertableType {
        REQUEST, RESPONSE, BOTH
    }
}
