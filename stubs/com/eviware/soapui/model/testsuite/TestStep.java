// Stand-in for the engine's test step type: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.testsuite;

/**
 * A step of a test case; the project only names the type, so it declares nothing.
 */
public interface TestStep {
}
