/*
 * Drives two WifiAwareModule instances, one per TestHost, through the Android Wi-Fi Aware APIs,
 * with the test playing the radio. Robolectric shadows supply the attach, the publish and
 * subscribe sessions and the ConnectivityManager callbacks. radio() rewires sendMessage so that a
 * discovery message from one session is logged in air and posted to the other side's
 * DiscoverySessionCallback. Tests configure a credential, start advertising or browsing, then
 * drive discovery, invitation and the data path by hand, with playNetwork answering the registered
 * network requests with loopback addresses. Socket-level tests connect to the publisher's port
 * directly and write framed or malformed bytes.
 */
package net.dravivel.nearby;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.aware.*;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.*;
import java.util.function.Consumer;

import net.dravivel.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiAwareManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Two devices: a publishes, b subscribes. The test plays the radio: discovery messages sent on one
 * side reach the other side's DiscoverySessionCallback, and the data path's network callbacks get a
 * WifiAwareNetworkInfo for loopback with the publisher's real port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiAwareModuleTest.AwareShadow.class)
public class WifiAwareModuleTest {
    /** Robolectric's attach posts to the given Handler; Android reads a null one as the main thread. */
    @Implements(WifiAwareManager.class)
    public static class AwareShadow extends ShadowWifiAwareManager {
        /**
         * Overrides only the Handler choice; the attach itself stays with Robolectric's shadow.
         */
        @Implementation @Override
        protected void attach(AttachCallback callback, Handler handler) {
            super.attach(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * The room and secret that both devices configure, so both derive the same service name and
     * seal with the same credential.
     */
    private static final String ROOM = "lab", SECRET = "correct-horse-battery";
    /**
     * HELLO goes from the subscriber to the publisher and READY back, in that order, as the air
     * log in the invite test shows.
     */
    private static final byte[] HELLO = "hello-v1".getBytes(UTF_8), READY = "ready-v1".getBytes(UTF_8);
    private final TestHost a = new TestHost("a"), b = new TestHost("b");
    /**
     * aHandle is how the subscriber sees device a, and bHandle is how the publisher sees device b.
     */
    private final PeerHandle aHandle = new PeerHandle(1), bHandle = new PeerHandle(2);
    /**
     * air holds every discovery message as text in send order; services holds each service name
     * passed to publish or subscribe.
     */
    private final List<String> air = new ArrayList<>(), services = new ArrayList<>();
    private WifiAwareModule pub, sub;
    private ShadowWifiAwareManager aware;
    private DiscoverySessionCallback pubCb, subCb;

    @Before
    public void radio() {
        WifiAwareManager manager = RuntimeEnvironment.getApplication().getSystemService(WifiAwareManager.class);
        aware = Shadow.extract(manager);
        // Records the callback and service name of each publish and subscribe before the shadow
        // handles them, so tests can later inject discovery events and messages.
        aware.setWifiAwareSession(new WifiAwareSession(manager, new Binder(), 1) {
            @Override public void publish(PublishConfig c, DiscoverySessionCallback cb, Handler h) {
                pubCb = cb; services.add(new String(c.mServiceName, UTF_8)); super.publish(c, cb, h);
            }
            @Override public void subscribe(SubscribeConfig c, DiscoverySessionCallback cb, Handler h) {
                subCb = cb; services.add(new String(c.mServiceName, UTF_8)); super.subscribe(c, cb, h);
            }
        });
        // A message sent by the publisher reaches the subscriber's callback as if it came from
        // aHandle.
        aware.setDiscoverySessionToPublish(new PublishDiscoverySession(manager, 1, 1) {
            @Override public void sendMessage(PeerHandle to, int id, byte[] m) { deliver(subCb, aHandle, m); }
        });
        // A message sent by the subscriber reaches the publisher's callback as if it came from
        // bHandle.
        aware.setDiscoverySessionToSubscribe(new SubscribeDiscoverySession(manager, 1, 2) {
            @Override public void sendMessage(PeerHandle to, int id, byte[] m) { deliver(pubCb, bHandle, m); }
        });
        pub = a.module("DraviVelWifiAware");
        sub = b.module("DraviVelWifiAware");
    }

    /**
     * Records the message even when the other side has no session yet, and then drops it. Delivery
     * is posted to the main looper, so it only arrives when the looper is idled, the way a message
     * would arrive later from the radio.
     */
    private void deliver(DiscoverySessionCallback to, PeerHandle from, byte[] message) {
        air.add(new String(message, UTF_8));
        if (to != null) new Handler(Looper.getMainLooper()).post(() -> to.onMessageReceived(from, message));
    }

    /**
     * Passes a TestHost.Result as the Promise and then idles the main looper, so any work the
     * method posted has run before the result is read.
     */
    private static TestHost.Result call(Consumer<Promise> method) {
        TestHost.Result result = new TestHost.Result();
        method.accept(result);
        TestHost.idle();
        return result;
    }

    /**
     * Leaves the module started under the shared credential. The code is passed as the assertion
     * message, so a failed start shows its error code.
     */
    private void begin(WifiAwareModule module, boolean advertise) {
        assertNull(call(p -> module.configureCredential(ROOM, SECRET, p)).code);
        aware.setSessionDetached(true); // the shadow attaches once; each device attaches on its own
        TestHost.Result started = call(p -> { if (advertise) module.startAdvertising(null, p); else module.startBrowsing(null, p); });
        assertTrue(started.settled);
        assertNull(started.message, started.code);
    }

    /**
     * Flattens each event into peerId:value; a missing value appears as "null" because of the
     * string concatenation.
     */
    private static List<String> events(TestHost host, String event, String key) {
        List<String> found = new ArrayList<>();
        for (ReadableMap map : host.events("wifiAware:" + event)) found.add(map.getString("peerId") + ":" + map.getString(key));
        return found;
    }

    /**
     * Fails the test if the condition is still false after 10 seconds.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        assertTrue(TestHost.await(10_000, condition));
    }

    /** The registered data-path requests, the publisher's (the one with a port) first. */
    private static List<Map.Entry<NetworkCallback, WifiAwareNetworkSpecifier>> requests() {
        // Robolectric keeps the registered callbacks in a static map, read here by reflection; the
        // NetworkRequest inside each registration carries the module's WifiAwareNetworkSpecifier.
        Map<NetworkCallback, Object> registered = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        List<Map.Entry<NetworkCallback, WifiAwareNetworkSpecifier>> found = new ArrayList<>();
        registered.forEach((callback, registration) -> found.add(Map.entry(callback, (WifiAwareNetworkSpecifier)
            ReflectionHelpers.<NetworkRequest>getField(registration, "request").getNetworkSpecifier())));
        // Sorts by descending port: the publisher's request names its listening port, and the
        // subscriber's has 0, so the publisher's request comes first.
        found.sort(Comparator.comparingInt(e -> -e.getValue().port));
        return found;
    }

    /** Plays the data path as the radio would: each side learns its peer's loopback address, the subscriber also the port. */
    private static void playNetwork(int port) throws Exception {
        Inet6Address loopback = (Inet6Address) InetAddress.getByName("::1");
        // Each request gets its own Network, numbered from 100.
        int id = 100;
        for (Map.Entry<NetworkCallback, WifiAwareNetworkSpecifier> request : requests()) {
            Network network = ShadowNetwork.newInstance(id++);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            // The subscriber's request (port 0) is told the publisher's port; the publisher's
            // request gets 0, because it does not need the peer's port.
            int peerPort = request.getValue().port == 0 ? port : 0;
            ((ShadowNetworkCapabilities) Shadow.extract(capabilities)).setTransportInfo(new WifiAwareNetworkInfo(loopback, peerPort, 6, List.of()));
            // onAvailable comes before onCapabilitiesChanged, the order in which the platform
            // reports a new network.
            request.getKey().onAvailable(network);
            request.getKey().onCapabilitiesChanged(network, capabilities);
        }
    }

    /**
     * times counts the connected events seen so far on each side, so a reconnect passes 2.
     */
    private void connect(int times) throws Exception {
        subCb.onServiceDiscovered(aHandle, new byte[0], List.of());
        // The invite sends HELLO; idling then lets READY come back and both sides register their
        // data-path requests.
        assertNull(call(p -> sub.invite("nan-1", p)).code);
        TestHost.idle();
        // The first request is the publisher's, so its port is the one handed to the subscriber.
        playNetwork(requests().get(0).getValue().port);
        await(() -> Collections.frequency(events(a, "stateChange", "state"), "nan-1:connected") == times
            && Collections.frequency(events(b, "stateChange", "state"), "nan-1:connected") == times);
    }

    private static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }

    private static String state(WifiAwareModule module) {
        // The resolved value is a map whose state field holds the capability state.
        return ((ReadableMap) call(module::getCapabilityState).value).getString("state");
    }

    @Test
    public void capabilityFollowsVersionFeatureAndAvailability() {
        assertEquals("ready", state(pub));
        assertEquals(true, call(pub::isAvailable).value);
        aware.setAvailable(false);
        // Wi-Fi Aware being reported unavailable maps to a temporary state, not to unsupported.
        assertEquals("temporarily-unavailable", state(pub));
        assertEquals(false, call(pub::isAvailable).value);
        aware.setAvailable(true);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false);
        assertEquals("unsupported", state(pub));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true);
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT set to Android P, the module reports unsupported even though the feature
        // flag is on; the finally block restores the real level so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("unsupported", state(pub));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** configureCredential and its error paths: a bad or missing credential, or a foreign service. */
    @Test
    public void credentialIsCheckedAndGatesStart() {
        // Starting before any credential is configured is rejected.
        assertEquals("credential_invalid", call(p -> pub.startAdvertising(null, p)).code);
        // A blank room and a short secret are rejected with the same code.
        assertEquals("credential_invalid", call(p -> pub.configureCredential(" ", SECRET, p)).code);
        assertEquals("credential_invalid", call(p -> pub.configureCredential(ROOM, "short", p)).code);
        TestHost.Result ok = call(p -> pub.configureCredential(ROOM, SECRET, p));
        assertTrue(ok.settled);
        assertNull(ok.code);
        // A service name other than the one derived from the credential is refused.
        assertEquals("credential_invalid", call(p -> pub.startBrowsing("dravivel-other", p)).code);
    }

