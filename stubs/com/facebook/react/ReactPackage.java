// Stand-in for React Native's ReactPackage (the host program, which cannot run on this JVM):
// only the members this project calls.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    // Real React Native lists ViewManagers here; this project supplies none, so the element type is left open.
    List<?> createViewManagers(ReactApplicationContext reactContext);
}
