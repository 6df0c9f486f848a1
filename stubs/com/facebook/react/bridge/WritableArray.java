// Stand-in for React Native's WritableArray (the host program, which cannot run on this JVM):
// only the push calls this project makes.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap value);
}
