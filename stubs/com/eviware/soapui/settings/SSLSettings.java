// Stand-in for the engine's SSL settings keys: written from this project's callers; not the engine itself.
package com.eviware.soapui.settings;

/**
 * Keys of the SSL settings used by secure virts.
 */
public interface SSLSettings {

    String MOCK_KEYSTORE = SSLSettings.class.getSimpleName() + "@mock-keystore";
    String MOCK_PASSWORD = SSLSettings.class.getSimpleName() + "@mock-password";
    String MOCK_KEYSTORE_PASSWORD = SSLSettings.class.getSimpleName() + "@mock-keystore-password";
    String MOCK_TRUSTSTORE = SSLSettings.class.getSimpleName() + "@mock-truststore";
    String MOCK_TRUSTSTORE_PASSWORD = SSLSettings.class.getSimpleName() + "@mock-truststore-password";
    String CLIENT_AUTHENTICATION = SSLSettings.class.getSimpleName() + "@client-authentication";
}
