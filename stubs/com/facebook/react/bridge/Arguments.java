// Stand-in for React Native's Arguments (the host program, which cannot run on this JVM):
// only the factories this project calls.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
