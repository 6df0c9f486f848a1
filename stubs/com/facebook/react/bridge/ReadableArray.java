// Stand-in for React Native's ReadableArray (the host program, which cannot run on this JVM):
// the getters a test needs to read this project's arrays back.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    String getString(int index);

    int getInt(int index);

    double getDouble(int index);

    boolean getBoolean(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    // Deep copy: nested maps and arrays become HashMap and ArrayList.
    ArrayList<Object> toArrayList();
}
