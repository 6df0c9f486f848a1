/*
 * Drives two simulated devices through a whole Nearby session under Robolectric, printing each
 * event and how each promise settles. It registers a Play services package, builds each device's
 * modules from both packages, and then calls bridge methods in the order a JavaScript app would:
 * capability checks, credentials, advertise and browse, invite and accept, one send, then stop.
 * Each step reads the peer id it needs from the latest recorded event, so the order is fixed:
 * invite needs B's peerFound, accept needs A's invitation, and send needs B's stateChange.
 */
package net.dravivel;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import com.facebook.react.bridge.*;
import java.lang.reflect.Method;
import java.util.*;
import net.dravivel.nearby.NearbyPackage;
import net.dravivel.smb.SmbPackage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: an example that plays the React Native host of two devices, A and B, and their
 * JavaScript side, printing every event and promise result. Run: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Keyed by device letter, a space and the event name. A later event with the same key
     * overwrites the earlier one, so each step reads only the newest payload.
     */
    private final Map<String, ReadableMap> last = new HashMap<>(); // "A nearby:data" -> payload
    /**
     * Every context that device creates is kept here, so run can destroy them all at the end.
     */
    private final List<ReactApplicationContext> contexts = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Registers an empty package under the Play services name with Robolectric's package
        // manager, so a package lookup for that name finds it installed.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        System.out.println("host: com.google.android.gms installed, so Play services count as present");
        Map<String, NativeModule> a = device("A"), b = device("B");
        for (String m : a.keySet()) {
            // Asks every module except DraviVelSmb for getCapabilityState, in the order the
            // packages listed them, because the map keeps insertion order.
            if (!m.equals("DraviVelSmb")) call("A", a.get(m), "getCapabilityState");
        }
        NativeModule na = a.get("DraviVelNearbyConnections"), nb = b.get("DraviVelNearbyConnections");
        call("A", na, "configureCredential", "demo-room", "demo-secret-123");
        call("B", nb, "configureCredential", "demo-room", "demo-secret-123");
        // The (Object) cast makes the varargs array hold one null argument, rather than passing a
        // null array.
        call("A", na, "startAdvertising", (Object) null);
        call("B", nb, "startBrowsing", (Object) null);
        call("B", nb, "invite", last.get("B nearby:peerFound").getString("peerId"));
        call("A", na, "accept", last.get("A nearby:invitation").getString("peerId"));
        byte[] sent = "hello from B".getBytes("UTF-8");
        // The bytes cross the bridge as Base64 with NO_WRAP, and A's data event is decoded with
        // the same flag, so the bytes can be compared exactly.
        call("B", nb, "send", last.get("B nearby:stateChange").getString("peerId"), Base64.encodeToString(sent, Base64.NO_WRAP));
        byte[] got = Base64.decode(last.get("A nearby:data").getString("data"), Base64.NO_WRAP);
        System.out.println("A received \"" + new String(got, "UTF-8") + "\", same bytes as B sent: " + Arrays.equals(got, sent));
        call("A", na, "stop");
        call("B", nb, "stop");
        System.out.println("host: both apps closed (onHostDestroy), so every module stops");
        contexts.forEach(ReactApplicationContext::onHostDestroy);
    }

    /** One device: a ReactApplicationContext over the application, its modules as the packages create them. */
    @SuppressWarnings("unchecked")
    private Map<String, NativeModule> device(String d) {
        // Both devices wrap the same Robolectric application, so unlike TestHost they share one
        // SharedPreferences store.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        contexts.add(context);
        context.setEventListener((name, data) -> {
            // The cast assumes every emitted payload is a ReadableMap.
            last.put(d + " " + name, (ReadableMap) data);
            System.out.println(d + " event " + name + " " + data);
        });
        List<NativeModule> modules = new ArrayList<>(new NearbyPackage().createNativeModules(context));
        modules.addAll(new SmbPackage().createNativeModules(context));
        Map<String, NativeModule> byName = new LinkedHashMap<>();
        // If two modules reported the same name, the later one would replace the earlier in this
        // map.
        for (NativeModule m : modules) byName.put(m.getName(), m);
        System.out.println(d + " modules " + byName.keySet());
        return byName;
    }

    /** Calls a @ReactMethod as the JavaScript bridge does, passing a promise that prints how it settles. */
    private void call(String d, NativeModule module, String method, Object... args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            // Only methods that carry @ReactMethod count, and the first match by name is the only
            // one invoked.
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) continue;
            // Pads the arguments with nulls up to the parameter count. For example, one argument
            // passed to a two-parameter method becomes [arg, null], and the promise then fills the
            // second slot.
            Object[] all = Arrays.copyOf(args, m.getParameterCount());
            String label = d + " " + module.getName() + "." + method;
            // A promise is added only when the method takes more parameters than were given, and
            // it goes directly after the given arguments.
            if (all.length > args.length) all[args.length] = new Promise() {
                public void resolve(Object v) { System.out.println(label + " resolved " + v); }
                public void reject(String c, String msg) { System.out.println(label + " rejected " + c + ": " + msg); }
                // Both Throwable overloads print in the message form: the two-argument one uses
                // the Throwable's message, and the three-argument one ignores the Throwable.
                public void reject(String c, Throwable t) { reject(c, t.getMessage()); }
                public void reject(String c, String msg, Throwable t) { reject(c, msg); }
            };
            m.invoke(module, all);
            shadowOf(Looper.getMainLooper()).idle(); // callbacks of the Nearby stand-in and of Tasks run here
            return;
        }
        // Reached only when no annotated method of that name exists on the module's class.
        throw new NoSuchMethodException(module.getName() + "." + method);
    }
}
