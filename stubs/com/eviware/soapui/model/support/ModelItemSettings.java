// Stand-in for the engine's per-item settings: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.support;

import com.eviware.soapui.model.settings.Settings;
import com.eviware.soapui.model.settings.SettingsListener;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * String settings of one model item; they are kept in the project file.
 */
public class ModelItemSettings implements Settings {

    private final Map<String, String> values = new TreeMap<>();
    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public synchronized String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public void setString(String key, String value) {
        String old;
        synchronized (this) {
            old = value == null ? values.remove(key) : values.put(key, value);
        }
        for (SettingsListener listener : listeners) {
            listener.settingChanged(key, value, old);
        }
    }

    @Override
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key, "false"));
    }

    @Override
    public void addSettingsListener(SettingsListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSettingsListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    /**
     * A copy of every key and value, in key order.
     */
    public synchronized Map<String, String> getAll() {
        return new TreeMap<>(values);
    }
}
