// Stand-in for the engine's releasable: written from this project's callers; not the engine itself.
package com.eviware.soapui.model;

/**
 * Something that holds listeners or resources until release() is called.
 */
public interface Releasable {

    void release();
}
