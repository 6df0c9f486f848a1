/*
 * Runs the Nearby connections module between two simulated devices, each a TestHost with its own
 * context and module, over one in-process medium. setUp builds both hosts and a fresh room per
 * test. discover() gives both sides the same credential and has A advertise and B browse until B
 * reports A. link() then has B invite and A accept until both report connected, so link must
 * follow discover because it uses aId. Tests check outcomes through the events each host recorded,
 * and reach private fields by reflection to hand sealed frames straight to the payload callback.
 */
package net.dravivel.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import net.dravivel.TestHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DraviVelNearbyConnections and its saved replay state: two devices, each with its own context and module, over the in-process medium. */
@RunWith(RobolectricTestRunner.class)
public class NearbyConnectionsModuleTest {
    /**
     * SECRET has 21 characters, above the 12-character minimum that
     * credentialRejectsBlankRoomShortSecretAndMissingCredential shows is accepted.
     */
    static final String N = "DraviVelNearbyConnections", SECRET = "correct-horse-battery";
    TestHost a, b;
    NearbyConnectionsModule ma, mb;
    /**
     * aId is A's id as B sees it, set by discover(); bId is B's id as A sees it, set by link().
     * Each side names the other by its own id.
     */
    String room, aId, bId;

    @Before public void setUp() {
        a = new TestHost("a");
        b = new TestHost("b");
        ma = a.module(N);
        mb = b.module(N);
        room = "room-" + System.nanoTime(); // the medium is JVM-wide: each test gets its own service id
    }

    /**
     * Collects, in the order they were emitted, the state strings host h reported for this peer;
     * stateChange events for other peers are skipped.
     */
    static List<String> states(TestHost h, String peer) {
        List<String> out = new ArrayList<>();
        for (ReadableMap m : h.events("nearby:stateChange")) if (m.getString("peerId").equals(peer)) out.add(m.getString("state"));
        return out;
    }

    static String lastState(TestHost h, String peer) {
        List<String> l = states(h, peer);
        // Returns the empty string rather than null before any state arrives, so the await lambdas
        // can call equals on the result directly.
        return l.isEmpty() ? "" : l.get(l.size() - 1);
    }

