package com.welvitro.servicev.event;

import com.welvitro.ready.core.event.ReadyApiMessage;

/**
 * Posted when the number of transactions kept per deployment changed.
 */
public class MaxTransactionLogUpdateMessage implements ReadyApiMessage {

    /**
     * The new limit only; the message carries no previous value.
     */
    private final int maxTransactionLog;

    public MaxTransactionLogUpdateMessage(int maxTransactionLog) {
        this.maxTransactionLog = maxTransactionLog;
    }

    public int getMaxTransactionLog() {
        return maxTransactionLog;
    }
}
