// Stand-in for React Native's JavaOnlyArray (the host program, which cannot run on this JVM):
// a WritableArray kept in a plain ArrayList, readable back by tests.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public final class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isNull(int index) {
        return values.get(index) == null;
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public int getInt(int index) {
        return ((Number) required(index)).intValue();
    }

    @Override
    public double getDouble(int index) {
        return ((Number) required(index)).doubleValue();
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) required(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> copy = new ArrayList<>(values.size());
        for (Object value : values) {
            copy.add(JavaOnlyMap.plain(value));
        }
        return copy;
    }

    @Override
    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    private Object required(int index) {
        Object value = values.get(index);
        if (value == null) {
            throw new IllegalArgumentException("Null value at index: " + index);
        }
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyArray array && values.equals(array.values);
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
