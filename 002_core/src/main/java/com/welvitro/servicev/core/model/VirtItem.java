/*
 * Describes a virtualized service as the client sees it: title, description, run state, traffic
 * counters, assertion and data-source summaries, and where it runs, with updateFrom taking in a
 * RemoteVirtState snapshot.
 */
package com.welvitro.servicev.core.model;

import com.eviware.soapui.model.Releasable;
import com.eviware.soapui.ready.virt.datasource.impl.DataSourceStatus;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Top level conceptualization of a service to be Virtualized.
 *
 * When an object is no longer needed, release() should be called.
 */
public interface VirtItem extends Releasable {
    /**
     * Data-source type names in a fixed order; ImmutableList rejects changes at run time.
     */
    public static final ImmutableList<String> SUPPORTED_DATA_SOURCES = ImmutableList.of("Excel", "File", "Grid", "JDBC", "Data Connection", "Data Generator");

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    boolean isRunning();

    long getReceived();

    long getSent();

    long getErrors();

    String getVirtID();

    ImageIcon getIcon();

    void setIcon(ImageIcon icon);

    boolean hasCoverage();

    String getUrl();

    AssertionSummaryContainer getVirtAssertionsSummary();

    Map<String, String> getVirtPropertiesMap();

    boolean isTitleEditable();

    Virt getVirt();

    /**
     * Takes the state reported for this virt in a RemoteVirtState.
     */
    void updateFrom(RemoteVirtState remoteVirtState);

    void updateTime();

    Map<String, DataSourceStatus> getDataSourceStatuses();

    long getStartTime();

    String getTime();

    String getLocation();
}
