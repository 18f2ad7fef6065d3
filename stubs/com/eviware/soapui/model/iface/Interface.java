// Stand-in for the engine's service interface: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.iface;

import com.eviware.soapui.model.ModelItem;

/**
 * A service interface of a project, holding operations.
 */
public interface Interface extends ModelItem {
}
