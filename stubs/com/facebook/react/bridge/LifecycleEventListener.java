// Stand-in for React Native's LifecycleEventListener (the host program, which cannot run on this JVM):
// only the members this project calls.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
