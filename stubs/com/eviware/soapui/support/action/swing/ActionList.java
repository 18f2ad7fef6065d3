// Stand-in for the engine's action list type: written from this project's callers; not the engine itself.
package com.eviware.soapui.support.action.swing;

/**
 * A list of UI actions; the project only passes it around, so it declares nothing.
 */
public interface ActionList {
}
