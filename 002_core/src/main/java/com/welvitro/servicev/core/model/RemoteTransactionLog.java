package com.welvitro.servicev.core.model;

import com.welvitro.servicev.core.model.http.impl.SerializableMockResultMessageExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * A snapshot of a deployment's recorded transactions, in the order the deque holds them.
 */
public class RemoteTransactionLog {

    private final List<SerializableMockResultMessageExchange> remoteTransactions;

    public RemoteTransactionLog(ConcurrentLinkedDeque<SerializableMockResultMessageExchange> transactions) {
        // Copied once, so transactions the deque gains later are not in this log; a concurrent
        // deque can be copied while others add to it.
        this.remoteTransactions = new ArrayList<>(transactions);
    }

    public List<SerializableMockResultMessageExchange> getRemoteTransactions() {
        return remoteTransactions;
    }
}
