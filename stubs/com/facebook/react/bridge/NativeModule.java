// Stand-in for React Native's NativeModule (the host program, which cannot run on this JVM):
// only the members this project calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    // The host calls this when it tears the module down.
    void invalidate();
}
