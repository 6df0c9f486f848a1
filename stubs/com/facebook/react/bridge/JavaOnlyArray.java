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
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public void pushMap(ReadableMap value) {
        values.add(value);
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
