// Stand-in for the engine's virt runner type: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt;

/**
 * Runs the virts of a project for a test run; the project only hands it over, so it declares
 * nothing.
 */
public interface ReadyApiVirtRunner {
}
