/*
 * Tests the replay-state store against its own SharedPreferences file. Each test writes raw
 * entries straight into the same preferences the store reads, then calls save and load and checks
 * which keys remain. Slot keys carry the replay-v2- prefix, and each slot has a replay-updated-v2-
 * timestamp in milliseconds.
 */
package net.dravivel.nearby

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SharedPreferences store behind the saved replay state: size and encoding checks, expiry and the 128-slot limit. */
@RunWith(RobolectricTestRunner::class)
class SecureReplayStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("dravivel-secure-nearby-replay-v2", Context.MODE_PRIVATE)
    private val store = SecureReplayStore(app)

    /**
     * Counts the stored slots by key prefix; timestamp keys use a different prefix, so they are
     * left out.
     */
    private fun slots() = prefs.all.keys.filter { it.startsWith("replay-v2-") }.toSet()

    @Test fun oversizedAndInvalidStateIsRefused() {
        assertFalse(store.save("replay-v2-big", ByteArray(20_562)))
        // 20,561 bytes is the largest state save accepts; one byte more fails and stores nothing,
        // so that key later loads as Absent.
        assertTrue(store.save("replay-v2-max", ByteArray(20_561) { 7 }))
        assertArrayEquals(ByteArray(20_561) { 7 }, (store.load("replay-v2-max") as StateStore.LoadResult.Loaded).state)
        assertEquals(StateStore.LoadResult.Absent, store.load("replay-v2-big"))
        // 27,420 characters decode to 20,565 bytes, which is past the size limit, and the second
        // value is not Base64 at all, so both load as Invalid rather than Absent.
        prefs.edit().putString("replay-v2-long", "A".repeat(27_420)).putString("replay-v2-bad", "*not base64*").commit()
        assertEquals(StateStore.LoadResult.Invalid, store.load("replay-v2-long"))
        assertEquals(StateStore.LoadResult.Invalid, store.load("replay-v2-bad"))
    }

    @Test fun expiredSlotsDroppedAndOldestEvictedAt128() {
        val now = System.currentTimeMillis()
        val edit = prefs.edit()
        // Eight days old, so save drops this slot before it counts the rest.
        edit.putString("replay-v2-expired", "AQ==").putLong("replay-updated-v2-expired", now - 8L * 86_400_000L)
        for (i in 0 until 128) edit.putString("replay-v2-s$i", "AQ==").putLong("replay-updated-v2-s$i", now - 100_000L + i)
        edit.commit()
        // With the expired slot gone, the new slot would make 129, so the oldest one, s0, is
        // evicted together with its timestamp.
        assertTrue(store.save("replay-v2-new", byteArrayOf(1)))
        val kept = slots()
        assertEquals(128, kept.size)
        assertFalse(kept.contains("replay-v2-expired"))
        assertFalse(kept.contains("replay-v2-s0"))
        assertFalse(prefs.contains("replay-updated-v2-s0"))
        assertTrue(kept.containsAll(listOf("replay-v2-s1", "replay-v2-s127", "replay-v2-new")))
    }
}
