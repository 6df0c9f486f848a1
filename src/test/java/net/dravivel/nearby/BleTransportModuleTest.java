/*
 * Tests the BLE transport module between a host device and a guest device that share one
 * credential, with the test acting as the radio between them. setUp grants the Bluetooth
 * permissions, turns on the LE feature and the adapter, and configures both modules. The helpers
 * under "the air" take the GATT server, the advertiser, the scanner and the client GATT out of
 * Robolectric's shadows, then call each side's callbacks by hand in the order a real link would
 * produce them. Most tests start with discover and then link. writes, delivered and lastNotified
 * hold the state that the carry helpers share across calls within one test.
 */
package net.dravivel.nearby;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dravivel.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Two devices, a host and a guest module with the same credential. Robolectric's Bluetooth shadows
 * are the radio; the test carries advertisements, writes and notifications between the modules'
 * callbacks, the way the air would.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTransportModuleTest {
    /**
     * The guest invites the host by HOST, and the host-side callbacks are given guestDevice, whose
     * address is GUEST.
     */
    private static final String HOST = "00:11:22:33:44:01", GUEST = "00:11:22:33:44:02";
    /**
     * The guest's writes go to RX and the host's notifications come on TX, as the carry helpers
     * use them.
     */
    private static final UUID RX = UUID.fromString("a5000002-7e57-4001-9000-0a11e50ff11e");
    private static final UUID TX = UUID.fromString("a5000003-7e57-4001-9000-0a11e50ff11e");
    /**
     * The standard client characteristic configuration descriptor. A guest writes it to subscribe
     * to TX notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice hostDevice = ShadowBluetoothDevice.newInstance(HOST);
    private final BluetoothDevice guestDevice = ShadowBluetoothDevice.newInstance(GUEST);
    /**
     * A clone of every value the guest's GATT wrote, in write order. carryWrites consumes it
     * starting at index delivered.
     */
    private final List<byte[]> writes = new ArrayList<>();
    private TestHost hostApp, guestApp;
    private BleTransportModule host, guest;
    private BluetoothAdapter adapter;
    private BluetoothGattServer server;
    private BluetoothGattServerCallback hostCb;
    private BluetoothGattService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback guestCb;
    private ScanCallback scan;
    /**
     * The number of entries in writes already carried to the host. It persists across carryWrites
     * calls.
     */
    private int delivered;
    /**
     * The TX value last carried to the guest. It is compared by reference to detect that the host
     * has set a new one.
     */
    private byte[] lastNotified;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        hostApp = new TestHost("host");
        guestApp = new TestHost("guest");
        host = hostApp.module("DraviVelBle");
        guest = guestApp.module("DraviVelBle");
        // Same room and secret on both sides; foreignRecordFailsAuthenticationAndClosesThePeer
        // shows what happens when the secrets differ.
        host.configureCredential("room", "secret-123456", new TestHost.Result());
        guest.configureCredential("room", "secret-123456", new TestHost.Result());
    }

    // ── the air ──

    private TestHost.Result advertise() throws Exception {
        TestHost.Result result = new TestHost.Result();
        host.startAdvertising(null, result);
        // gattServer is private, so it is read by reflection; the test needs that exact server to
        // reach its shadow's callback and services.
        Field field = BleTransportModule.class.getDeclaredField("gattServer");
        field.setAccessible(true);
        server = (BluetoothGattServer) field.get(host);
        // The stack registers an opened server; Robolectric leaves it unregistered.
        ReflectionHelpers.setField(server, "mServerIf", 1);
        // The callback the module passed when it opened the server. The test calls it as the
        // remote guest would.
        hostCb = shadowOf(server).getGattServerCallback();
        // Taken as the first registered service; RX and TX are later looked up on it.
        service = server.getServices().get(0);
        return result;
    }

    /**
     * Reads the first service UUID of the most recent advertising data, which only exists once
     * advertising has started.
     */
    private UUID advertised() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0).getUuid();
    }

    private void browse() {
        guest.startBrowsing(null, new TestHost.Result());
        // Takes the first scan callback registered with the shadow scanner, which browse then
        // feeds results into.
        scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    private static ScanResult seen(BluetoothDevice device, UUID uuid) {
        // One AD structure: the complete list of 128-bit service UUIDs, little-endian.
        byte[] record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
        // The record starts with length 17 (the type byte plus 16 UUID bytes) and type 7, making
        // 18 bytes in all. It is wrapped with RSSI -50 and timestamp 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    private BluetoothGattCharacteristic tx() { return service.getCharacteristic(TX); }

    /** Host advertising, guest browsing and seeing it. */
    private void discover() throws Exception {
        advertise();
        // Completes the service registration that advertise began, then idles so the module's
        // posted work runs before browsing starts.
        hostCb.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        TestHost.idle();
        browse();
        scan.onScanResult(1, seen(hostDevice, advertised()));
    }

    /** The guest invites; the link comes up, MTU 512, discovery, subscription. */
    private TestHost.Result link() {
        TestHost.Result invited = new TestHost.Result();
        guest.invite(HOST, invited);
        List<BluetoothGatt> gatts = shadowOf(hostDevice).getBluetoothGatts();
        // invite opens a client GATT to the host, and the newest one in the shadow's list is the
        // one this call opened.
        gatt = gatts.get(gatts.size() - 1);
        // Saved before replacing it: this is the module's own callback, and the test answers
        // through it.
        guestCb = shadowOf(gatt).getGattCallback();
        // From here the shadow's own callbacks only record writes; the test plays every answer.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue().clone());
            }
        });
        // Lets the guest's service discovery find the host's service and enable notifications on
        // TX.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx());
        hostCb.onConnectionStateChange(guestDevice, BluetoothGatt.GATT_SUCCESS, STATE_CONNECTED);
        guestCb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, STATE_CONNECTED);
        // Only the guest learns MTU 512 here. The host learns its MTU separately through the
        // server callback, which sendFragmentsToTheMtuAndReassemblesBothWays relies on.
        guestCb.onMtuChanged(gatt, 512, BluetoothGatt.GATT_SUCCESS);
        guestCb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        BluetoothGattDescriptor cccd = tx().getDescriptor(CCCD);
        // Replays the guest's latest written bytes, expected to be its subscription value, to the
        // host as descriptor write request 1 with a response needed.
        hostCb.onDescriptorWriteRequest(guestDevice, 1, cccd, false, true, 0, shadowOf(gatt).getLatestWrittenBytes());
        guestCb.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS);
        return invited;
    }

    /** Carries the guest's writes to the host, completing each by callback or by a peer receipt. */
    private int carryWrites(boolean receipts) {
        int start = delivered;
        while (delivered < writes.size()) {
            // The post-increment makes delivered the request id passed on, so the first write of a
            // test gets id 1.
            byte[] value = writes.get(delivered++);
            hostCb.onCharacteristicWriteRequest(guestDevice, delivered, service.getCharacteristic(RX), false, true, 0, value);
            // Without receipts, a write completes through a GATT success callback. With receipts,
            // it completes through a notification built from the write's bytes 2 to 7.
            if (!receipts) guestCb.onCharacteristicWrite(gatt, service.getCharacteristic(RX), BluetoothGatt.GATT_SUCCESS);
            // A peer's receipt (parseHeaderV2): 0xA5 0x02, then the fragment's message id and index.
            else guestCb.onCharacteristicChanged(gatt, tx(), ByteBuffer.allocate(8).put((byte) 0xA5).put((byte) 2).put(value, 2, 6).array());
        }
        // Counts only the writes carried in this call; for example, one 4000-byte message at MTU
        // 512 gives 9.
        return delivered - start;
    }

    /** Carries the host's notifications to the guest, completing each with onNotificationSent. */
    private int carryNotifications() {
        int count = 0;
        // Stops when TX still holds the same array object that was carried last, so if the host
        // set nothing new the count is 0.
        while (tx().getValue() != lastNotified) {
            lastNotified = tx().getValue();
            // The guest gets a clone, so nothing the guest does to its copy can change the array
            // kept in lastNotified.
            guestCb.onCharacteristicChanged(gatt, tx(), lastNotified.clone());
            // Completing the notification is what the loop expects to make the host put its next
            // fragment into TX.
            hostCb.onNotificationSent(guestDevice, BluetoothGatt.GATT_SUCCESS);
            count++;
        }
        return count;
    }

    private static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    private static byte[] payload(int size) {
        // Fixed content for each size: byte i is i*7+3 truncated to a byte, so byte 0 is 3 and
        // byte 1 is 10.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7 + 3);
        return bytes;
    }

    private static List<String> values(List<ReadableMap> events, String key) {
        List<String> found = new ArrayList<>();
        for (ReadableMap event : events) found.add(event.getString(key));
        return found;
    }

    /**
     * Assumes getCapabilityState resolves synchronously, since the value is read without idling.
     */
    private static ReadableMap capability(BleTransportModule module) {
        TestHost.Result result = new TestHost.Result();
        module.getCapabilityState(result);
        return (ReadableMap) result.value;
    }

    // ── module methods ──

    @Test
    public void capabilityFollowsFeatureAdapterAndAdvertiser() {
        TestHost.Result available = new TestHost.Result();
        host.isAvailable(available);
        assertEquals(true, available.value);
        assertEquals("ready", capability(host).getString("state"));
        // Airplane mode keeps the adapter on but gives no LE advertiser (nor scanner).
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Turning airplane mode on changes the reason, not the availability, which is checked
        // again further down.
        assertEquals("This Bluetooth radio cannot both scan and advertise", capability(host).getString("reason"));
        // With the adapter off, the state becomes temporarily-unavailable.
        shadowOf(adapter).setEnabled(false);
        assertEquals("temporarily-unavailable", capability(host).getString("state"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("This device has no Bluetooth LE radio", capability(host).getString("reason"));
        // Reuses the same Result object; resolve overwrites value, so false here means the LE
        // feature is now missing.
        host.isAvailable(available);
        assertEquals(false, available.value);
    }

    @Test
    public void configureCredentialChecksRoomAndSecret() {
        TestHost.Result blank = new TestHost.Result(), shortSecret = new TestHost.Result(), ok = new TestHost.Result();
        // A whitespace-only room and a 5-character secret are both rejected, while room2 with a
        // 13-character secret resolves with no code.
        host.configureCredential(" ", "secret-123456", blank);
        host.configureCredential("room", "short", shortSecret);
        host.configureCredential("room2", "secret-654321", ok);
        assertEquals("credential_invalid", blank.code);
        assertEquals("credential_invalid", shortSecret.code);
        assertTrue(ok.settled);
        assertNull(ok.code);
    }

    @Test
    public void startAdvertisingRegistersDerivedServiceThenAdvertises() throws Exception {
        TestHost.Result wrong = new TestHost.Result();
        // Passing a service name, here another-service, is rejected with credential_invalid
        // instead of being advertised.
        host.startAdvertising("another-service", wrong);
        assertEquals("credential_invalid", wrong.code);

        TestHost.Result result = advertise();
        // The registered service carries two characteristics, RX and TX.
        assertEquals(2, service.getCharacteristics().size());
        TestHost.idle();
        // Idling alone does not settle the promise; it waits for onServiceAdded.
        assertFalse(result.settled);
        hostCb.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        TestHost.idle();
        assertTrue(result.settled);
        assertNull(result.code);
        assertEquals(service.getUuid(), advertised());
    }

    @Test
    public void browsingReportsOnlyTheDerivedService() throws Exception {
        discover();
        // A hit from another address with a random service UUID must not produce a peerFound
        // event, so only HOST appears.
        scan.onScanResult(1, seen(ShadowBluetoothDevice.newInstance("00:11:22:33:44:09"), UUID.randomUUID()));
        assertEquals(List.of(HOST), values(guestApp.events("ble:peerFound"), "peerId"));
    }

    @Test
    public void inviteConnectsBothSidesAndAcceptChecksSubscription() throws Exception {
        discover();
        TestHost.Result invited = link();
        assertTrue(invited.settled);
        assertNull(invited.code);
        // The guest sees connecting and then connected. The host sees one invitation from GUEST
        // and a single connected state.
        assertEquals(List.of("connecting", "connected"), values(guestApp.events("ble:stateChange"), "state"));
        assertEquals(List.of(GUEST), values(hostApp.events("ble:invitation"), "peerId"));
        assertEquals(List.of("connected"), values(hostApp.events("ble:stateChange"), "state"));
        TestHost.Result accepted = new TestHost.Result();
        // accept succeeds because link has already replayed the guest's subscription to the host.
        host.accept(GUEST, accepted);
        assertTrue(accepted.settled);
        assertNull(accepted.code);
    }

    @Test
    public void sendFragmentsToTheMtuAndReassemblesBothWays() throws Exception {
        discover();
        link();
        // Host to guest at the default MTU of 23: 20 bytes seal to 61, six per fragment.
        byte[] small = payload(20);
        host.send(GUEST, b64(small));
        assertEquals(11, carryNotifications());
        // 4000 bytes seal to 4041, more than 512 fragments of 6: the record waits until the host
        // learns MTU 512, then goes as 9 fragments of up to 495.
        byte[] large = payload(4000);
        host.send(GUEST, b64(large));
        assertEquals(0, carryNotifications());
        hostCb.onMtuChanged(guestDevice, 512);
        assertEquals(9, carryNotifications());
        // The guest emits the two messages in send order, each with the same bytes that were sent.
        assertEquals(List.of(b64(small), b64(large)), values(guestApp.events("ble:data"), "data"));

        // Guest to host at 512, each write completed by its callback, then by the peer's receipts.
        guest.send(HOST, b64(large));
        // 9 writes for 4000 bytes at MTU 512, each completed by onCharacteristicWrite.
        assertEquals(9, carryWrites(false));
        guest.send(HOST, b64(small));
        guest.send(HOST, b64(large));
        // 10 = 1 write for the 20-byte message plus 9 for the 4000-byte one, this time completed
        // by receipts.
        assertEquals(10, carryWrites(true));
        assertEquals(List.of(b64(large), b64(small), b64(large)), values(hostApp.events("ble:data"), "data"));
        // Neither side reported an error in either direction.
        assertTrue(hostApp.events("ble:error").isEmpty());
        assertTrue(guestApp.events("ble:error").isEmpty());
    }

    @Test
    public void disconnectStopAndDestroyEndTheLink() throws Exception {
        discover();
        link();
        TestHost.Result done = new TestHost.Result();
        guest.disconnect(HOST, done);
        // disconnect settles at once, and the guest's third state event is disconnected.
        assertTrue(done.settled);
        assertEquals("disconnected", guestApp.events("ble:stateChange").get(2).getString("state"));
        // The link drops on the host's side too; it settles after its recheck.
        hostCb.onConnectionStateChange(guestDevice, BluetoothGatt.GATT_SUCCESS, STATE_DISCONNECTED);
        assertTrue(TestHost.await(5000, () -> values(hostApp.events("ble:stateChange"), "state").contains("disconnected")));
        TestHost.Result expired = new TestHost.Result();
        // The guest is gone, so accepting it now fails with invitation_expired.
        host.accept(GUEST, expired);
        assertEquals("invitation_expired", expired.code);

        // Linked again, then the host stops: it cancels the link, which the guest sees drop.
        link();
        host.stop(done);
        // stop cancels the guest's connection on the host's server.
        assertTrue(shadowOf(server).isConnectionCancelled(guestDevice));
        // The guest's GATT reports the drop, so its state list now holds two full connect cycles.
        guestCb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, STATE_DISCONNECTED);
        assertEquals(List.of("connecting", "connected", "disconnected", "connecting", "connected", "disconnected"),
                values(guestApp.events("ble:stateChange"), "state"));

        // Destroy clears the credential.
        hostApp.context.onHostDestroy();
        guestApp.context.onHostDestroy();
        TestHost.Result after = new TestHost.Result();
        // After destroy, browsing without configuring again is rejected with credential_invalid.
        guest.startBrowsing(null, after);
        assertEquals("credential_invalid", after.code);

        // The activity is recreated while the same context and modules live on: they link again.
        hostApp.context.onHostResume(null);
        guestApp.context.onHostResume(null);
        host.configureCredential("room", "secret-123456", new TestHost.Result());
        guest.configureCredential("room", "secret-123456", new TestHost.Result());
        discover();
        TestHost.Result relinked = link();
        assertTrue(relinked.settled);
        assertNull(relinked.code);
    }

    // ── error paths ──

    private static byte[] fragment(int messageId, int index, int count, int recordSize, int payloadBytes) {
        // Builds a 14-byte header, then payloadBytes zero bytes. The header holds 0xA5 and 1, a
        // 4-byte message id, a 2-byte index, a 2-byte count and a 4-byte record size; for example,
        // payloadBytes 5 gives 19 bytes.
        return ByteBuffer.allocate(14 + payloadBytes).put((byte) 0xA5).put((byte) 1).putInt(messageId)
                .putShort((short) index).putShort((short) count).putInt(recordSize).array();
    }

    @Test
    public void badFragmentsReportErrorsAndKeepThePeer() throws Exception {
        discover();
        link();
        BluetoothGattCharacteristic rx = service.getCharacteristic(RX);
        // Index 1 of 2 arrives with no index 0 before it, which gives fragment_out_of_order.
        hostCb.onCharacteristicWriteRequest(guestDevice, 7, rx, false, true, 0, fragment(70, 1, 2, 60, 5));
        byte[] badHeader = fragment(71, 0, 1, 60, 5);
        // The first byte is no longer 0xA5, which gives malformed_fragment.
        badHeader[0] = 0x5A;
        hostCb.onCharacteristicWriteRequest(guestDevice, 8, rx, false, true, 0, badHeader);
        // One fragment that claims the whole 60-byte record but carries 10.
        hostCb.onCharacteristicWriteRequest(guestDevice, 9, rx, false, true, 0, fragment(72, 0, 1, 60, 10));
        assertEquals(List.of("fragment_out_of_order", "malformed_fragment", "fragment_out_of_order"),
                values(hostApp.events("ble:error"), "code"));
        TestHost.Result accepted = new TestHost.Result();
        // The errors do not drop the peer, so accept still succeeds.
        host.accept(GUEST, accepted);
        assertNull(accepted.code);
    }

    @Test
    public void foreignRecordFailsAuthenticationAndClosesThePeer() throws Exception {
        discover();
        link();
        // The guest changes its secret after linking, so its next record fails authentication on
        // the host, which disconnects and cancels the connection.
        guest.configureCredential("room", "another-secret-99", new TestHost.Result());
        guest.send(HOST, b64(payload(40)));
        carryWrites(false);
        assertEquals(List.of("authentication_failed"), values(hostApp.events("ble:error"), "code"));
        assertEquals(List.of("connected", "disconnected"), values(hostApp.events("ble:stateChange"), "state"));
        assertTrue(shadowOf(server).isConnectionCancelled(guestDevice));
    }

    @Test
    public void sendRejectsUnknownPeerAndOversizedMessage() throws Exception {
        discover();
        link();
        // An unknown address gives peer_unavailable, and 65537 bytes, one more than 65536, gives
        // message_too_large. Neither send writes anything.
        guest.send("00:11:22:33:44:0F", b64(payload(4)));
        guest.send(HOST, b64(new byte[65537]));
        assertEquals(List.of("peer_unavailable", "message_too_large"), values(guestApp.events("ble:error"), "code"));
        assertTrue(writes.isEmpty());
    }

    @Test
    public void unansweredWriteAndNotificationTimeOut() throws Exception {
        discover();
        link();
        guest.send(HOST, b64(payload(4)));
        host.send(GUEST, b64(payload(4)));
        // One write and one notification value are pending, and the test plays no completion for
        // either.
        assertEquals(1, writes.size());
        assertTrue(tx().getValue() != null);
        // Neither onCharacteristicWrite nor onNotificationSent comes; both give up after 12 s.
        assertTrue(TestHost.await(20000, () -> guestApp.events("ble:error").size() == 1 && hostApp.events("ble:error").size() == 1));
        assertEquals("write_timeout", guestApp.events("ble:error").get(0).getString("code"));
        assertEquals("notify_timeout", hostApp.events("ble:error").get(0).getString("code"));
        // The guest's third state and the host's second are both disconnected after the timeouts.
        assertEquals("disconnected", guestApp.events("ble:stateChange").get(2).getString("state"));
        assertEquals("disconnected", hostApp.events("ble:stateChange").get(1).getString("state"));
    }
}
