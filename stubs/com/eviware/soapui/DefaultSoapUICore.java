// Stand-in for the engine's core: written from this project's callers; not the engine itself.
package com.eviware.soapui;

import com.eviware.soapui.model.settings.Settings;
import com.eviware.soapui.model.settings.SettingsListener;
import com.welvitro.ready.core.ReadyApiPaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the engine settings. They are read from {@value #SETTINGS_FILE_NAME} in the data dir when
 * the core is made, and written back there by {@link #saveSettings()}.
 */
public class DefaultSoapUICore {

    static final String SETTINGS_FILE_NAME = "engine-settings.properties";
    static final String EXTENSIONS_DIR_NAME = "ext";

    private static final Logger log = LoggerFactory.getLogger(DefaultSoapUICore.class);

    private final PropertiesSettings settings = new PropertiesSettings();
    private ClassLoader extensionClassLoader;

    public DefaultSoapUICore() {
        try {
            loadSettings();
        } catch (IOException e) {
            log.error("Could not read settings from " + getSettingsFile(), e);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Writes all settings to the settings file, making the data dir if needed.
     */
    public void saveSettings() throws IOException {
        Path file = getSettingsFile();
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Properties properties = new Properties();
        properties.putAll(settings.values);
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, "Engine settings");
        }
        log.info("Saved settings to " + file);
    }

    /**
     * Class loader over the jars in the data dir's ext folder (none there gives a loader with no
     * jars of its own); made once.
     */
    public synchronized ClassLoader getExtensionClassLoader() {
        if (extensionClassLoader == null) {
            List<URL> urls = new ArrayList<>();
            File[] jars = ReadyApiPaths.relativeToReadyApiDataDir(EXTENSIONS_DIR_NAME).toFile()
                    .listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            if (jars != null) {
                for (File jar : jars) {
                    try {
                        urls.add(jar.toURI().toURL());
                    } catch (MalformedURLException e) {
                        log.error("Could not add extension " + jar, e);
                    }
                }
            }
            extensionClassLoader = new URLClassLoader(urls.toArray(new URL[0]), DefaultSoapUICore.class.getClassLoader());
        }
        return extensionClassLoader;
    }

    private void loadSettings() throws IOException {
        Path file = getSettingsFile();
        if (!Files.isRegularFile(file)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        settings.values.clear();
        for (String key : properties.stringPropertyNames()) {
            settings.values.put(key, properties.getProperty(key));
        }
        for (SettingsListener listener : settings.listeners) {
            listener.settingsReloaded();
        }
    }

    private static Path getSettingsFile() {
        return ReadyApiPaths.relativeToReadyApiDataDir(SETTINGS_FILE_NAME);
    }

    private static class PropertiesSettings implements Settings {

        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final List<SettingsListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public String getString(String key, String defaultValue) {
            String value = values.get(key);
            return value == null ? defaultValue : value;
        }

        /**
         * A null value removes the setting.
         */
        @Override
        public void setString(String key, String value) {
            String oldValue = value == null ? values.remove(key) : values.put(key, value);
            if (value == null ? oldValue != null : !value.equals(oldValue)) {
                for (SettingsListener listener : listeners) {
                    listener.settingChanged(key, value, oldValue);
                }
            }
        }

        @Override
        public boolean getBoolean(String key) {
            return Boolean.parseBoolean(values.get(key));
        }

        @Override
        public void addSettingsListener(SettingsListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeSettingsListener(SettingsListener listener) {
            listeners.remove(listener);
        }
    }
}
