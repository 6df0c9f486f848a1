/*
 * Tests small helpers: the detector factory and interface finder in HotspotInterfaces, the type
 * factories in app.typeinfo, and AttachCallbacks.asAttachCallback. qualifying recomputes from
 * java.net which interfaces the rules admit, so the interface tests compare the helpers with the
 * machine they run on, not with fixed names. The detector test wraps the factory that was
 * installed on WebRTC's NetworkMonitor, which lets it record what the built detector reports while
 * still forwarding every call to WebRTC's observer.
 */
package net.dravivel.nearby;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.wifi.aware.AttachCallback;

import app.typeinfo.*;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.*;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KType;

import net.dravivel.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.NetworkChangeDetector;
import org.webrtc.NetworkChangeDetector.ConnectionType;
import org.webrtc.NetworkChangeDetector.NetworkInformation;
import org.webrtc.NetworkChangeDetectorFactory;
import org.webrtc.NetworkMonitor;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /** What the rules admit on this machine, from java.net: name -> IPv4 addresses, in enumeration order. */
    static Map<String, List<String>> qualifying() throws Exception {
        Map<String, List<String>> found = new LinkedHashMap<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // An interface qualifies if it is up, is not loopback, and its name does not start
            // with lo, dummy, rmnet, tun, ccmni or p2p.
            if (!ni.isUp() || ni.isLoopback() || ni.getName().matches("(lo|dummy|rmnet|tun|ccmni|p2p).*")) continue;
            List<String> v4 = new ArrayList<>();
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) v4.add(a.getHostAddress());
            // An interface left with no qualifying address is dropped entirely.
            if (!v4.isEmpty()) found.put(ni.getName(), v4);
        }
        return found;
    }

    static List<String> addresses(NetworkInformation n) throws Exception {
        List<String> out = new ArrayList<>();
        // Turns the raw address bytes back into dotted text so they can be compared with
        // qualifying.
        for (NetworkChangeDetector.IPAddress a : n.ipAddresses) out.add(InetAddress.getByAddress(a.address).getHostAddress());
        return out;
    }

    static List<String> names(List<?> networks) {
        List<String> out = new ArrayList<>();
        for (Object n : networks) out.add(((NetworkInformation) n).name);
        return out;
    }

    @Test
    public void installedFactoryBuildsDetectorThatAddsUnlistedInterface() throws Exception {
        Context ctx = new TestHost("a").context;
        // The factory is expected to be set on NetworkMonitor's private field, which is then read
        // back by reflection.
        HotspotInterfaces.installDetectorFactory(ctx);
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        Field field = NetworkMonitor.class.getDeclaredField("networkChangeDetectorFactory");
        field.setAccessible(true);
        NetworkChangeDetectorFactory installed = (NetworkChangeDetectorFactory) field.get(monitor);
        List<NetworkInformation> reported = new ArrayList<>();
        // A one-slot array, so the lambda can hand out the detector it built.
        NetworkChangeDetector[] built = new NetworkChangeDetector[1];
        // Records what the installed factory's detector reports to WebRTC's observer.
        monitor.setNetworkChangeDetectorFactory((obs, c) -> built[0] = installed.create(new NetworkChangeDetector.Observer() {
            @Override public void onConnectionTypeChanged(ConnectionType t) { obs.onConnectionTypeChanged(t); }
            @Override public void onNetworkConnect(NetworkInformation n) { reported.add(n); obs.onNetworkConnect(n); }
            @Override public void onNetworkDisconnect(long h) { obs.onNetworkDisconnect(h); }
            @Override public void onNetworkPreference(List<ConnectionType> t, int p) { obs.onNetworkPreference(t, p); }
        }, c));
        // Starting monitoring makes NetworkMonitor call the wrapping factory, which fills built
        // and reported.
        monitor.startMonitoring(ctx, "");
        try {
            assertTrue(built[0] instanceof HotspotAwareNetworkDetector);
            // WebRTC's own detector lists nothing on Robolectric's networks, so only the extra one.
            Map<String, List<String>> q = qualifying();
            // Expects at most one extra network: the first qualifying interface, or none at all.
            List<String> expected = q.isEmpty() ? List.of() : List.of(q.keySet().iterator().next());
            assertEquals(expected, names(reported));
            List<?> active = built[0].getActiveNetworkList();
            assertEquals(expected, names(active));
            // Each active network must carry exactly that interface's qualifying IPv4 addresses,
            // in order.
            for (Object n : active) assertEquals(q.get(expected.get(0)), addresses((NetworkInformation) n));
        } finally {
            // Stops the shared monitor even if an assertion fails, so it does not keep running
            // into later tests.
            monitor.stopMonitoring();
        }
    }

    @Test
    public void filtersSkipPrefixedLoopbackLinkLocalAndReportedNames() throws Exception {
        Map<String, List<String>> q = qualifying();
        Set<String> reported = new HashSet<>();
        List<String> found = new ArrayList<>();
        NetworkInformation n;
        // Each call should return an interface not yet in reported, and adding its name excludes
        // it next time. The size bound stops a finder that keeps returning names, so the final
        // comparison fails instead of looping forever.
        while (found.size() <= q.size() && (n = HotspotInterfaces.findUnreportedInterface(reported)) != null) {
            assertEquals(q.get(n.name), addresses(n));
            found.add(n.name);
            reported.add(n.name);
        }
        // The names must come in the same enumeration order that qualifying produced.
        assertEquals(new ArrayList<>(q.keySet()), found);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void typeFactoriesReturnTheirClassesKType() {
        // Without kotlin-reflect a KType is its classifier, nullability and (no) arguments.
        Object[][] cases = {
            {StringTypeFactory.INSTANCE, String.class, false}, {StringTypeFactoryAlt.INSTANCE, String.class, false},
            {StringTypeFactoryExt.INSTANCE, String.class, false}, {StringTypeFactoryOpt.INSTANCE, String.class, false},
            {NullableStringTypeFactory.INSTANCE, String.class, true},
            {FileSystemUploadOptionsTypeFactory.INSTANCE, expo.modules.filesystem.FileSystemUploadOptions.class, false},
            {RelocatingOptionsTypeFactory.INSTANCE, expo.modules.filesystem.RelocatingOptions.class, false},
        };
        for (Object[] c : cases) {
            KType type = ((Function0<KType>) c[0]).invoke();
            // The classifier must be the KClass of the expected Java class, for example String for
            // every String factory.
            assertEquals(Reflection.getOrCreateKotlinClass((Class<?>) c[1]), type.getClassifier());
            // Only NullableStringTypeFactory is expected to be marked nullable.
            assertEquals(c[2], type.isMarkedNullable());
            assertTrue(type.getArguments().isEmpty());
        }
    }

    @Test
    public void asAttachCallbackPassesCallbacksAndNullRejectsOthers() {
        AttachCallback callback = new AttachCallback() {};
        // An AttachCallback passes through as the same object, null maps to null, and any other
        // type throws ClassCastException.
        assertSame(callback, AttachCallbacks.asAttachCallback(callback));
        assertNull(AttachCallbacks.asAttachCallback(null));
        assertThrows(ClassCastException.class, () -> AttachCallbacks.asAttachCallback("callback"));
    }
}
