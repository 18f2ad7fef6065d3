/*
 * Synchronizes servers through a MongoDB capped collection. startListening connects, creates the
 * collection if it is missing, opens a tailable cursor on messages newer than the given time and
 * schedules a timer task to poll it. send inserts a document stamped with the database's clock and
 * this process's id. The task posts each synchronization message from another process as a
 * SynchMessageReceivedMessage on the core event bus. send works only after startListening has set
 * the shared collection field.
 */
package com.welvitro.virtserver.message.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.CursorType;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.virtserver.message.SynchronizationMessageHandler;
import com.welvitro.virtserver.message.SynchronizationOperation;
import com.welvitro.virtserver.message.configuration.mongodb.MongoConfiguration;
import com.welvitro.virtserver.message.eventbus.SynchMessageReceivedMessage;

import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoMessageHandler implements SynchronizationMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoMessageHandler.class);

    private static final String NATURAL_ORDERING = "$natural";
    private static final String DATE_FIELD = "timestamp";
    private static final String DEPLOYMENT_ID_FIELD = "deploymentid";
    private static final String TYPE_FIELD = "type";
    private static final String TYPE_VALUE = "synchronization";
    private static final String OPERATION_FIELD = "operation";
    private static final String SERVER_ID_FIELD = "serverid";

    /**
     * Generated once per class load, so every handler in this JVM shares it; the polling task
     * compares it with each message's server id to skip messages this process sent.
     */
    private static final String SERVER_UUID = UUID.randomUUID().toString();

    /**
     * One billion bytes; with documents this small, the 100-document limit set at creation is
     * reached long before this size.
     */
    private static final long COLLECTION_SIZE = 1000 * 1000 * 1000;


    private MongoConfiguration configuration;

    private MongoCollection<Document> collection = null;

    private ReadyApiEventBus eventBus;

    private MongoCursor<Document> mongoCursor;


    public MongoMessageHandler(MongoConfiguration configuration) {
        this.configuration = configuration;
        this.eventBus = ReadyApiCoreModule.getEventBus();
    }

    @Override
    public void startListening(long fromDate) {
        MongoClient mongoClient = new MongoClient(Collections.singletonList(constructAddress(configuration)));
        createMongoDbCollection(mongoClient);
        createCursor(fromDate, collection);
        // The task first runs after five seconds and then once a second; each run reads at most
        // one document, so at most one message is handled per second.
        new Timer().schedule(new VirtUpdateSyncTask(mongoCursor, fromDate), 5000L, 1000L);
    }

    private ServerAddress constructAddress(MongoConfiguration configuration) {
        return new ServerAddress(configuration.getHost(), configuration.getPort());
    }

    private void createMongoDbCollection(MongoClient mongoClient) {
        MongoDatabase database = mongoClient.getDatabase(configuration.getMessageDB());
        boolean collectionExists = false;
        for (String collectionName : database.listCollectionNames()) {
            if (collectionName.equals(configuration.getMessageCollection())) {
                collectionExists = true;
                break;
            }
        }
        // Tailable cursors need a capped collection; capped at 100 documents, it keeps only the
        // newest 100 messages, in insertion order.
        if (!collectionExists) {
            database.createCollection(configuration.getMessageCollection(),
                    new CreateCollectionOptions().capped(true).sizeInBytes(COLLECTION_SIZE).maxDocuments(100));
        }
        collection = database.getCollection(configuration.getMessageCollection());
    }

    private void createCursor(long fromDate, MongoCollection<Document> collection) {
        // Matches documents strictly newer than fromDate, compared as a BSON date because send
        // stores the timestamp with $currentDate; natural order is insertion order, and
        // noCursorTimeout keeps the idle cursor open.
        mongoCursor = collection.find(Filters.gt(DATE_FIELD, new Date(fromDate))).
                cursorType(CursorType.Tailable).sort(new Document(NATURAL_ORDERING, 1)).noCursorTimeout(true).iterator();
    }

    @Override
    public void send(long timeStamp, long deploymentID, SynchronizationOperation operation) {
        // Null until startListening has run, so an earlier call only logs a warning.
        if (collection != null) {
            // A fresh id makes the upsert filter match nothing, so each call inserts exactly one
            // new document.
            String id = UUID.randomUUID().toString();
            BasicDBObject document = new BasicDBObject()
                    .append("assignedId", id)
                    .append(DEPLOYMENT_ID_FIELD, deploymentID)
                    .append(TYPE_FIELD, TYPE_VALUE)
                    .append(OPERATION_FIELD, operation.name())
                    .append(SERVER_ID_FIELD, SERVER_UUID);
            UpdateOptions upsert = new UpdateOptions().upsert(true);
            // $currentDate stamps the document with the database server's clock as a date, the
            // type the cursor filter compares against.
            BasicDBObject update = new BasicDBObject()
                    .append("$currentDate", new BasicDBObject(DATE_FIELD, true))
                    .append("$set", document);
            collection.updateOne(Filters.eq("assignedId", id), update, upsert);
        } else {
            LOGGER.warn("Could not send message since no synchronization is running");
        }
    }

    /**
     * Runs on the handler's Timer thread and turns other servers' synchronization messages into
     * events.
     */
    private class VirtUpdateSyncTask extends TimerTask {


        private MongoCursor<Document> cursor;
        private final long fromDate;
        /**
         * Becomes true at the first document read and stays true, which ends the reopen check
         * below.
         */
        private boolean anyRead;

        VirtUpdateSyncTask(MongoCursor<Document> cursor, long fromDate) {
            this.cursor = cursor;
            this.fromDate = fromDate;
        }

        @Override
        public void run() {
            // A bad document or a cursor error is logged, so the Timer thread lives on to poll again.
            try {
                Document document = cursor.tryNext();
                // The server closes a tailable cursor whose query matched nothing, so until a first
                // message is read, a closed cursor is opened again.
                if (document == null && !anyRead && cursor.getServerCursor() == null) {
                    // Reuses the original fromDate, so a reopened cursor still skips messages from
                    // before listening began.
                    createCursor(fromDate, collection);
                    cursor = mongoCursor;
                }
                anyRead |= document != null;
                // A document without a type field throws NullPointerException here, which the
                // catch below logs.
                if (document != null && document.get(TYPE_FIELD).equals(TYPE_VALUE)) {
                    if (!document.getString(SERVER_ID_FIELD).equals(SERVER_UUID)) {
                        // Casting to Number accepts the id whether it comes back as Integer or
                        // Long; an operation name unknown to the enum throws
                        // IllegalArgumentException, which is logged.
                        eventBus.postAsync(new SynchMessageReceivedMessage(((Number) document.get(DEPLOYMENT_ID_FIELD)).longValue(),
                                SynchronizationOperation.valueOf(document.getString(OPERATION_FIELD))));
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.error("Could not read synchronization message", e);
            }
        }
    }
}
