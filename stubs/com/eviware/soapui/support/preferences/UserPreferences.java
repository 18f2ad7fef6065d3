// Stand-in for the engine's user preferences: written from this project's callers; not the engine itself.
package com.eviware.soapui.support.preferences;

/**
 * Names the root node of the user preferences; the server sets it to its own class name.
 */
public class UserPreferences {

    public static String ROOT_NODE_NAME = UserPreferences.class.getName();

    private UserPreferences() {
    }
}