    @Test
    public void advertiseAndBrowseUnderTheDerivedServiceFindThePeer() throws Exception {
        begin(pub, true);
        begin(sub, false);
        // The expected service name is rebuilt here independently: SHA-256 over the pipe-joined
        // label, transport, room and secret.
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(("dravivel-discovery-v1|wifi-aware|" + ROOM + "|" + SECRET).getBytes(UTF_8));
        // %064x pads the hash to 64 hex digits, so leading zero bytes are kept before the first 24
        // characters are taken.
        String service = "dravivel-" + String.format("%064x", new BigInteger(1, digest)).substring(0, 24);
        // Publisher and subscriber both used the derived name.
        assertEquals(List.of(service, service), services);
        subCb.onServiceDiscovered(aHandle, new byte[0], List.of());
        // The discovered peer has no name because the service-specific info is empty.
        assertEquals(List.of("nan-1:null"), events(b, "peerFound", "name"));
    }

    @Test
    public void inviteBuildsTheDataPathAndConnectsBothSides() throws Exception {
        begin(pub, true);
        begin(sub, false);
        connect(1);
        assertEquals(List.of("hello-v1", "ready-v1"), air);
        assertEquals(List.of("nan-1:null"), events(a, "invitation", "name"));
        // The subscriber reports connecting twice, before it reports connected.
        assertEquals(List.of("nan-1:connecting", "nan-1:connecting", "nan-1:connected"), events(b, "stateChange", "state"));
        List<Map.Entry<NetworkCallback, WifiAwareNetworkSpecifier>> requests = requests();
        assertEquals(2, requests.size());
        // Both sides put the same 32-character passphrase in their specifiers; the subscriber's
        // specifier has no port.
        assertEquals(32, requests.get(0).getValue().passphrase.length());
        assertEquals(requests.get(0).getValue().passphrase, requests.get(1).getValue().passphrase);
        assertEquals(0, requests.get(1).getValue().port);
    }

