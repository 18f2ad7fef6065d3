// Stand-in for the engine's string map: written from this project's callers; not the engine itself.
package com.eviware.soapui.support.types;

import java.util.HashMap;

/**
 * A map of names to single values (such as headers with one value each).
 */
public class StringToStringMap extends HashMap<String, String> {

    public StringToStringMap() {
    }
}
