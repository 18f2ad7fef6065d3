// Stand-in for the engine's multi-value string map: written from this project's callers; not the engine itself.
package com.eviware.soapui.support.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of names to lists of values, as for headers.
 */
public class StringToStringsMap extends HashMap<String, List<String>> {

    public StringToStringsMap() {
    }

    /**
     * Each name gets a list holding its one value.
     */
    public StringToStringsMap(StringToStringMap map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Appends the value to the name's list, making the list if needed.
     */
    public void add(String key, String value) {
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * One value per name: a single value as it is, several joined by ", " as in combined HTTP
     * headers; a name with an empty list gets an empty value.
     */
    public StringToStringMap toStringToStringMap() {
        StringToStringMap result = new StringToStringMap();
        for (Map.Entry<String, List<String>> entry : entrySet()) {
            List<String> values = entry.getValue();
            result.put(entry.getKey(), values.size() == 1 ? values.get(0) : String.join(", ", values));
        }
        return result;
    }
}
