// Stand-in for React Native's ReadableMap (the host program, which cannot run on this JVM):
// the getters this project calls, plus the few a test needs to read results back.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    // Null when the key is missing or holds null.
    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    // Deep copy: nested maps become HashMaps.
    HashMap<String, Object> toHashMap();
}
