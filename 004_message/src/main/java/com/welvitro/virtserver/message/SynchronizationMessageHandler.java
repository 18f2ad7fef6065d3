package com.welvitro.virtserver.message;

/**
 * Contract for exchanging deployment change messages between servers that share one message store.
 */
public interface SynchronizationMessageHandler {

    /**
     * Starts listening for new messages
     * @param fromDate date to start from, must be in milliseconds
     */
    void startListening(long fromDate);

    /**
     * sends a message
     * @param timeStamp date when the message was generated, in milliseconds
     * @param deploymentID id of the updated deployment
     * @param operation applied to the deployment
     */
    void send(long timeStamp, long deploymentID, SynchronizationOperation operation);


}
