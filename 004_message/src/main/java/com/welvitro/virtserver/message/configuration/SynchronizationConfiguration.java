/*
 * Holds the synchronization settings read through Jackson: the handler choice, whether to
 * synchronize at all, and the MongoDB settings found under the "mongo" key.
 */
package com.welvitro.virtserver.message.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.virtserver.message.configuration.mongodb.MongoConfiguration;

public class SynchronizationConfiguration {

    /**
     * Kept as plain text; nothing in this class checks its value.
     */
    @JsonProperty("handler")
    private String handler;

    /**
     * Stays false unless the source sets it, so synchronization is off by default.
     */
    @JsonProperty("synchronize")
    private boolean synchronize = false;

    @JsonProperty("mongo")
    private MongoConfiguration mongoConfiguration;


    public MongoConfiguration getMongoConfiguration() {
        return mongoConfiguration;
    }

    public void setMongoConfiguration(MongoConfiguration mongoConfiguration) {
        this.mongoConfiguration = mongoConfiguration;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

}
