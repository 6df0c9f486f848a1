// Stand-in for React Native's PermissionAwareActivity (the host program, which cannot run on this JVM):
// only the member this project calls.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
