package com.welvitro.servicev.core.model;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.ready.virt.constraints.VirtConstraints;
import com.welvitro.servicev.core.engine.VirtContext;
import com.welvitro.servicev.core.engine.VirtRunner;

/**
 * A virtualized service: it receives requests through dispatch and is driven by a runner between
 * onStart and onStop.
 */
public interface Virt<VirtRunnerType extends VirtRunner, Req extends VirtRequest> {
    String getName();

    String getDescription();

    /**
     *
     * @return the unique ID of this Virt.
     */
    String getVirtID();

    VirtResponse dispatch(VirtContext context, Req request) throws VirtDispatchException;

    VirtConstraints getConstraints();

    void simulateDelay();

    VirtRunnerType getVirtRunner();

    /**
     * Allow access to underlying implementation - for custom setup.
     */
    GenericMockService getGenericMockService();

    void onStart(VirtRunnerType virtRunner);

    void onStop();

    /**
     * Whether a virt server starts this Virt when it starts; kept with the mock service's settings.
     */
    void setAutoStart(boolean autoStart);

    /**
     * Copies this virt's state (title, type, description, running, protocol settings) into the
     * RemoteVirtState snapshot.
     */
    void synchTo(RemoteVirtState remoteVirtState);
}
