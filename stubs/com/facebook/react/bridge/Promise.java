// Stand-in for React Native's Promise (the host program, which cannot run on this JVM):
// only the resolve/reject overloads this project calls.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String code, String message, Throwable throwable);
}