    @Test
    public void sendArrivesOnTheOtherSideBothWays() throws Exception {
        begin(pub, true);
        begin(sub, false);
        connect(1);
        byte[] big = new byte[200_000]; // more than one 64 KiB socket read
        new Random(7).nextBytes(big);
        sub.send("nan-1", b64(big));
        pub.send("nan-1", b64("hi".getBytes(UTF_8)));
        // One data event per side shows the 200,000 bytes arrive as a single message even though
        // the socket read them in pieces.
        await(() -> a.events("wifiAware:data").size() == 1 && b.events("wifiAware:data").size() == 1);
        assertEquals(b64(big), a.events("wifiAware:data").get(0).getString("data"));
        assertEquals(b64("hi".getBytes(UTF_8)), b.events("wifiAware:data").get(0).getString("data"));
    }

    @Test
    public void disconnectStopAndPauseEndTheSession() throws Exception {
        begin(pub, true);
        begin(sub, false);
        connect(1);
        // A disconnect started on the subscriber is reported as disconnected on both sides.
        call(p -> sub.disconnect("nan-1", p));
        await(() -> events(a, "stateChange", "state").contains("nan-1:disconnected")
            && events(b, "stateChange", "state").contains("nan-1:disconnected"));
        // The radio then ends the data path, and the publisher releases its request too.
        for (Map.Entry<NetworkCallback, WifiAwareNetworkSpecifier> request : requests()) request.getKey().onLost(ShadowNetwork.newInstance(100));
        // Both requests are unregistered once the network is lost, so the same pair can connect
        // again.
        assertTrue(requests().isEmpty());
        // The reconnect brings the connected count on each side to two.
        connect(2);
        assertTrue(call(pub::stop).settled);
        // Stopping the publisher ends the second connection, giving the subscriber its second
        // disconnected.
        await(() -> Collections.frequency(events(b, "stateChange", "state"), "nan-1:disconnected") == 2);
        // After stop, the publisher's credential is gone and start is rejected again.
        assertEquals("credential_invalid", call(p -> pub.startAdvertising(null, p)).code);
        b.context.onHostPause(); // no peer left: the radio stops and the credential is cleared
        assertEquals("credential_invalid", call(p -> sub.startBrowsing(null, p)).code);
    }

