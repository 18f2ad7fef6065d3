// Stand-in for the engine's interface operation: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.iface;

import com.eviware.soapui.model.ModelItem;

/**
 * One operation of a service interface.
 */
public interface Operation extends ModelItem {
}
