/*
 * Per-kind engine contract: canStart tells whether this engine handles a Virt, start and stop
 * manage its runner, and postStartMessage announces a start.
 */
package com.welvitro.servicev.core.engine;

import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.Virt;

public interface VirtEngine<VirtType extends Virt, VirtRunnerType extends VirtRunner> {
	VirtRunner start(VirtType virt) throws SvpException;

    void postStartMessage(VirtRunnerType runner);

    boolean canStart(Virt virt);

    void stop(VirtRunnerType runner) throws SvpException;
}
