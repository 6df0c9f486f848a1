package net.dravivel.nearby;

import android.net.wifi.aware.AttachCallback;

// Casts an untyped callback object to AttachCallback.
public abstract class AttachCallbacks {
    /**
     * Any other type throws ClassCastException, and null returns null.
     */
    public static AttachCallback asAttachCallback(Object callback) {
        return (AttachCallback) callback;
    }
}
