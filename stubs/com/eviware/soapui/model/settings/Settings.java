// Stand-in for the engine's settings: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.settings;

/**
 * String and boolean settings by key, with listeners told of each change.
 */
public interface Settings {

    String getString(String key, String defaultValue);

    void setString(String key, String value);

    /**
     * True only when the stored value is "true" (any case); unset keys answer false.
     */
    boolean getBoolean(String key);

    void addSettingsListener(SettingsListener listener);

    void removeSettingsListener(SettingsListener listener);
}
