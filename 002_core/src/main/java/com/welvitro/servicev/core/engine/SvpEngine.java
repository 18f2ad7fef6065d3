/*
 * Contract for starting and stopping Virts, looking up a Virt's current runner, and registering or
 * removing event listeners.
 */
package com.welvitro.servicev.core.engine;

import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.Virt;

public interface SvpEngine {

    void subscribe(Object listener);

    void unsubscribe(Object listener);

    VirtRunner start(Virt virt) throws SvpException;

    void stop(VirtRunner runner) throws SvpException;

    VirtRunner getVirtRunner(Virt virt);
}
