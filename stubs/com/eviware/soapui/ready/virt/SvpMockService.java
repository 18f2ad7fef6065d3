// Stand-in for the engine's virt mock service: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt;

import com.eviware.soapui.ready.virt.datasource.VirtDataSources;

/**
 * A mock service that can be run as a virt. GenericMockService already has getDataSources(), so
 * its subclasses only need to name this interface.
 */
public interface SvpMockService {

    String getName();

    String getId();

    VirtDataSources getDataSources();
}
