/*
 * Tests NearbyReplayGuard by pairing guards that share a room and secret: one seals, another
 * opens, and openDetailed's rejection code names why a frame was refused. MemStore is an in-memory
 * StateStore whose refuse and unreadable flags make save fail or load report Invalid, and tests
 * edit its slots directly to corrupt saved state. All guards read the shared `now` through
 * epochClockMs, so moving it ages every guard's frames at once.
 */
package net.dravivel.nearby

import net.dravivel.nearby.NearbyReplayGuard.OpenResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** What NearbyReplayGuard refuses, and how its saved state is trusted. */
class NearbyReplayGuardTest {
    class MemStore : StateStore {
        val slots = HashMap<String, ByteArray>()
        var refuse = false
        var unreadable = false
        /**
         * unreadable is checked first, so it overrides any stored slot; otherwise a missing slot
         * is Absent and a present one is returned as a copy.
         */
        override fun load(slot: String) = when {
            unreadable -> StateStore.LoadResult.Invalid
            else -> slots[slot]?.let { StateStore.LoadResult.Loaded(it.copyOf()) } ?: StateStore.LoadResult.Absent
        }
        /**
         * While refuse is set nothing is stored and save returns false; otherwise a copy is stored
         * and true is returned, the previous value from put being dropped.
         */
        override fun save(slot: String, state: ByteArray) = !refuse && slots.put(slot, state.copyOf()).let { true }
    }

    private var now = 1_700_000_000_000L
    private val secret = "correct-horse-battery"

    /**
     * Each call gives a new guard with its own store unless one is passed, already set to room
     * "room"; shared defaults make paired guards agree on transport and secret.
     */
    private fun guard(store: StateStore? = MemStore(), transport: String = "nearby", s: String = secret) =
        NearbyReplayGuard(transport, epochClockMs = { now }, replayStore = store).apply { updateCredential("room", s) }

    /**
     * Any result that is not Rejected counts as "opened".
     */
    private fun code(r: OpenResult) = (r as? OpenResult.Rejected)?.code ?: "opened"

    @Test fun refusesReplayedReflectedTamperedAndWrongTransportFrames() {
        val a = guard()
        val b = guard()
        val first = a.seal(byteArrayOf(1))
        val second = a.seal(byteArrayOf(2))
        assertArrayEquals(byteArrayOf(2), b.open("a", second))
        assertEquals("replayed", code(b.openDetailed("a", second)))
        assertEquals("replayed", code(b.openDetailed("a", first))) // below the watermark
        // A opening its own frame, as if from peer "b", is refused as reflected.
        assertEquals("reflected", code(a.openDetailed("b", second)))
        val third = a.seal(byteArrayOf(3))
        // Flips the lowest bit of the last byte of a fresh frame.
        val tampered = third.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertEquals("authentication_failed", code(b.openDetailed("a", tampered)))
        assertEquals("opened", code(b.openDetailed("a", third))) // the rejection left the watermark alone
        val ble = guard(transport = "ble")
        // The transport name takes part in authentication: a frame sealed for "ble" fails on a
        // "nearby" guard.
        assertEquals("authentication_failed", code(b.openDetailed("a", ble.seal(byteArrayOf(4)))))
    }

    @Test fun expiredEpochAndCredentialChange() {
        val a = guard()
        val store = MemStore()
        val b = guard(store)
        val frame = a.seal(byteArrayOf(1))
        assertEquals("opened", code(b.openDetailed("a", frame)))
        b.updateCredential("room", "another-secret-1")
        // After b's secret changes, frames under the old secret fail authentication.
        assertEquals("authentication_failed", code(b.openDetailed("a", a.seal(byteArrayOf(2)))))
        b.updateCredential("room", secret) // the first credential's watermarks come back from the store
        assertEquals("replayed", code(b.openDetailed("a", frame)))
        val late = a.seal(byteArrayOf(3))
        // Moves the shared clock forward 24 hours, so the frame sealed before is refused as
        // expired.
        now += 24L * 3_600_000L
        assertEquals("expired_epoch", code(b.openDetailed("a", late)))
        assertEquals("opened", code(b.openDetailed("a", a.seal(byteArrayOf(4))))) // the sender moves to a fresh epoch
    }

    /**
     * An unusable guard refuses every frame with replay_state_unavailable and throws on seal.
     */
    private fun assertUnusable(g: NearbyReplayGuard, frame: ByteArray) {
        assertEquals("replay_state_unavailable", code(g.openDetailed("a", frame)))
        assertThrows(IllegalStateException::class.java) { g.seal(byteArrayOf(1)) }
    }

    @Test fun persistedStateTamperedOrUnreadableMakesGuardUnusable() {
        val a = guard()
        val store = MemStore()
        guard(store).open("a", a.seal(byteArrayOf(1)))
        val frame = a.seal(byteArrayOf(2))
        // Flips one bit at index 50 of each saved state.
        store.slots.values.forEach { it[50] = (it[50].toInt() xor 1).toByte() }
        val tampered = NearbyReplayGuard("nearby", epochClockMs = { now }, replayStore = store)
        // Loading altered state makes updateCredential throw.
        assertThrows(IllegalStateException::class.java) { tampered.updateCredential("room", secret) }
        assertUnusable(tampered, frame)
        store.unreadable = true
        val unreadable = NearbyReplayGuard("nearby", epochClockMs = { now }, replayStore = store)
        assertThrows(IllegalStateException::class.java) { unreadable.updateCredential("room", secret) }
        assertUnusable(unreadable, frame)
    }

    @Test fun storeRefusingToSaveRejectsAndRecoversOnReopen() {
        val a = guard()
        val store = MemStore()
        val b = guard(store)
        val frame = a.seal(byteArrayOf(1))
        store.refuse = true
        // When saving the new watermark fails, the frame is refused with persistence_failed and
        // the guard becomes unusable.
        assertEquals("persistence_failed", code(b.openDetailed("a", frame)))
        assertUnusable(b, frame)
        // A new guard over the same store also throws, from updateCredential inside guard().
        assertThrows(IllegalStateException::class.java) { guard(store) }
        store.refuse = false
        b.updateCredential("room", secret)
        // Once the store saves again, updateCredential restores b, and the frame whose save failed
        // opens, so the failed attempt left it unmarked.
        assertEquals("opened", code(b.openDetailed("a", frame)))
    }
}
