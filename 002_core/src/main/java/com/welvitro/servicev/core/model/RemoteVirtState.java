package com.welvitro.servicev.core.model;

import com.eviware.soapui.ready.virt.datasource.impl.DataSourceStatus;
import com.eviware.soapui.support.TimeUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.welvitro.servicev.core.model.impl.MutableAssertionSummaryContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.GuardedBy;

/**
 * In client / server scenarios, we want to keep an updated version of the state of certain
 * virt attributes available in one place when the location of a virt might be different from
 * the location of the virt implementation itself.<br/>
 * <br/>
 * For example, clients might create and change certain attributes of a virt but the
 * actual virt implementation might execute on a different server - or engine.
 */
// running comes first, so that reading it back (setRunning stamps the time) does not overwrite the
// start time and counters read after it.
@JsonPropertyOrder({"running"})
public class RemoteVirtState {

    private String virtID;

    private String title;
    private String description;
    private String virtType;
    private final Map<String, String> virtPropertiesMap = new HashMap<String, String>();
    /**
     * Only setRunning and calculateTime hold this lock; setStartTime and the counters are written
     * without it.
     */
    @GuardedBy("running") // protects setting start time and running to true (atomically)
    private final AtomicLong startTime = new AtomicLong(0);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong received = new AtomicLong(0);
    private final AtomicLong sent = new AtomicLong(0);
    private final AtomicLong errors = new AtomicLong(0);
    /**
     * Milliseconds the virt ran before its current run; guarded by running like startTime.
     */
    private long totalTimeRunning;
    private List<DeploymentTag> tags = new ArrayList<>();

    private MutableAssertionSummaryContainer virtAssertionsSummary = new MutableAssertionSummaryContainer();

    private Map<String, DataSourceStatus> dataSourceStatusMap = new HashMap<String, DataSourceStatus>();

    /**
     * No-argument constructor for Jackson deserialization; virtID stays null until filled in from
     * the serialized form.
     */
    protected RemoteVirtState() {
    }

    public RemoteVirtState(String virtID) {
        this.virtID = virtID;
    }

    @JsonProperty
    public long getStartTime() {
        return startTime.get();
    }

    @JsonProperty
    public void setStartTime(long time) {
        startTime.set(time);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Only a real transition counts: calling with the current value does nothing, so a repeated
     * setRunning(true) keeps the original start time and counters.
     */
    public void setRunning(boolean newRunning) {
        synchronized (running) {
            // On a false-to-true change the start time is stamped and received/sent go back to
            // zero; errors is never reset here.
            if (running.compareAndSet(!newRunning, newRunning) && newRunning) {
                startTime.set(System.currentTimeMillis());
                resetSentReceivedCounters();
            }
        }
    }

    /**
     * Like setRunning, but a start always restarts the timer and the counters, also when already
     * running; the time of the run that ends is added to the total running time.
     */
    public void setRunningAndResetTimerAndCounter(boolean newRunning) {
        synchronized (running) {
            long currentTimeMillis = System.currentTimeMillis();
            if (running.getAndSet(newRunning)) {
                totalTimeRunning += currentTimeMillis - startTime.get();
            }
            if (newRunning) {
                startTime.set(currentTimeMillis);
                resetSentReceivedCounters();
            }
        }
    }

    /**
     * A null total counts as 0.
     */
    public void setTotalTimeRunning(Long totalTimeRunning) {
        synchronized (running) {
            this.totalTimeRunning = totalTimeRunning == null ? 0 : totalTimeRunning;
        }
    }

    /**
     * The total running time, with the current run so far when running; a run is added to the
     * total when it stops.
     */
    @JsonIgnore
    public long getAndUpdateTotalTimeRunning() {
        synchronized (running) {
            return running.get() ? totalTimeRunning + System.currentTimeMillis() - startTime.get() : totalTimeRunning;
        }
    }

    public List<DeploymentTag> getTags() {
        return tags;
    }

    /**
     * A null list clears the tags.
     */
    public void setTags(List<DeploymentTag> tags) {
        this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    }

    public long getReceived() {
        return received.get();
    }

    public long getSent() {
        return sent.get();
    }

    /**
     * Nothing in this class increments errors, so it stays 0 unless changed through unshown code.
     */
    public long getErrors() {
        return errors.longValue();
    }

    public String getVirtID() {
        return virtID;
    }

    public String getProperty(String key) {
        return virtPropertiesMap.get(key);
    }

    public void setProperty(String key, String value) {
        virtPropertiesMap.put(key, value);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVirtType() {
        return virtType;
    }

    public void setVirtType(String virtType) {
        this.virtType = virtType;
    }

    public MutableAssertionSummaryContainer getVirtAssertionsSummary() {
        return virtAssertionsSummary;
    }

    /**
     * Returns the live HashMap, not a copy; callers writing to it change this state directly, with
     * no synchronization.
     */
    public Map<String, String> getVirtPropertiesMap() {
        return virtPropertiesMap;
    }

    @JsonIgnore
    public String getTime() {
        return calculateTime();
    }

    @JsonIgnore
    public void addRequest() {
        received.incrementAndGet();
    }

    @JsonIgnore
    public void addResponse() {
        sent.incrementAndGet();
    }

    @JsonIgnore
    private void resetSentReceivedCounters() {
        received.set(0);
        sent.set(0);
    }

    /**
     * While stopped the duration is formatted from 0 to 0, so a stopped virt always reports an
     * empty duration rather than its last run time.
     */
    @JsonIgnore
    private String calculateTime() {
        // Holding the same lock as setRunning keeps running and startTime read as one consistent
        // pair.
        synchronized (running) {
            if (running.get()) {
                return TimeUtils.formatTimeDuration(startTime.get(), System.currentTimeMillis());
            }
        }
        return TimeUtils.formatTimeDuration(0, 0);
    }

    /**
     * Keyed by status name, so a later status with the same name replaces the earlier one.
     */
    public void addDataSourceStatus(DataSourceStatus dataSourceStatus) {
        dataSourceStatusMap.put(dataSourceStatus.getName(), dataSourceStatus);
    }

    public Map<String, DataSourceStatus> getDataSourceStatuses() {
        return dataSourceStatusMap;
    }
}
