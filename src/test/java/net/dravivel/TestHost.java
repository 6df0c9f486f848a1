package net.dravivel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dravivel.nearby.NearbyPackage;
import net.dravivel.smb.SmbPackage;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the React Native host for tests: one device is a ReactApplicationContext over its own
 * storage, whose modules come from the packages, and whose emitted events are recorded here as
 * the JavaScript side would receive them.
 */
public final class TestHost {
    public final ReactApplicationContext context;
    public final List<Map.Entry<String, Object>> events = new ArrayList<>();

    public TestHost(String device) {
        context = new ReactApplicationContext(new DeviceStorage(RuntimeEnvironment.getApplication(), device));
        context.setEventListener((name, data) -> {
            synchronized (events) {
                events.add(Map.entry(name, data));
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        List<NativeModule> modules = new ArrayList<>(new NearbyPackage().createNativeModules(context));
        modules.addAll(new SmbPackage().createNativeModules(context));
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new IllegalArgumentException(name);
    }

    /** The payloads of the events with this name, oldest first. */
    public List<ReadableMap> events(String name) {
        List<ReadableMap> found = new ArrayList<>();
        synchronized (events) {
            for (Map.Entry<String, Object> event : events) {
                if (event.getKey().equals(name)) found.add((ReadableMap) event.getValue());
            }
        }
        return found;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to timeoutMs, idling the main looper, until the condition holds. */
    public static boolean await(long timeoutMs, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    /** A promise that records how it was settled. */
    public static final class Result implements Promise {
        public volatile boolean settled;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override public void resolve(Object value) { this.value = value; settled = true; }
        @Override public void reject(String code, String message) { settle(code, message); }
        @Override public void reject(String code, Throwable error) { settle(code, error == null ? null : error.getMessage()); }
        @Override public void reject(String code, String message, Throwable error) { settle(code, message); }

        private void settle(String code, String message) {
            this.code = code;
            this.message = message;
            settled = true;
        }
    }

    /** Gives each device its own SharedPreferences, as two phones would have. */
    private static final class DeviceStorage extends ContextWrapper {
        private final String device;

        DeviceStorage(Context base, String device) {
            super(base);
            this.device = device;
        }

        @Override public Context getApplicationContext() { return this; }

        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences(device + "-" + name, mode);
        }
    }
}
