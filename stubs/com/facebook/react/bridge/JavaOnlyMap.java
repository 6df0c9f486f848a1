// Stand-in for React Native's JavaOnlyMap (the host program, which cannot run on this JVM):
// a WritableMap kept in a plain LinkedHashMap, readable back by tests.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike React Native's JavaOnlyMap, which also has getArray, putArray and getType, this stub can
 * only store and read strings, numbers, booleans, nulls and nested maps, and it keeps keys in the
 * order they were first put.
 */
public final class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return values.get(name) == null;
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) required(name)).intValue();
    }

    @Override
    public double getDouble(String name) {
        return ((Number) required(name)).doubleValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) required(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) values.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new HashMap<>();
        values.forEach((key, value) -> copy.put(key, plain(value)));
        return copy;
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putNull(String key) {
        values.put(key, null);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }

    private Object required(String name) {
        Object value = values.get(name);
        if (value == null) {
            throw new IllegalArgumentException(
                    (values.containsKey(name) ? "Null value for key: " : "No such key: ") + name);
        }
        return value;
    }

    static Object plain(Object value) {
        if (value instanceof ReadableMap map) {
            return map.toHashMap();
        }
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyMap map && values.equals(map.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
