/*
 * Carries one received synchronization message, made up of the deployment's id and the operation
 * applied to it, as an immutable event that the MongoDB handler posts on the core event bus.
 */
package com.welvitro.virtserver.message.eventbus;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.virtserver.message.SynchronizationOperation;

public class SynchMessageReceivedMessage implements ReadyApiMessage {

    private final long updatedDeploymentID;
    private final SynchronizationOperation operation;

    public SynchMessageReceivedMessage(long updatedDeploymentID, SynchronizationOperation operation) {
        this.updatedDeploymentID = updatedDeploymentID;
        this.operation = operation;
    }

    public long getUpdatedDeploymentID() {
        return updatedDeploymentID;
    }

    public SynchronizationOperation getOperation() {
        return operation;
    }
}
