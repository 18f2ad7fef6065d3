// Stand-in for the engine's assertion type: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.testsuite;

/**
 * An assertion on an assertable item; the project only passes it around, so it declares nothing.
 */
public interface TestAssertion {
}
