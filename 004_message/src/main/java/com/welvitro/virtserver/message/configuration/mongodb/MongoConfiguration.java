package com.welvitro.virtserver.message.configuration.mongodb;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Bound from the "mongo" section: where the MongoDB server is, and the database and collection
 * the servers exchange their messages through.
 */
public class MongoConfiguration {

    @JsonProperty("host")
    private String host;

    @JsonProperty("port")
    private int port;

    @JsonProperty("messageDB")
    private String messageDB;

    @JsonProperty("messageCollection")
    private String messageCollection;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getMessageDB() {
        return messageDB;
    }

    public String getMessageCollection() {
        return messageCollection;
    }
}
