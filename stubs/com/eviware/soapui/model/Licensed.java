// Stand-in for the engine's licensed marker: written from this project's callers; not the engine itself.
package com.eviware.soapui.model;

/**
 * A model item that may only be used while its licence is valid.
 */
public interface Licensed {

    boolean isLicenseOk();
}
