package com.welvitro.servicev.core.model;

import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.settings.Settings;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A serializable (with jackson) subset of a ModelItem: its name, id and description. It has no
 * icon, settings, parent or children, and never changes, so listeners are not kept.
 */
public class SerializableModelItemFacade implements ModelItem {

    /**
     * Not final, so Jackson can fill these after the no-argument constructor.
     */
    private String name;
    private String id;
    private String description;

    /**
     * No-argument constructor for Jackson.
     */
    protected SerializableModelItemFacade() {
    }

    /**
     * A null model item leaves every field null.
     */
    public SerializableModelItemFacade(ModelItem modelItem) {
        if (modelItem != null) {
            name = modelItem.getName();
            id = modelItem.getId();
            description = modelItem.getDescription();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Icon, settings and parent are kept out of JSON and always read as null.
     */
    @JsonIgnore
    @Override
    public ImageIcon getIcon() {
        return null;
    }

    @JsonIgnore
    @Override
    public Settings getSettings() {
        return null;
    }

    @JsonIgnore
    @Override
    public List<? extends ModelItem> getChildren() {
        // Empty, never null, so callers can iterate without a check.
        return Collections.emptyList();
    }

    @JsonIgnore
    @Override
    public ModelItem getParent() {
        return null;
    }

    /**
     * Listeners are dropped: nothing here ever changes, so none would be notified.
     */
    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    }
}
