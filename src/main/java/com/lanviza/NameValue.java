/*
 * Pairs a name string with a value string and has no setters; the no-argument constructor leaves
 * both null.
 */
package com.lanviza;

/**
 * simple wrapper for name,value
 */
public class NameValue {
    private String name;
    private String value;

    public NameValue(String n, String v) {
        this.name = n;
        this.value = v;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }

    public NameValue() {
    }
}