    /** A stop while the attach is still pending: the late session is closed unused and the start rejects. */
    @Test
    public void stopBeforeAttachCompletesLeavesNoSession() {
        assertNull(call(p -> pub.configureCredential(ROOM, SECRET, p)).code);
        aware.setSessionDetached(true);
        TestHost.Result started = new TestHost.Result();
        // The start is left pending: stop is called before idling lets the attach callback run.
        pub.startAdvertising(null, started);
        pub.stop(null);
        TestHost.idle();
        // The start rejects with publish_failed, and services stays empty, so publish was never
        // called on the late session.
        assertEquals("publish_failed", started.code);
        assertTrue(services.isEmpty());
    }

    /** A second guest's socket from an address not yet mapped goes to the data path still waiting. */
    @Test
    public void secondGuestsSocketKeepsTheFirstGuest() throws Exception {
        begin(pub, true);
        // The test plays the first guest: a HELLO from bHandle, then a direct socket to the
        // publisher's port without playNetwork.
        pubCb.onMessageReceived(bHandle, HELLO);
        int port = requests().get(0).getValue().port;
        try (Socket first = new Socket(InetAddress.getLoopbackAddress(), port)) {
            await(() -> events(a, "stateChange", "state").contains("nan-1:connected"));
            // A second HELLO from a new handle opens a second pending data path.
            pubCb.onMessageReceived(new PeerHandle(3), HELLO);
            try (Socket second = new Socket(InetAddress.getLoopbackAddress(), port)) {
                await(() -> events(a, "stateChange", "state").contains("nan-2:connected"));
                // The second socket becomes nan-2 and nan-1 stays connected, with no disconnect in
                // between.
                assertEquals(List.of("nan-1:connected", "nan-2:connected"), events(a, "stateChange", "state"));
            }
        }
    }

