// Stand-in for the engine's assertions listener type: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.testsuite;

/**
 * Told of changes to an item's assertions; the project only passes it on, so it declares nothing.
 */
public interface AssertionsListener {
}
