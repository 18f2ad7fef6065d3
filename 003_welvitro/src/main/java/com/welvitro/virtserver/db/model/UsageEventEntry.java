package com.welvitro.virtserver.db.model;

/**
 * A usage event kept in the database until the usage server accepts it. The field names are the
 * JSON keys of the published event.
 */
public class UsageEventEntry {
    /**
     * Renaming a field renames its key in the published JSON.
     */
    private long id;
    private String virtId;
    private String virtServerId;
    /**
     * The timestamp is kept as text, exactly as given.
     */
    private String timeStamp;
    private String eventType;

    public UsageEventEntry(long id, String virtId, String virtServerId, String timeStamp, String eventType) {
        this.id = id;
        this.virtId = virtId;
        this.virtServerId = virtServerId;
        this.timeStamp = timeStamp;
        this.eventType = eventType;
    }

    public long getId() {
        return id;
    }

    public String getVirtId() {
        return virtId;
    }

    public String getVirtServerId() {
        return virtServerId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getEventType() {
        return eventType;
    }
}