    static String last(TestHost h, String event, String key) {
        List<ReadableMap> l = h.events(event);
        // Null when no event of that kind exists yet; callers put the expected value first
        // (aId.equals(...)) so a missing event compares false.
        return l.isEmpty() ? null : l.get(l.size() - 1).getString(key);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so name
        // must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Skips the medium: calls the module's own payloadCallback as if frame came from peer `from`,
     * then idles so the resulting event is posted before the caller asserts.
     */
    static void deliver(NearbyConnectionsModule m, String from, byte[] frame) throws Exception {
        ((PayloadCallback) field(m, "payloadCallback")).onPayloadReceived(from, Payload.fromBytes(frame));
        TestHost.idle();
    }

    /** Both configured, A advertises, B browses and finds A. */
    void discover() throws Exception {
        TestHost.Result ra = new TestHost.Result(), rb = new TestHost.Result();
        ma.configureCredential(room, SECRET, null);
        mb.configureCredential(room, SECRET, null);
        ma.startAdvertising(null, ra);
        mb.startBrowsing(null, rb);
        // Waits up to 5000 ms for both promises to settle and for B to have found at least one
        // peer.
        assertTrue(TestHost.await(5000, () -> ra.settled && rb.settled && !b.events("nearby:peerFound").isEmpty()));
        assertNull(ra.code, rb.code);
        aId = last(b, "nearby:peerFound", "peerId");
    }

    /** B invites, A accepts its invitation (B accepts by itself while browsing). */
    void link() throws Exception {
        // Counting before the invite lets the wait spot a new invitation even when an earlier link
        // in the same test already produced one, as in stopDisconnectAndPause.
        int before = a.events("nearby:invitation").size();
        mb.invite(aId, null);
        assertTrue(TestHost.await(5000, () -> a.events("nearby:invitation").size() > before));
        bId = last(a, "nearby:invitation", "peerId");
        ma.accept(bId, null);
        // Only A calls accept; B reaches connected without its own accept call.
        assertTrue(TestHost.await(5000, () -> lastState(a, bId).equals("connected") && lastState(b, aId).equals("connected")));
    }

    /**
     * Robolectric has no Play services package at first, so the module reports unavailable with
     * SERVICE_MISSING in the reason; installing a package named com.google.android.gms turns it to
     * ready.
     */
    @Test public void capabilityFollowsPlayServices() {
        TestHost.Result avail = new TestHost.Result(), state = new TestHost.Result();
        ma.isAvailable(avail);
        ma.getCapabilityState(state);
        assertEquals(false, avail.value);
        ReadableMap s = (ReadableMap) state.value;
        assertEquals("temporarily-unavailable", s.getString("state"));
        // The reason doubles as the assertion message, so a failing run prints it.
        assertTrue(s.getString("reason"), s.getString("reason").contains("SERVICE_MISSING"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        ma.isAvailable(avail);
        ma.getCapabilityState(state);
        assertEquals(true, avail.value);
        assertEquals("ready", ((ReadableMap) state.value).getString("state"));
    }

    /**
     * r[0] and r[1] come before any credential, r[2] has a blank room, r[3] an 11-character
     * secret; all four give credential_invalid. r[4] with 12 characters settles without a code.
     */
    @Test public void credentialRejectsBlankRoomShortSecretAndMissingCredential() {
        TestHost.Result[] r = {new TestHost.Result(), new TestHost.Result(), new TestHost.Result(), new TestHost.Result(), new TestHost.Result()};
        ma.startAdvertising(null, r[0]);
        ma.startBrowsing(null, r[1]);
        ma.configureCredential(" ", SECRET, r[2]);
        ma.configureCredential(room, "12345678901", r[3]);
        for (int i = 0; i < 4; i++) assertEquals("credential_invalid", r[i].code);
        ma.configureCredential(room, "123456789012", r[4]);
        assertTrue(r[4].settled);
        assertNull(r[4].code);
    }

    @Test public void discoveryUnderDerivedServiceGivesPeerFoundAndLost() throws Exception {
        TestHost.Result wrong = new TestHost.Result();
        discover();
        // With a null name, peerFound carries "DraviVel" as A's name.
        assertEquals("DraviVel", last(b, "nearby:peerFound", "name"));
        // An explicit service id that differs from the one taken from the credential is refused.
        ma.startAdvertising("net.dravivel.other", wrong);
        assertEquals("credential_invalid", wrong.code);
        ma.stop(null);
        assertTrue(TestHost.await(5000, () -> aId.equals(last(b, "nearby:peerLost", "peerId"))));
    }

    @Test public void inviteAndAcceptConnectBothSides() throws Exception {
        discover();
        link();
        // B also gets an invitation event, carrying A's id.
        assertEquals(aId, last(b, "nearby:invitation", "peerId"));
        // Each side sees exactly two states for the other: connecting, then connected.
        assertEquals(List.of("connecting", "connected"), states(a, bId));
        assertEquals(List.of("connecting", "connected"), states(b, aId));
    }

    @Test public void dataBothWaysReplayAndForeignDropped() throws Exception {
        discover();
        link();
        ma.send(bId, "AQID");
        TestHost.idle();
        // The data string arrives at B unchanged, tagged with the sender's id.
        assertEquals("AQID", last(b, "nearby:data", "data"));
        assertEquals(aId, last(b, "nearby:data", "peerId"));
        mb.send(aId, "/wBh");
        TestHost.idle();
        assertEquals("/wBh", last(a, "nearby:data", "data"));
        // A frame B already accepted is refused when delivered again.
        byte[] frame = ((NearbyReplayGuard) field(ma, "codec")).seal(new byte[] {9});
        deliver(mb, aId, frame);
        deliver(mb, aId, frame);
        // Two events: the first send, plus the first delivery of the frame; the second delivery is
        // refused.
        assertEquals(2, b.events("nearby:data").size());
        // B's secret no longer matches A's: nothing arrives.
        mb.configureCredential(room, SECRET + "-other", null);
        ma.send(bId, "AQID");
        TestHost.idle();
        assertEquals(2, b.events("nearby:data").size());
    }

    @Test public void stopDisconnectAndPause() throws Exception {
        discover();
        link();
        a.context.onHostPause(); // a connected peer keeps the module running
        ma.send(bId, "AQ==");
        TestHost.idle();
        assertEquals("AQ==", last(b, "nearby:data", "data"));
        TestHost.Result s = new TestHost.Result(), again = new TestHost.Result(), browse = new TestHost.Result();
        // Stopping A settles its promise and makes B report A both disconnected and lost.
        ma.stop(s);
        TestHost.idle();
        assertTrue(s.settled);
        assertEquals("disconnected", lastState(b, aId));
        assertEquals(aId, last(b, "nearby:peerLost", "peerId"));
        ma.startAdvertising(null, again); // stop cleared the credential
        assertEquals("credential_invalid", again.code);
        ma.configureCredential(room, SECRET, null);
        ma.startAdvertising(null, null);
        // A second peerFound on B shows A was found again under the new credential.
        assertTrue(TestHost.await(5000, () -> b.events("nearby:peerFound").size() == 2));
        link();
        // Reuses s as the promise result for disconnect.
        mb.disconnect(aId, s);
        TestHost.idle();
        assertEquals("disconnected", lastState(a, bId));
        b.context.onHostPause(); // disconnect left B with no connected peer: pausing stops it
        mb.startBrowsing(null, browse);
        // credential_invalid shows pausing cleared B's credential, as stop does.
        assertEquals("credential_invalid", browse.code);
    }

    @Test public void recreatedModuleRefusesFrameAcceptedBefore() throws Exception {
        discover();
        link();
        // The codec is A's sealing state, so frames sealed here carry A's identity to B.
        NearbyReplayGuard codec = (NearbyReplayGuard) field(ma, "codec");
        byte[] frame = codec.seal(new byte[] {1});
        deliver(mb, aId, frame);
        assertEquals(1, b.events("nearby:data").size());
        TestHost b2 = new TestHost("b"); // same device storage, fresh module
        NearbyConnectionsModule mb2 = b2.module(N);
        TestHost.Result r = new TestHost.Result();
        // Configuring the credential on the fresh module loads B's saved replay state; r.message
        // is the failure text if a code comes back.
        mb2.configureCredential(room, SECRET, r);
        assertNull(r.message, r.code);
        deliver(mb2, aId, frame);
        // Refused because the first module's acceptance of this frame was saved under the same
        // credential.
        assertTrue(b2.events("nearby:data").isEmpty());
        // A frame sealed after the first one still opens, so only frames already accepted are
        // refused.
        deliver(mb2, aId, codec.seal(new byte[] {2}));
        assertEquals("Ag==", last(b2, "nearby:data", "data"));
    }
}
