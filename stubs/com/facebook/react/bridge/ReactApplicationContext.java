// Stand-in for React Native's ReactApplicationContext (the host program, which cannot run on this JVM):
// only the members this project calls, plus public hooks through which a host or test drives the
// activity lifecycle and plays the JavaScript side that receives events.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactApplicationContext extends ContextWrapper {
    // Copy-on-write: each loop below walks a snapshot, so listeners may remove themselves mid-call.
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter = this::deliverEvent;
    private volatile BiConsumer<String, Object> eventListener;
    private volatile Activity currentActivity;
    private volatile boolean destroyed;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.remove(listener);
    }

    // Host side: the activity came to the foreground.
    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    // Host side: the activity went to the background.
    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    // Host side: the activity is gone; once the listeners have run, hasActiveReactInstance() is false
    // (React Native still delivers events that listeners emit while handling onHostDestroy).
    public void onHostDestroy() {
        currentActivity = null;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
        destroyed = true;
    }

    public boolean hasActiveReactInstance() {
        return !destroyed;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    // Runs now when called on the main thread, otherwise posts to the main looper.
    public void runOnUiQueueThread(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() == main) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> moduleInterface) {
        if (moduleInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) deviceEventEmitter;
        }
        throw new IllegalArgumentException("No JavaScript module stand-in for " + moduleInterface.getName());
    }

    // Whoever plays JavaScript receives every emitted (eventName, data) here; with none set, events are dropped.
    public void setEventListener(BiConsumer<String, Object> listener) {
        eventListener = listener;
    }

    private void deliverEvent(String eventName, Object data) {
        BiConsumer<String, Object> listener = eventListener;
        if (listener != null) {
            listener.accept(eventName, data);
        }
    }
}
