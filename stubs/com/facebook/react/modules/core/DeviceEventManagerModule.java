// Stand-in for React Native's DeviceEventManagerModule (the host program, which cannot run on this JVM):
// only the nested emitter interface this project calls.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
