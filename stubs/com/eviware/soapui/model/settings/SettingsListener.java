// Stand-in for the engine's settings listener: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.settings;

public interface SettingsListener {

    void settingChanged(String name, String newValue, String oldValue);

    /**
     * Called after the settings were read again from their file.
     */
    void settingsReloaded();
}
