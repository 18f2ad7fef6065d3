// Stand-in for the engine's dispatch style names: written from this project's callers; not the engine itself.
package com.eviware.soapui.config;

/**
 * Dispatch styles of a mock operation; toString() gives the name stored on the operation.
 */
public enum MockOperationDispatchStyleConfig {
    PARAMETER
}
