// Stand-in for React Native's PermissionListener (the host program, which cannot run on this JVM):
// only the callback this project implements.
package com.facebook.react.modules.core;

public interface PermissionListener {
    // Returns true when this listener handled the result.
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