    @Test
    public void frameDecoderUndoesTheWritersFraming() {
        // A limit of 8 payload bytes per frame; each frame is a 4-byte big-endian length followed
        // by the payload.
        FrameDecoder decoder = new FrameDecoder(8);
        // Two whole frames, then the first two bytes of the next length header, which the decoder
        // keeps.
        byte[] read = {0, 0, 0, 2, 'a', 'b', 0, 0, 0, 1, 'c', 0, 0};
        List<byte[]> frames = decoder.feed(read, read.length);
        assertEquals(2, frames.size());
        assertArrayEquals("ab".getBytes(UTF_8), frames.get(0));
        assertArrayEquals("c".getBytes(UTF_8), frames.get(1));
        // Together with the kept 0, 0, the bytes 0, 3 give length 3; x and y are only part of that
        // payload, so no frame is produced yet.
        assertTrue(decoder.feed(new byte[]{0, 3, 'x', 'y'}, 4).isEmpty());
        // Only the first byte is used because the given length is 1, so z completes xyz and the
        // trailing 9s are ignored.
        frames = decoder.feed(new byte[]{'z', 9, 9}, 1);
        assertEquals(1, frames.size());
        assertArrayEquals("xyz".getBytes(UTF_8), frames.get(0));
        // A zero-length frame and a length of 9, one over the limit, are both rejected.
        assertThrows(IllegalArgumentException.class, () -> new FrameDecoder(8).feed(new byte[4], 4));
        assertThrows(IllegalArgumentException.class, () -> new FrameDecoder(8).feed(new byte[]{0, 0, 0, 9}, 4));
    }

    /**
     * Seals the text the way a peer would under the given secret and adds the 4-byte big-endian
     * length prefix that FrameDecoder expects.
     */
    private static byte[] framed(String secret, String text) {
        NearbyReplayGuard guard = new NearbyReplayGuard("wifi-aware", 262_144, null, 512, 86_400_000L, 300_000L,
            System::currentTimeMillis, null);
        guard.updateCredential(ROOM, secret);
        byte[] sealed = guard.seal(text.getBytes(UTF_8));
        return ByteBuffer.allocate(sealed.length + 4).putInt(sealed.length).put(sealed).array();
    }

    /** The test is the subscriber: a frame under another secret is dropped, an oversized length closes the socket. */
    @Test
    public void foreignAndMalformedFramesOverTheSocket() throws Exception {
        begin(pub, true);
        pubCb.onMessageReceived(bHandle, HELLO);
        int port = requests().get(0).getValue().port;
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            // The frame sealed under another secret is dropped quietly: only the later frame
            // raises a data event, and the socket stays open.
            out.write(framed("another-secret-entirely", "foreign"));
            out.write(framed(SECRET, "ok"));
            await(() -> a.events("wifiAware:data").size() == 1);
            assertEquals(b64("ok".getBytes(UTF_8)), a.events("wifiAware:data").get(0).getString("data"));
            // A length prefix of 0x7f000000 is far past the frame limit.
            out.write(new byte[]{0x7f, 0, 0, 0});
            InputStream in = socket.getInputStream();
            // The publisher closes the socket, so the read sees end of stream.
            assertEquals(-1, in.read());
            await(() -> events(a, "stateChange", "state").contains("nan-1:disconnected"));
            // The bad frame is reported once as malformed_frame, and no further data event was
            // raised.
            assertEquals(List.of("nan-1:malformed_frame"), events(a, "error", "code"));
            assertEquals(1, a.events("wifiAware:data").size());
        }
    }

    @Test
    public void readyWithoutAValidPortReportsMissingPort() throws Exception {
        begin(sub, false);
        subCb.onServiceDiscovered(aHandle, new byte[0], List.of());
        // READY comes straight after discovery, so the subscriber registers its request without an
        // invite.
        subCb.onMessageReceived(aHandle, READY);
        // The publisher's port is given as 0, so the subscriber has no port to connect to and
        // reports data_path_missing_port.
        playNetwork(0);
        assertEquals(List.of("nan-1:data_path_missing_port"), events(b, "error", "code"));
    }
}
