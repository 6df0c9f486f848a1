/*
 * Drives the people discovery module through Robolectric shadows of Bluetooth LE, GATT, Wi-Fi
 * Aware, the package manager and permissions, with the test acting as radios and remote peers.
 * device() chooses whether Play services and BLE exist, start() builds a module on a TestHost and
 * checks its start result, and sight() feeds a scan result for the people service, then connects a
 * GATT whose token characteristic holds what the host module's server answers. Modules made
 * through module() are recorded so stopAll can stop them after each test, since the Nearby medium
 * and PeerRegistry outlive a test. Outcomes are read from the sighting, lost and status events
 * each host recorded.
 */
package net.dravivel.nearby;

import static android.Manifest.permission.*;
import static android.bluetooth.BluetoothGatt.GATT_FAILURE;
import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.aware.*;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import net.dravivel.TestHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPeerHandle;
import org.robolectric.shadows.ShadowWifiAwareManager;

/** DraviVelPeopleDiscovery as NearbyPackage creates it; the tests play the radios and the peers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeopleDiscoveryModuleTest.Aware.class)
public class PeopleDiscoveryModuleTest {
    static final String N = "DraviVelPeopleDiscovery", SEEN = "dravivelPeopleDiscoverySighting",
            LOST = "dravivelPeopleDiscoveryLost", STATUS = "dravivelPeopleDiscoveryStatus";
    /**
     * Three distinct 22-character tokens, plus an invitation that hosts can advertise in place of
     * a token.
     */
    static final String TA = "a".repeat(22), TB = "b".repeat(22), TC = "c".repeat(22), INV = "dravivel-nearby:join-me";
    /**
     * Granted or denied together; requestPermission asks for all four.
     */
    static final String[] PERMS = {BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT, NEARBY_WIFI_DEVICES};

    /** Android attaches on the main looper when no handler is given (the shadow needs one); subscribe callbacks are kept so the test plays the peer. */
    @Implements(WifiAwareManager.class)
    public static class Aware extends ShadowWifiAwareManager {
        /**
         * Holds only the latest subscribe callback; each subscribe replaces it, so a test saves
         * the old one before restarting.
         */
        static DiscoverySessionCallback subscriber;

        @Implementation @Override protected void attach(AttachCallback cb, Handler h) {
            // Substitutes a main-looper handler when the module passes none.
            super.attach(cb, h != null ? h : new Handler(Looper.getMainLooper()));
        }

        @Implementation @Override protected void subscribe(int id, Looper l, SubscribeConfig c, DiscoverySessionCallback cb) {
            subscriber = cb;
            super.subscribe(id, l, c, cb);
        }
    }

    /**
     * Records the last request and counts requests without answering; tests call the saved
     * listener themselves.
     */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        String[] asked;
        int code, requests;
        PermissionListener listener;

        @Override public void requestPermissions(String[] p, int c, PermissionListener l) {
            asked = p; code = c; listener = l; requests++;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    final WifiAwareManager wam = app.getSystemService(WifiAwareManager.class);
    final List<PeopleDiscoveryModule> modules = new ArrayList<>();

    /**
     * Aware is off unless a test turns it on.
     */
    @Before public void noAware() { shadowOf(wam).setAvailable(false); }

    /** The Nearby medium is JVM-wide: every module stops. */
    @After public void stopAll() {
        modules.forEach(m -> m.stop(null));
        // PeerRegistry is static, so its peers are cleared here or a later handoff test would see
        // them.
        PeerRegistry.clearPeers();
        TestHost.idle();
    }

    /**
     * Installs Play services only when gms is true and never removes it, so device(false, ...)
     * after device(true, ...) leaves it installed; permissions are granted each time.
     */
    void device(boolean gms, boolean ble) {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.gms";
        if (gms) shadowOf(app.getPackageManager()).installPackage(p);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(adapter).setEnabled(ble);
        shadowOf(app).grantPermissions(PERMS);
    }

    PeopleDiscoveryModule module(TestHost h) {
        PeopleDiscoveryModule m = h.module(N);
        modules.add(m);
        return m;
    }

    PeopleDiscoveryModule start(TestHost h, String scan, String token) {
        PeopleDiscoveryModule m = module(h);
        TestHost.Result r = new TestHost.Result();
        m.start(scan, token, r);
        TestHost.idle();
        // The start result echoes the scan id and always has a ble entry, even on a device without
        // BLE.
        assertEquals(scan, ((ReadableMap) r.value).getString("scanId"));
        assertNotNull(((ReadableMap) r.value).getMap("sources").getMap("ble"));
        return m;
    }

    static List<String> col(TestHost h, String event, String key) {
        List<String> out = new ArrayList<>();
        for (ReadableMap e : h.events(event)) out.add(e.getString(key));
        return out;
    }

    static List<String> statuses(TestHost h) {
        List<String> out = new ArrayList<>();
        // Each status is written as "source:state", e.g. "ble:scanning".
        for (ReadableMap e : h.events(STATUS)) out.add(e.getString("source") + ":" + e.getString("state"));
        return out;
    }

    static BluetoothGattServer server(PeopleDiscoveryModule m) throws Exception {
        // The radio's handle on the module's server: Robolectric keeps no list of opened GATT servers.
        Field f = PeopleDiscoveryModule.class.getDeclaredField("bleGattServer");
        f.setAccessible(true);
        // The GATT server the module opened, read from its private field.
        return (BluetoothGattServer) f.get(m);
    }

    ShadowBluetoothLeScanner scanner() { return shadowOf(adapter.getBluetoothLeScanner()); }

    /** The host's GATT server answers a read of its token characteristic. */
    byte[] read(PeopleDiscoveryModule host) throws Exception {
        BluetoothGattServer s = server(host);
        // Sends a read request for the token characteristic from a fixed remote device; the answer
        // is the last response the shadow server recorded.
        shadowOf(s).getGattServerCallback().onCharacteristicReadRequest(adapter.getRemoteDevice("00:00:00:00:00:0A"), 1, 0,
                s.getService(NearbyTokens.serviceUuid).getCharacteristic(NearbyTokens.txCharacteristicUuid));
        List<byte[]> r = shadowOf(s).getResponses();
        return r.get(r.size() - 1);
    }

    /** The host is seen advertising the people service; the guest's GATT connects and reads what the host answers. */
    BluetoothGatt sight(ScanCallback scan, PeopleDiscoveryModule host, BluetoothDevice d) throws Exception {
        UUID u = NearbyTokens.serviceUuid;
        // Raw advertising data: one structure of length 17 (type byte plus 16 UUID bytes) and type
        // 7, the complete list of 128-bit service UUIDs, with the UUID written little-endian, low
        // half first.
        byte[] adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array();
        // RSSI -42, which the BLE test checks comes through in the sighting.
        scan.onScanResult(1, new ScanResult(d, ScanRecord.parseFromBytes(adv), -42, 0));
        // The GATT the module opened to this device in response to the scan result.
        BluetoothGatt g = shadowOf(d).getBluetoothGatts().get(0);
        BluetoothGattService svc = new BluetoothGattService(u, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NearbyTokens.txCharacteristicUuid, PROPERTY_READ, PERMISSION_READ);
        svc.addCharacteristic(tx);
        svc.addCharacteristic(new BluetoothGattCharacteristic(NearbyTokens.rxCharacteristicUuid, PROPERTY_WRITE, PERMISSION_WRITE));
        // The guest finds the host's current answer as the token characteristic's value.
        tx.setValue(read(host));
        shadowOf(g).addDiscoverableService(svc);
        // Only the connection state is driven here; the services and value set above are what the
        // guest's GATT discovers.
        shadowOf(g).getGattCallback().onConnectionStateChange(g, GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return g;
    }

    static String caps(PeopleDiscoveryModule m) {
        TestHost.Result probe = new TestHost.Result(), state = new TestHost.Result(), available = new TestHost.Result();
        m.probe(probe);
        m.getCapabilityState(state);
        m.isAvailable(available);
        ReadableMap p = (ReadableMap) probe.value;
        // probe and getCapabilityState must return identical maps.
        assertEquals(p.toHashMap(), ((ReadableMap) state.value).toHashMap());
        return p.getMap("multipeer").getString("state") + "|" + p.getMap("ble").getString("state") + "|" + available.value
                + "|" + p.getMap("multipeer").getString("reason").replaceAll("^(\\S+ \\S+).*", "$1");
    }

    @Test public void capabilityFollowsPlayServicesAwareBleAdapterAndPermissions() {
        PeopleDiscoveryModule m = module(new TestHost("a"));
        device(false, false);
        // No Play services and no BLE: both sources unavailable.
        assertEquals("unavailable|unavailable|false|Google Play", caps(m));
        device(true, true);
        shadowOf(adapter).setEnabled(false);
        shadowOf(app).denyPermissions(PERMS);
        // With permissions denied, both sources report permission-needed even though the adapter
        // is disabled.
        assertEquals("permission-needed|permission-needed|false|Allow Nearby", caps(m));
        shadowOf(app).grantPermissions(PERMS);
        // With permissions granted but the adapter off, BLE is unavailable while multipeer is
        // ready through Play services, and isAvailable is true.
        assertEquals("ready|unavailable|true|Google Nearby", caps(m));
        shadowOf(adapter).setEnabled(true);
        assertEquals("ready|ready|true|Google Nearby", caps(m));
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        shadowOf(wam).setAvailable(true);
        // Without Play services but with Aware on, multipeer stays ready, now through Wi-Fi Aware.
        assertEquals("ready|ready|true|Wi-Fi Aware", caps(m));
    }

    @Test public void requestPermissionAsksTheHostActivityOnceAndSettlesEveryCaller() {
        device(false, true);
        shadowOf(app).denyPermissions(PERMS);
        shadowOf(wam).setAvailable(true);
        TestHost a = new TestHost("a");
        PeopleDiscoveryModule m = module(a);
        TestHost.Result none = new TestHost.Result(), ble = new TestHost.Result(), direct = new TestHost.Result();
        m.requestPermission("ble", none);
        // Without a resumed PermissionAwareActivity the call is rejected at once.
        assertEquals("activity_unavailable", none.code);

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        a.context.onHostResume(activity);
        m.requestPermission("ble", ble);
        m.requestPermission(null, direct);
        // Two callers share one request to the activity.
        assertEquals(1, activity.requests);
        // The same four permissions are asked for whether the source is "ble" or null.
        assertEquals(List.of(PERMS), List.of(activity.asked));
        // A result for another request code is declined and settles no caller.
        assertFalse(activity.listener.onRequestPermissionsResult(activity.code + 1, activity.asked, new int[4]));
        assertFalse(ble.settled || direct.settled);
        shadowOf(app).grantPermissions(PERMS);
        assertTrue(activity.listener.onRequestPermissionsResult(activity.code, activity.asked, new int[4]));
        // Each caller gets the reason for its own source; null gets Wi-Fi Aware, as Play services
        // is absent and Aware is on.
        assertEquals("Bluetooth people discovery is ready", ((ReadableMap) ble.value).getString("reason"));
        assertEquals("Wi-Fi Aware people discovery is ready", ((ReadableMap) direct.value).getString("reason"));
    }

    @Test public void googleNearbyModulesSeeEachOthersToken() {
        device(true, false);
        TestHost a = new TestHost("a"), b = new TestHost("b");
        start(a, "scan-a", TA);
        start(b, "scan-b", TB);
        assertEquals(List.of(TB), col(a, SEEN, "rotatingToken"));
        assertEquals(List.of(TA), col(b, SEEN, "rotatingToken"));
        // BLE is unavailable on this device, so only multipeer scans, here through Play services.
        assertEquals(List.of("ble:unavailable", "multipeer:scanning"), statuses(a));
    }

    void awareSessions(ShadowWifiAwareManager s, int client) {
        // Shadow sessions for this client id, handed to the module's next attach, publish and
        // subscribe.
        s.setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(wam, new Binder(), client));
        s.setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(wam, client, 1));
        s.setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(wam, client, 2));
        s.setSessionDetached(true);
    }

    @Test public void wifiAwareServiceGivesSightingAndLostButNotOwnTokenOrStaleGeneration() {
        device(false, false);
        ShadowWifiAwareManager s = shadowOf(wam);
        s.setAvailable(true);
        awareSessions(s, 1);
        TestHost a = new TestHost("a");
        PeopleDiscoveryModule m = start(a, "scan-a", TA);
        DiscoverySessionCallback stale = Aware.subscriber;
        awareSessions(s, 2);
        TestHost.Result again = new TestHost.Result();
        m.start("scan-a", TA, again); // same scan id, new generation
        TestHost.idle();
        DiscoverySessionCallback peer = Aware.subscriber;
        assertNotSame(stale, peer);
        PeerHandle p = ShadowPeerHandle.newInstance();
        // Of three discoveries, only the peer's token on the current callback yields a sighting:
        // the stale callback and the module's own token are ignored.
        stale.onServiceDiscovered(p, TB.getBytes(), null);
        peer.onServiceDiscovered(p, TA.getBytes(), null);
        peer.onServiceDiscovered(p, TB.getBytes(), null);
        peer.onServiceLost(p, WifiAwareManager.WIFI_AWARE_DISCOVERY_LOST_REASON_PEER_NOT_VISIBLE);
        assertEquals(List.of(TB), col(a, SEEN, "rotatingToken"));
        // The lost event carries the same sighting id as the sighting.
        assertEquals(col(a, SEEN, "sightingId"), col(a, LOST, "sightingId"));
        // The restart emits stopped for both sources, then the start statuses again.
        assertEquals(List.of("ble:unavailable", "multipeer:scanning", "multipeer:stopped", "ble:stopped",
                "ble:unavailable", "multipeer:scanning"), statuses(a));
    }

    @Test public void bleReadsThePeersTokenOverGattAndLosesItAfterSevenSeconds() throws Exception {
        device(false, true);
        TestHost a = new TestHost("a"), b = new TestHost("b");
        start(a, "scan-a", TA);
        // Taken before B starts, so the only scan callback belongs to A.
        ScanCallback scan = scanner().getScanCallbacks().iterator().next();
        PeopleDiscoveryModule host = start(b, "scan-b", TB);
        BluetoothGatt g = sight(scan, host, adapter.getRemoteDevice("00:11:22:33:44:55"));
        assertEquals(List.of(TB), col(a, SEEN, "rotatingToken"));
        assertEquals(-42, a.events(SEEN).get(0).getInt("rssi"));
        assertEquals(List.of("multipeer:unavailable", "ble:scanning"), statuses(a));
        // Waits up to 15 s of real time for the loss timeout.
        assertTrue(TestHost.await(15_000, () -> a.events(LOST).size() == 1));
        assertEquals(col(a, SEEN, "sightingId"), col(a, LOST, "sightingId"));
        // The guest's GATT is closed once the sighting is lost.
        assertTrue(shadowOf(g).isClosed());
    }

    @Test public void startRejectsBadScanIdAndMalformedToken() {
        PeopleDiscoveryModule m = module(new TestHost("a"));
        // Blank scan id, 129-character scan id, and a token that is not a valid token.
        String[][] cases = {{" ", TA, "invalid_scan_id"}, {"x".repeat(129), TA, "invalid_scan_id"},
                {"scan", "not a token", "invalid_rotating_token"}};
        for (String[] c : cases) {
            TestHost.Result r = new TestHost.Result();
            m.start(c[0], c[1], r);
            assertEquals(c[2], r.code);
        }
    }

    @Test public void updateTokenChangesGattAnswerAndNearbyAdvertisement() throws Exception {
        device(true, true);
        TestHost a = new TestHost("a"), b = new TestHost("b");
        PeopleDiscoveryModule m = start(a, "scan-a", TA);
        start(b, "scan-b", TB);
        TestHost.Result ok = new TestHost.Result(), stale = new TestHost.Result();
        m.updateToken("scan-a", TC, ok);
        TestHost.idle();
        assertTrue(ok.settled && ok.code == null);
        // The GATT server now answers with the new token.
        assertEquals(TC, new String(read(m)));
        assertEquals(List.of(TA, TC), col(b, SEEN, "rotatingToken"));
        // B sees the new token as a new sighting and loses the old one.
        assertEquals(1, b.events(LOST).size());
        m.updateToken("scan-b", TC, stale);
        // An update naming a scan other than the running one is refused.
        assertEquals("stale_scan", stale.code);
    }

    static long acks() {
        // Counts the host's acknowledgement log lines, the only sign here that the host accepted a
        // join key.
        return ShadowLog.getLogsForTag("DraviVelPeopleBLE").stream()
                .filter(l -> l.msg.equals("join_intent=acknowledged host_platform=android")).count();
    }

    static Object join(PeopleDiscoveryModule m, String sighting, String invitation) {
        TestHost.Result r = new TestHost.Result();
        // Returns the resolved value, true or false.
        m.prepareBleJoin(sighting, invitation, r);
        return r.value;
    }

    @Test public void prepareBleJoinWritesTheInvitationsKeyAndOnlyThatKeyIsAcknowledged() throws Exception {
        device(false, true);
        TestHost a = new TestHost("a"), b = new TestHost("b");
        PeopleDiscoveryModule guest = start(a, "scan-a", TA);
        ScanCallback scan = scanner().getScanCallbacks().iterator().next();
        PeopleDiscoveryModule host = start(b, "scan-b", INV);
        BluetoothGatt g = sight(scan, host, adapter.getRemoteDevice("00:11:22:33:44:66"));
        String sighting = a.events(SEEN).get(0).getString("sightingId");
        BluetoothGattServerCallback hostSide = shadowOf(server(host)).getGattServerCallback();
        BluetoothGattCallback guestSide = shadowOf(g).getGattCallback();
        BluetoothDevice guestDevice = adapter.getRemoteDevice("00:00:00:00:00:0A");
        // The radio carries the guest's write to the host and the host's answer back.
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                long before = acks();
                hostSide.onCharacteristicWriteRequest(guestDevice, 2, c, false, true, 0, c.getValue());
                guestSide.onCharacteristicWrite(gatt, c, acks() > before ? GATT_SUCCESS : GATT_FAILURE);
            }
        });
        // An unknown sighting gives false, as does an invitation other than the one this host
        // advertises.
        assertEquals(false, join(guest, "ble:unknown", INV));
        assertEquals(false, join(guest, sighting, "dravivel-nearby:someone-else"));
        assertEquals(true, join(guest, sighting, INV));
        // What the guest wrote is the join key of the host's invitation.
        assertArrayEquals(NearbyTokens.deriveJoinKey(INV), shadowOf(g).getLatestWrittenBytes());
        // A key from another invitation written straight to the host's rx characteristic is not
        // acknowledged: the count stays at 1.
        hostSide.onCharacteristicWriteRequest(guestDevice, 3, server(host).getService(NearbyTokens.serviceUuid)
                .getCharacteristic(NearbyTokens.rxCharacteristicUuid), false, true, 0,
                NearbyTokens.deriveJoinKey("dravivel-nearby:someone-else"));
        assertEquals(1, acks());
    }

    @Test public void handoffKeepsTheGattServerThroughStopWhilePeersExistAndReleaseClosesIt() throws Exception {
        device(false, true);
        PeopleDiscoveryModule m = start(new TestHost("a"), "scan-a", TA);
        BluetoothGattServer s = server(m);
        TestHost.Result alone = new TestHost.Result(), armed = new TestHost.Result();
        m.preparePrivateBleHostHandoff(alone);
        // With no registered peer, the handoff is not armed.
        assertEquals(false, alone.value);
        PeerRegistry.addPeer("peer-1"); // as the BLE transport does for an authenticated peer
        m.preparePrivateBleHostHandoff(armed);
        assertEquals(true, armed.value);
        m.stop(null);
        // While the handoff is armed, stop leaves the GATT server open.
        assertFalse(shadowOf(s).isClosed());
        m.releasePrivateBleHostHandoff(null);
        assertTrue(shadowOf(s).isClosed());
    }

    @Test public void stopPauseDestroyAndInvalidateCloseEverySourceAndEmitStoppedOnce() throws Exception {
        device(true, true);
        TestHost watcher = new TestHost("w");
        // An empty token is accepted; the watcher only listens and so sees each new module.
        start(watcher, "watch", ""); // listens only
        for (int i = 0; i < 4; i++) {
            TestHost h = new TestHost("d" + i);
            int scans = scanner().getScanCallbacks().size();
            PeopleDiscoveryModule m = start(h, "scan-" + i, TA);
            BluetoothGattServer s = server(m);
            assertEquals(i + 1, watcher.events(SEEN).size());
            // Ends the module four ways in turn: stop, host pause, host destroy, invalidate.
            switch (i) {
                case 0 -> m.stop(null);
                case 1 -> h.context.onHostPause();
                case 2 -> h.context.onHostDestroy();
                default -> m.invalidate();
            }
            TestHost.idle();
            // A second stop after the first teardown must add nothing.
            m.stop(null);
            // After the two start statuses, exactly one stopped per source follows.
            assertEquals(List.of("multipeer:stopped", "ble:stopped"),
                    statuses(h).subList(2, statuses(h).size()));
            assertTrue(shadowOf(s).isClosed());
            // The module's BLE scan callback has been removed.
            assertEquals(scans, scanner().getScanCallbacks().size());
            // The watcher loses each module once.
            assertEquals(i + 1, watcher.events(LOST).size());
        }
    }
}
