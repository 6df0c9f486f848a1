// Stand-in for React Native's ReadableArray (the host program, which cannot run on this JVM):
// the getters a test needs to read this project's arrays back.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);
}
