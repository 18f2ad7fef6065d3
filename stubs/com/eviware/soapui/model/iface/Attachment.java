// Stand-in for the engine's message attachment: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.iface;

/**
 * An attachment of a request or response; the stand-in never captures any.
 */
public interface Attachment {
}
