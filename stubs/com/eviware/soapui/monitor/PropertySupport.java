// Stand-in for the engine's property helper: written from this project's callers; not the engine itself.
package com.eviware.soapui.monitor;

import com.eviware.soapui.model.mock.GenericMockService;

import java.lang.reflect.Method;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertySupport {

    private static final Logger log = LoggerFactory.getLogger(PropertySupport.class);

    private PropertySupport() {
    }

    /**
     * For each system property named {@code <scope>.<name>}, calls the target's public one-argument
     * setter set&lt;Name&gt; with the value converted to the setter's type (text, whole numbers,
     * decimals, booleans). Properties without such a setter, or with values that don't convert,
     * are logged and skipped.
     */
    public static void applySystemProperties(Object target, String scope, GenericMockService mockService) {
        String prefix = scope + ".";
        Properties properties = System.getProperties();
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith(prefix) || key.length() == prefix.length()) {
                continue;
            }
            String name = key.substring(prefix.length());
            String value = properties.getProperty(key);
            String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            boolean applied = false;
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                    try {
                        Object argument = convert(value, method.getParameterTypes()[0]);
                        if (argument != null) {
                            method.invoke(target, argument);
                            applied = true;
                            break;
                        }
                    } catch (Exception e) {
                        log.warn("Could not apply " + key + "=" + value + " to " + target.getClass().getSimpleName(), e);
                    }
                }
            }
            if (applied) {
                log.debug("Applied " + key + "=" + value + " to " + target.getClass().getSimpleName()
                        + (mockService == null ? "" : " of [" + mockService.getName() + "]"));
            } else {
                log.warn("No setter for " + key + " on " + target.getClass().getSimpleName());
            }
        }
    }

    private static Object convert(String value, Class<?> type) {
        String text = value.trim();
        if (type == String.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        }
        return null;
    }
}
