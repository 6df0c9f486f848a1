/*
 * Persists byte states per slot in SharedPreferences and runs both save and load under one
 * class-wide lock. save refuses oversized states, then removes expired and surplus slots through
 * the same editor that writes the new value. load turns a missing key into Absent and an
 * undecodable or oversized value into Invalid.
 */
package net.dravivel.nearby

import android.content.Context
import android.util.Base64

/**
 * Replay-state store backed by private SharedPreferences. Each slot holds its state
 * Base64-encoded next to the time it was last updated; expired slots are dropped and
 * the oldest slots are evicted once the slot limit is reached.
 */
class SecureReplayStore(context: Context) : StateStore {

    private val prefs = context.applicationContext
        .getSharedPreferences("dravivel-secure-nearby-replay-v2", Context.MODE_PRIVATE)

    override fun save(slot: String, state: ByteArray): Boolean {
        synchronized(LOCK) {
            if (state.size > MaxStateBytes) return false
            // Any RuntimeException from reading or editing preferences makes save return false
            // instead of propagating.
            return try {
                insertOrReplaceLocked(slot, state)
            } catch (@Suppress("TooGenericExceptionCaught") e: RuntimeException) {
                false
            }
        }
    }
    private fun insertOrReplaceLocked(slot: String, state: ByteArray): Boolean {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        // Only keys with the replay-v2- prefix count as slots; expired ones are queued for removal
        // on the shared editor, and the rest are kept with their timestamps.
        val retained = prefs.all.keys.filter { it.startsWith("replay-v2-") }.mapNotNull { key ->
            // An unreadable timestamp is treated as unknown (0) and never expires.
            val updated = try {
                prefs.getLong(ReplayKeys.updatedKey(key), 0L)
            } catch (@Suppress("TooGenericExceptionCaught") e: RuntimeException) {
                0L
            }
            if (ReplayKeys.isExpired(updated, now)) {
                editor.remove(key).remove(ReplayKeys.updatedKey(key))
                null
            } else key to updated
        }
        // Evict the oldest slots so that a new slot fits within the limit.
        if (slot !in prefs && retained.size >= MaxSlots) {
            // With 128 retained slots and a new slot, 128 - 128 + 1 = 1 oldest slot is removed,
            // and unknown (0) timestamps sort first; replacing an existing slot evicts nothing.
            retained.sortedBy { it.second }
                .take(retained.size - MaxSlots + 1)
                .forEach { (key, _) -> editor.remove(key).remove(ReplayKeys.updatedKey(key)) }
        }
        editor.putString(slot, Base64.encodeToString(state, Base64.NO_WRAP))
            .putLong(ReplayKeys.updatedKey(slot), now)
        // Removals, evictions and the new value land in one synchronous commit, whose result save
        // returns.
        return editor.commit()
    }
    override fun load(slot: String): StateStore.LoadResult {
    synchronized(LOCK) {
        if (!prefs.contains(slot)) return StateStore.LoadResult.Absent
        return try {
            val encoded = prefs.getString(slot, null)
            when {
                encoded == null -> StateStore.LoadResult.Invalid
                encoded.length > Base64Length -> StateStore.LoadResult.Invalid
                else -> runCatching {
                    Base64.decode(encoded, Base64.NO_WRAP)
                }.fold(
                    onSuccess = { state ->
                        if (state.size > MaxStateBytes) {
                            // Zeroes the decoded buffer before rejecting it as too large.
                            state.fill(0)
                            StateStore.LoadResult.Invalid
                        } else StateStore.LoadResult.Loaded(state)
                    },
                    onFailure = { StateStore.LoadResult.Invalid }
                )
            }
        } catch (@Suppress("TooGenericExceptionCaught") e: RuntimeException) {
            StateStore.LoadResult.Invalid
        }
    }
}
    private object ReplayKeys {
        fun updatedKey(key: String): String =
            "replay-updated-v2-${key.removePrefix("replay-v2-")}"
        /**
         * Zero and future timestamps never expire; a slot updated 604,800,000 ms (seven days) ago
         * is expired.
         */
        fun isExpired(timestamp: Long, now: Long): Boolean =
            timestamp > 0L && now >= timestamp && now - timestamp >= ReplayTtlMs
    }

    private companion object {
        /**
         * Lives in the companion, so every store instance shares it.
         */
        private val LOCK = Any()
        private const val Base64Length = 27_416
        private const val MaxStateBytes = 20_561
        private const val MaxSlots = 128
        private const val ReplayTtlMs = 604_800_000L
    }
}
