/*
 * Holds a fixed string pair. The extra getters are aliases: they return key as session token,
 * token or name, and value as server URL. The no-argument constructor leaves both null.
 */
package com.lanviza;

public class KeyValue {

    private String key;
    private String value;

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final String getSessionToken() {
        return key;
    }

    public final String getToken() {
        return key;
    }

    public final String getName() {
        return key;
    }

    public final String getServerUrl() {
        return value;
    }

    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
