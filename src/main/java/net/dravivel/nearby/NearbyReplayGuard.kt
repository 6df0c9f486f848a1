/*
 * Encrypts and authenticates frames for one nearby transport with AES-GCM, using keys derived from
 * a room name and shared secret, and rejects frames that are replayed or reflected back to their
 * sender. Each device sends under a sender epoch with a rising counter. Receivers keep, per peer
 * epoch, the highest counter accepted, and each device records its own epochs so that its echoed
 * frames are refused. These watermarks can be saved through a StateStore under an HMAC so they
 * survive restarts, and a failure to load or save marks the guard unusable. updateCredential must
 * run before seal, openDetailed or the discovery and PSK helpers; shared state is guarded by the
 * instance lock, cipher work runs outside it, and a generation counter detects credential changes
 * made in between.
 */
package net.dravivel.nearby

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class NearbyReplayGuard(
    private val transport: String,
    private val laneLimit: Int = 262_144,
    private val epochSource: (() -> ByteArray)? = null,
    private val epochLimit: Int = 512,
    private val epochMaxAgeMs: Long = 24L * 60L * 60L * 1_000L,
    private val epochSkewMs: Long = 5L * 60L * 1_000L,
    private val epochClockMs: () -> Long = { System.currentTimeMillis() },
    private val replayStore: StateStore? = null,
) {
    // Highest counter accepted under one peer epoch, together with that epoch's creation time,
    // which is used to expire it.
    private data class ReplayWatermark(val counter: Long, val epochCreatedAtMs: Long)

    // UTF-8 bytes of the room secret; empty while no credential is set.
    private var secret = ByteArray(0)
    private var room = ""
    // Own 16-byte epoch: an 8-byte big-endian creation time in ms followed by 8 more bytes; it is
    // both key-derivation input and a frame header field.
    private var senderEpoch = ByteArray(0)
    // Last counter sent under senderEpoch; the first sealed frame carries 1.
    private var counter = 0L
    // Bumped on each credential change so seal and openDetailed can tell that the credential moved
    // while they worked outside the lock.
    private var generation = 0L
    // Set false when replay state can't be loaded or saved; seal then throws and openDetailed
    // rejects until updateCredential reloads state or clearCredential resets it.
    private var usable = true
    // Store key produced by stateName(); blank after clearCredential, which makes persist return
    // false.
    private var stateId = ""
    // Keyed by the lowercase hex of a peer's epoch.
    private val peerWatermarks = HashMap<String, ReplayWatermark>()
    // Epochs this device has sent under, hex id to creation time, so frames bearing them are
    // refused as reflections.
    private val epochWatermarks = HashMap<String, Long>()

    init {
        // The 512 ceiling also bounds the size of a saved state that restoreState will accept.
        require(epochLimit > 0) { "Nearby replay epoch limit must be positive" }
        require(epochLimit <= MAX_ACTIVE_EPOCHS) { "Nearby replay epoch limit exceeds the supported bound" }
        require(epochMaxAgeMs > 0) { "Nearby sender epoch age must be positive" }
        require(epochMaxAgeMs <= SENDER_EPOCH_MAX_AGE_CEILING_MS) { "Nearby sender epoch age exceeds the supported bound" }
        require(epochSkewMs >= 0) { "Nearby sender epoch skew cannot be negative" }
        require(epochSkewMs <= SENDER_EPOCH_SKEW_CEILING_MS) { "Nearby sender epoch skew exceeds the supported bound" }
    }

    // Outcome of openDetailed; Rejected carries a short machine code such as "replayed" plus a
    // readable message.
    sealed class OpenResult {
        data class Opened(val plaintext: ByteArray) : OpenResult()
        data class Rejected(val code: String, val message: String) : OpenResult()
    }

    // HMAC-SHA256 keyed by the secret over a label, the transport and the room, giving 32 bytes;
    // it is written into saved state and its hex names the store entry, so state saved under
    // another room, transport or secret never matches.
    private fun deriveStateId(): ByteArray =
        Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(secret, "HmacSHA256"))
        }.doFinal("dravivel-replay-state-id-v2|$transport|$room".toByteArray(Charsets.UTF_8))

    // Two HMAC steps: a separate 32-byte key is first derived from the secret, transport and room,
    // then that key MACs the payload; the derived key is zeroed even if the MAC throws.
    private fun authenticateState(payload: ByteArray): ByteArray {
        val authenticationKey = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(secret, "HmacSHA256"))
        }.doFinal("dravivel-replay-state-key-v2|$transport|$room".toByteArray(Charsets.UTF_8))
        return try {
            Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(authenticationKey, "HmacSHA256"))
            }.doFinal(payload)
        } finally {
            authenticationKey.fill(0)
        }
    }

    private fun stateName(): String =
        "replay-v2-${deriveStateId().toHex()}"

    // Without a store there is nothing to load; an absent entry starts empty, an invalid one makes
    // the guard unusable, and loaded bytes go through restoreState.
    private fun loadReplayState(): Boolean {
        val store = replayStore ?: return true
        return when (val result = store.load(stateId)) {
            StateStore.LoadResult.Absent -> true
            StateStore.LoadResult.Invalid -> false
            is StateStore.LoadResult.Loaded -> restoreState(result.state)
        }
    }

    // Layout: expiry, format byte, state id, peer watermarks, recent sender epochs, MAC.
    private fun restoreState(state: ByteArray): Boolean {
        // With the maximum epochLimit of 512 this is 41 + 4 + 512*24 + 4 + 512*16 + 32 = 20,561
        // bytes; the minimum, with no entries, is 81.
        val maxPayload = REPLAY_STATE_HEADER_BYTES + REPLAY_STATE_PEER_COUNT_BYTES +
            (epochLimit * REPLAY_STATE_PEER_BYTES) +
            REPLAY_STATE_EPOCH_COUNT_BYTES +
            (epochLimit * REPLAY_STATE_EPOCH_BYTES) +
            REPLAY_STATE_MAC_BYTES
        val minPayload = REPLAY_STATE_HEADER_BYTES + REPLAY_STATE_PEER_COUNT_BYTES +
            REPLAY_STATE_EPOCH_COUNT_BYTES + REPLAY_STATE_MAC_BYTES
        if (state.size < minPayload || state.size > maxPayload) return false
        // The trailing 32 bytes are the MAC, which is compared in constant time before any field
        // is parsed.
        val authenticatedLength = state.size - REPLAY_STATE_MAC_BYTES
        val authenticated = state.copyOfRange(0, authenticatedLength)
        val storedMac = state.copyOfRange(authenticatedLength, state.size)
        val expectedMac = authenticateState(authenticated)
        val macMatches = MessageDigest.isEqual(expectedMac, storedMac)
        expectedMac.fill(0)
        storedMac.fill(0)
        if (!macMatches) {
            authenticated.fill(0)
            return false
        }
        // Fields are read big-endian in the order persist writes them.
        val buffer = ByteBuffer.wrap(authenticated)
        val expiresAt = buffer.long
        val format = buffer.get()
        val stateIdBytes = ByteArray(REPLAY_STATE_ID_BYTES)
        buffer.get(stateIdBytes)
        val expectedStateId = deriveStateId()
        val stateMatches = MessageDigest.isEqual(expectedStateId, stateIdBytes)
        stateIdBytes.fill(0)
        expectedStateId.fill(0)
        // Only format 1 is accepted, and the embedded state id must equal the one derived from the
        // current credential.
        if (format.toInt() != 1 || !stateMatches) {
            authenticated.fill(0)
            return false
        }
        if (buffer.remaining() < REPLAY_STATE_PEER_COUNT_BYTES) {
            authenticated.fill(0)
            return false
        }
        // The count must be within epochLimit, and the buffer must still hold every 24-byte peer
        // entry plus the epoch count; the check is done in Long to avoid Int overflow.
        val peerCount = buffer.int
        if (peerCount < 0 || peerCount > epochLimit ||
            buffer.remaining().toLong() <
            REPLAY_STATE_EPOCH_COUNT_BYTES.toLong() + peerCount.toLong() * REPLAY_STATE_PEER_BYTES.toLong()
        ) {
            authenticated.fill(0)
            return false
        }
        val now = epochClockMs()
        // The first long is an expiry time. Once now reaches it, or if it is not positive, the
        // whole state is dropped and restore succeeds with empty watermarks, because every entry
        // persist wrote has reached its maximum age by then.
        if (expiresAt <= 0L || now >= expiresAt) {
            authenticated.fill(0)
            peerWatermarks.clear()
            epochWatermarks.clear()
            return true
        }
        val restoredPeers = HashMap<String, ReplayWatermark>(peerCount)
        val active = HashSet<String>(peerCount)
        // Each peer entry is a 16-byte epoch and an 8-byte counter. A non-positive counter or
        // time, an epoch dated beyond now plus skew, or a repeated epoch fails the whole restore.
        repeat(peerCount) {
            val peerEpoch = ByteArray(SENDER_EPOCH_BYTES)
            buffer.get(peerEpoch)
            val counter = buffer.long
            val createdAt = epochCreatedAtMs(peerEpoch)
            val peerId = peerEpoch.toHex()
            peerEpoch.fill(0)
            if (counter <= 0L || createdAt <= 0L || createdAt > now.saturatingAdd(epochSkewMs) || !active.add(peerId)) {
                authenticated.fill(0)
                return false
            }
            // Expired entries are skipped rather than failing the restore, and an epoch dated
            // slightly in the future is kept.
            if (now < createdAt || now - createdAt < epochMaxAgeMs) {
                restoredPeers[peerId] = ReplayWatermark(counter, createdAt)
            }
        }
        if (buffer.remaining() < REPLAY_STATE_EPOCH_COUNT_BYTES) {
            authenticated.fill(0)
            return false
        }
        // The recomputed total must equal the authenticated length exactly, so trailing bytes or a
        // wrong count fail.
        val recentEpochCount = buffer.int
        if (recentEpochCount < 0 || recentEpochCount > epochLimit ||
            REPLAY_STATE_HEADER_BYTES.toLong() + REPLAY_STATE_PEER_COUNT_BYTES.toLong() +
            peerCount.toLong() * REPLAY_STATE_PEER_BYTES.toLong() + REPLAY_STATE_EPOCH_COUNT_BYTES.toLong() +
            recentEpochCount.toLong() * REPLAY_STATE_EPOCH_BYTES.toLong() !=
            authenticatedLength.toLong()
        ) {
            authenticated.fill(0)
            return false
        }
        val restoredEpochs = HashMap<String, Long>(recentEpochCount)
        // Own epochs take 16 bytes each; the shared active set also rejects an epoch that appears
        // both as a peer epoch and as an own epoch.
        repeat(recentEpochCount) {
            val epoch = ByteArray(SENDER_EPOCH_BYTES)
            buffer.get(epoch)
            val createdAt = epochCreatedAtMs(epoch)
            val epochId = epoch.toHex()
            epoch.fill(0)
            if (createdAt <= 0L || createdAt > now.saturatingAdd(epochSkewMs) || !active.add(epochId)) {
                authenticated.fill(0)
                return false
            }
            if (now < createdAt || now - createdAt < epochMaxAgeMs) {
                restoredEpochs[epochId] = createdAt
            }
        }
        // The live maps change only after every entry has parsed; persist then rewrites the state
        // without the skipped expired entries.
        authenticated.fill(0)
        peerWatermarks.clear()
        peerWatermarks.putAll(restoredPeers)
        epochWatermarks.clear()
        epochWatermarks.putAll(restoredEpochs)
        return persist(now)
    }

    // Clamps at Long.MAX_VALUE for positive deltas: Long.MAX_VALUE - 10 plus 300,000 gives
    // Long.MAX_VALUE. Zero or negative deltas are added directly.
    private fun Long.saturatingAdd(delta: Long): Long {
        if (delta <= 0L || this <= Long.MAX_VALUE - delta) return this + delta
        return Long.MAX_VALUE
    }

    // Lowercase, two characters per byte; these strings key both watermark maps and are decoded by
    // hexToBytes in persist.
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

    // The AAD is the 25-byte frame header followed by a label naming the room and transport, so a
    // frame authenticates only for the same room and transport.
    private fun buildAad(header: ByteArray, room: String): ByteArray =
        ByteBuffer.allocate(header.size + "dravivel-native-aad-v2|$room|$transport".toByteArray(Charsets.UTF_8).size).apply {
            put(header)
            put("dravivel-native-aad-v2|$room|$transport".toByteArray(Charsets.UTF_8))
        }.array()

    // A supplied epochSource result is returned unchecked, and callers verify its 16-byte size.
    // Otherwise the epoch is now as big-endian ms plus 8 random bytes.
    private fun newSenderEpoch(now: Long): ByteArray {
        val provided = epochSource?.invoke()
        if (provided != null) return provided
        val random = ByteArray(8).also { SecureRandom().nextBytes(it) }
        return try {
            ByteBuffer.allocate(SENDER_EPOCH_BYTES).apply {
                putLong(now)
                put(random)
            }.array()
        } finally {
            random.fill(0)
        }
    }

    private fun freshSenderEpoch(now: Long): ByteArray {
        // Tries up to eight candidates. One is taken only if its time is positive, at most now
        // plus skew, not yet at maximum age, and unused as either an own or a peer epoch, because
        // the key is derived from the epoch and counters restart at zero.
        repeat(8) {
            val epoch = newSenderEpoch(now)
            require(epoch.size == SENDER_EPOCH_BYTES) { "Nearby sender epoch is invalid" }
            val id = epoch.toHex()
            val createdAt = epochCreatedAtMs(epoch)
            if (
                createdAt > 0L &&
                createdAt <= now.saturatingAdd(epochSkewMs) &&
                !(now >= createdAt && now - createdAt >= epochMaxAgeMs) &&
                !epochWatermarks.containsKey(id) &&
                !peerWatermarks.containsKey(id)
            ) return epoch
            epoch.fill(0)
        }
        throw IllegalStateException(
            "Nearby sender epoch could not be generated without reusing a nonce domain",
        )
    }

    // The creation time is the first 8 bytes, big-endian; callers pass 16-byte epochs.
    private fun epochCreatedAtMs(epoch: ByteArray): Long =
        ByteBuffer.wrap(epoch, 0, 8).long

    private fun String.hexToBytes(): ByteArray {
        // Only map keys that toHex wrote for 16-byte epochs reach this, so exactly 32 characters
        // are required.
        require(length == SENDER_EPOCH_BYTES * 2) { "Nearby replay epoch is invalid" }
        return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    // The salt is HMAC-SHA256 keyed by a room label over the secret. The AES key is HMAC-SHA256
    // keyed by that salt over a transport label, the epoch and a final 0x01 byte, giving a 32-byte
    // key, so each new epoch gives a new key.
    private fun deriveKey(epoch: ByteArray, room: String, secret: ByteArray): SecretKeySpec {
        val saltMaterial = "dravivel-native-salt-v2|$room".toByteArray(Charsets.UTF_8)
        val salt = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(saltMaterial, "HmacSHA256")) }
            .doFinal(secret)
        val prk = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
        val info = "dravivel-native-key-v2|$transport|".toByteArray(Charsets.UTF_8)
        val expand = ByteArray(info.size + epoch.size + 1)
        System.arraycopy(info, 0, expand, 0, info.size)
        System.arraycopy(epoch, 0, expand, info.size, epoch.size)
        expand[expand.lastIndex] = 1
        val okm = prk.doFinal(expand)
        salt.fill(0)
        return SecretKeySpec(okm, "AES").also { okm.fill(0) }
    }

    // A 12-byte GCM nonce: a fixed 4-byte prefix, then the 8-byte counter, so nonces under one
    // epoch key stay distinct only while counters never repeat.
    private fun buildNonce(counter: Long): ByteArray =
        ByteBuffer.allocate(12).apply {
            putInt(0x41535632)
            putLong(counter)
        }.array()

    // Returns true when there is no store. Otherwise it serializes both maps and saves them, and
    // callers treat a false result as making the guard unusable.
    private fun persist(now: Long): Boolean {
        val store = replayStore ?: return true
        if (stateId.isBlank()) return false
        // Entries are sorted by hex key so the same watermarks always produce the same bytes.
        val peers = peerWatermarks.entries.sortedWith(compareBy { it.key })
        val recentEpochs = epochWatermarks.entries.sortedWith(compareBy { it.key })
        if (peers.size > epochLimit || recentEpochs.size > epochLimit) return false
        // The expiry is the latest of now plus max age and each entry's creation time plus max
        // age: with now = 1,000, max age 86,400,000 and one peer created at 2,000, it is
        // 86,402,000.
        val expiresAt = peers.fold(now.saturatingAdd(epochMaxAgeMs)) { current, entry ->
            maxOf(current, entry.value.epochCreatedAtMs.saturatingAdd(epochMaxAgeMs))
        }.let { peersMax ->
            recentEpochs.fold(peersMax) { current, entry -> maxOf(current, entry.value.saturatingAdd(epochMaxAgeMs)) }
        }
        val stateIdBytes = deriveStateId()
        val authenticated = try {
            ByteBuffer.allocate(
                REPLAY_STATE_HEADER_BYTES + REPLAY_STATE_PEER_COUNT_BYTES +
                    peers.size * REPLAY_STATE_PEER_BYTES +
                    REPLAY_STATE_EPOCH_COUNT_BYTES +
                    recentEpochs.size * REPLAY_STATE_EPOCH_BYTES,
            ).apply {
                putLong(expiresAt)
                put(1)
                put(stateIdBytes)
                putInt(peers.size)
                peers.forEach {
                    val epoch = it.key.hexToBytes()
                    put(epoch)
                    epoch.fill(0)
                    putLong(it.value.counter)
                }
                putInt(recentEpochs.size)
                recentEpochs.forEach {
                    val epoch = it.key.hexToBytes()
                    put(epoch)
                    epoch.fill(0)
                }
            }.array()
        } finally {
            stateIdBytes.fill(0)
        }
        // The MAC is appended after the payload, matching the split that restoreState performs.
        val mac = authenticateState(authenticated)
        val protected = ByteBuffer.allocate(authenticated.size + mac.size)
            .put(authenticated)
            .put(mac)
            .array()
        mac.fill(0)
        authenticated.fill(0)
        return try {
            store.save(stateId, protected)
        } finally {
            protected.fill(0)
        }
    }

    // An entry has expired when now is at least its creation time and the gap reaches
    // epochMaxAgeMs. With the default 86,400,000 ms, an epoch created at 0 is dropped at now =
    // 86,400,000. Entries dated after now stay.
    private fun pruneExpired(now: Long) {
        peerWatermarks.entries.removeAll { entry ->
            now >= entry.value.epochCreatedAtMs &&
                now - entry.value.epochCreatedAtMs >= epochMaxAgeMs
        }
        epochWatermarks.entries.removeAll { entry ->
            now >= entry.value && now - entry.value >= epochMaxAgeMs
        }
    }

    private fun reject(code: String, message: String): OpenResult.Rejected =
        OpenResult.Rejected(code = code, message = message)

    // Throws unless the given name equals the one this credential derives, then returns it.
    @Synchronized
    fun checkDiscoveryService(service: String): String {
        val expected = discoveryServiceName()
        require(service == expected) {
            "Nearby discovery service does not match the room credential"
        }
        return expected
    }

    // The header, key and nonce inputs are fixed under the lock and encryption runs outside it. A
    // frame sealed across a credential change is discarded with an exception, and its counter is
    // already spent.
    fun seal(plain: ByteArray): ByteArray {
        // Checked before taking the lock, since it depends only on the input.
        require(plain.size <= laneLimit) { "Nearby frame exceeds lane limit" }
        val pending = synchronized(this) {
            require(isConfigured()) { "Nearby credential not configured" }
            check(usable) { "Nearby replay protection is unavailable; reopen the room" }
            val now = epochClockMs()
            // The current epoch is reused while its time is positive, within now plus skew and
            // under maximum age; otherwise a new one is made.
            val currentEpochCreatedAt = epochCreatedAtMs(senderEpoch)
            val senderEpochUsable = currentEpochCreatedAt > 0L &&
                currentEpochCreatedAt <= now.saturatingAdd(epochSkewMs) &&
                (now < currentEpochCreatedAt ||
                    now - currentEpochCreatedAt < epochMaxAgeMs)
            if (!senderEpochUsable) {
                // Expired own epochs are pruned first, and one slot must be free because the new
                // epoch is about to be added.
                pruneExpired(now)
                check(epochWatermarks.size < epochLimit) {
                    "Nearby replay protection has too many active sender epochs"
                }
                val freshEpoch = freshSenderEpoch(now)
                senderEpoch.fill(0)
                senderEpoch = freshEpoch.copyOf()
                freshEpoch.fill(0)
                // The counter restarts with the new epoch; freshSenderEpoch refuses known ids, so
                // an earlier (epoch, counter) pair cannot recur.
                counter = 0L
                // Recorded so frames carrying this epoch that come back are rejected as reflected,
                // and saved before any frame uses it.
                epochWatermarks[senderEpoch.toHex()] = epochCreatedAtMs(senderEpoch)
                if (!persist(now)) {
                    usable = false
                    error("Nearby replay protection could not be saved; reopen the room")
                }
            }
            // The first frame gets counter 1, and the counter never wraps.
            require(counter < Long.MAX_VALUE) { "Nearby counter exhausted" }
            counter += 1L
            // 25 bytes: a version byte, the 16-byte epoch and the 8-byte counter.
            val header = ByteBuffer.allocate(25).apply {
                put(NEARBY_FRAME_VERSION.toByte())
                put(senderEpoch)
                putLong(counter)
            }.array()
            // The key and AAD are built from the credential read under the lock, so encryption
            // outside it needs no shared state.
            SealSnapshot(
                generation = generation,
                counter = counter,
                header = header,
                key = deriveKey(senderEpoch, room, secret),
                aad = buildAad(header, room),
            )
        }
        // With a 128-bit tag the ciphertext is 16 bytes longer than the plaintext.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val nonce = buildNonce(pending.counter)
        cipher.init(Cipher.ENCRYPT_MODE, pending.key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(pending.aad)
        val ciphertext = cipher.doFinal(plain)
        synchronized(this) {
            check(pending.generation == generation) {
                "Nearby credential changed while sealing"
            }
        }
        return ByteBuffer.allocate(pending.header.size + ciphertext.size).apply {
            put(pending.header)
            put(ciphertext)
        }.array()
    }

    // The generation bump makes in-flight seal and openDetailed calls fail their final check.
    // usable returns to true, while isConfigured stays false, so both still refuse.
    @Synchronized
    fun clearCredential() {
        generation += 1L
        secret.fill(0)
        secret = ByteArray(0)
        room = ""
        senderEpoch.fill(0)
        senderEpoch = ByteArray(0)
        counter = 0L
        peerWatermarks.clear()
        epochWatermarks.clear()
        usable = true
        stateId = ""
    }

    @Synchronized
    fun updateCredential(nextRoom: String, nextSecret: String) {
        // The secret must be at least 12 characters.
        require(nextRoom.isNotBlank() && nextSecret.length >= 12) {
            "Nearby room credential is missing"
        }
        val nextSecretBytes = nextSecret.toByteArray(Charsets.UTF_8)
        val sameCredential = room == nextRoom && secret.contentEquals(nextSecretBytes)
        // With the same room and secret and healthy state nothing changes, and the epoch and
        // counter are kept.
        if (sameCredential && usable) {
            nextSecretBytes.fill(0)
            return
        }
        // With the same credential after a failure, the epoch and counter are kept and state is
        // reloaded. The current epoch is re-registered unless the store is already full of own
        // epochs.
        if (sameCredential) {
            nextSecretBytes.fill(0)
            peerWatermarks.clear()
            epochWatermarks.clear()
            stateId = stateName()
            usable = loadReplayState()
            if (usable) {
                val now = epochClockMs()
                pruneExpired(now)
                val senderEpochId = senderEpoch.toHex()
                if (!epochWatermarks.containsKey(senderEpochId) &&
                    epochWatermarks.size >= epochLimit
                ) {
                    usable = false
                } else {
                    epochWatermarks[senderEpochId] = epochCreatedAtMs(senderEpoch)
                    usable = persist(now)
                }
            }
            check(usable) { "Nearby replay protection is unavailable; reopen the room" }
            return
        }
        // The epoch is made and checked before any field changes, so a bad epochSource leaves the
        // old credential in place.
        val nextEpoch = newSenderEpoch(epochClockMs())
        require(nextEpoch.size == SENDER_EPOCH_BYTES) { "Nearby sender epoch is invalid" }
        generation += 1L
        room = nextRoom
        secret.fill(0)
        secret = nextSecretBytes
        senderEpoch.fill(0)
        senderEpoch = nextEpoch.copyOf()
        nextEpoch.fill(0)
        counter = 0L
        peerWatermarks.clear()
        epochWatermarks.clear()
        // State is looked up for the new room and secret; a load failure leaves the guard
        // configured but unusable.
        stateId = stateName()
        usable = loadReplayState()
        if (usable) {
            val now = epochClockMs()
            pruneExpired(now)
            // A full own-epoch table leaves no slot for this credential's epoch.
            if (epochWatermarks.size >= epochLimit) {
                usable = false
            } else {
                val senderEpochId = senderEpoch.toHex()
                // If the new epoch clashes with a stored own or peer id, a fresh one is drawn;
                // freshSenderEpoch throws when it can't find one.
                if (epochWatermarks.containsKey(senderEpochId) || peerWatermarks.containsKey(senderEpochId)) {
                    usable = false
                    val freshEpoch = freshSenderEpoch(now)
                    senderEpoch.fill(0)
                    senderEpoch = freshEpoch.copyOf()
                    freshEpoch.fill(0)
                    usable = true
                }
                // The own epoch is recorded and state is saved; if saving fails, the check below
                // throws with the guard unusable.
                epochWatermarks[senderEpoch.toHex()] = epochCreatedAtMs(senderEpoch)
                usable = persist(now)
            }
        }
        check(usable) { "Nearby replay protection is unavailable; reopen the room" }
    }

    // The name is a SHA-256 over transport, room and secret, so devices sharing the credential
    // derive the same name.
    @Synchronized
    fun discoveryServiceName(): String {
        require(isConfigured()) { "Nearby credential not configured" }
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(
                "dravivel-discovery-v1|$transport|$room|${String(secret, Charsets.UTF_8)}"
                    .toByteArray(Charsets.UTF_8),
            )
        }.digest()
        // The first 24 hex characters, which is 12 digest bytes, prefixed per transport.
        val token = digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }.take(24)
        return when (transport) {
            "nearby" -> "net.dravivel.$token"
            "ble" -> "dravivel-ble-$token"
            "wifi-aware" -> "dravivel-$token"
            else -> "dravivel-$token"
        }
    }

    // Needs a room, a secret and a 16-byte sender epoch, all set by updateCredential and cleared
    // by clearCredential.
    @Synchronized
    fun isConfigured(): Boolean =
        room.isNotBlank() && secret.isNotEmpty() && senderEpoch.size == SENDER_EPOCH_BYTES

    // SHA-256 over the room and secret only, so the PSK is the same for every transport.
    @Synchronized
    fun deriveAwarePsk(): String {
        require(isConfigured()) { "Nearby credential not configured" }
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(
                "dravivel-aware-psk-v1|$room|${String(secret, Charsets.UTF_8)}"
                    .toByteArray(Charsets.UTF_8),
            )
        }.digest()
        // URL-safe base64 of the digest, cut to 32 characters.
        val encoded = StringBuilder(32)
        // Bits accumulate in an Int; overflow above the low bits is harmless because each step
        // reads only the six bits just above bitCount.
        var bits = 0
        var bitCount = 0
        for (byte in digest) {
            bits = (bits shl 8) or (byte.toInt() and 0xff)
            bitCount += 8
            // 32 characters of 6 bits use 192 bits, so only the first 24 of the 32 digest bytes
            // are read.
            while (bitCount >= 6 && encoded.length < 32) {
                bitCount -= 6
                encoded.append(
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"[
                        (bits shr bitCount) and 0x3f
                    ],
                )
            }
            if (encoded.length == 32) break
        }
        return encoded.toString()
    }

    /**
     * Returns the plaintext of an accepted frame, or null when the frame is rejected.
     */
    fun open(peerId: String, frame: ByteArray): ByteArray? {
        // Drops the rejection code; callers that need it use openDetailed.
        return (openDetailed(peerId, frame) as? OpenResult.Opened)?.plaintext
    }

    /**
     * Authenticates and replay-checks one incoming frame.
     *
     * A rejection leaves the replay watermarks unchanged.
     */
    fun openDetailed(peerId: String, frame: ByteArray): OpenResult {
        // 25 bytes is the header. The version is read before the full-length check, so a peer on
        // another version gets "update_required".
        if (frame.size < 25) return reject("authentication_failed", "Nearby frame authentication failed")
        val version = frame[0].toInt() and 0xff
        if (version != NEARBY_FRAME_VERSION) {
            return reject(
                "update_required",
                "Nearby frame version $version is incompatible with version " +
                    "$NEARBY_FRAME_VERSION; update DraviVel on both devices",
            )
        }
        // 41 is the 25-byte header plus the 16-byte GCM tag, the size of a frame with empty
        // plaintext.
        if (frame.size < 41) return reject("authentication_failed", "Nearby frame authentication failed")
        val frameEpoch = frame.copyOfRange(1, 17)
        val frameEpochCreatedAt = epochCreatedAtMs(frameEpoch)
        val now = epochClockMs()
        // Same window the sender uses: the time must be positive and at most now plus skew
        // (default 300,000 ms ahead).
        if (
            frameEpochCreatedAt <= 0L ||
            frameEpochCreatedAt > now.saturatingAdd(epochSkewMs)
        ) return reject("invalid_epoch", "Nearby sender epoch is invalid")
        if (now >= frameEpochCreatedAt && now - frameEpochCreatedAt >= epochMaxAgeMs) {
            return reject("expired_epoch", "Nearby sender epoch expired; reconnect to refresh it")
        }
        // The counter comes from bytes 17 to 24, big-endian; a valid sender starts at 1.
        val incomingCounter = ByteBuffer.wrap(frame, 17, 8).long
        val incomingEpochId = frameEpoch.toHex()
        if (incomingCounter <= 0L) return reject("malformed", "Nearby frame counter is invalid")
        val header = frame.copyOfRange(0, 25)
        // The plaintext length is the frame minus header and tag, capped like seal's input.
        if (frame.size - 41 > laneLimit) return reject("oversized", "Nearby frame exceeds lane limit")
        val ciphertext = frame.copyOfRange(25, frame.size)
        val snapshot = synchronized(this) {
            if (!isConfigured()) return reject("not_configured", "Nearby credential not configured")
            if (!usable) return reject(
                "replay_state_unavailable",
                "Nearby replay protection is unavailable; reopen the room before receiving data",
            )
            // A frame under this device's current or past epoch was sent by this device.
            if (frameEpoch.contentEquals(senderEpoch) || epochWatermarks.containsKey(incomingEpochId)) {
                return reject("reflected", "Nearby frame was reflected to its sender")
            }
            // The early replay check avoids decrypting a frame that would be rejected anyway.
            pruneExpired(now)
            val previousCounter = peerWatermarks[incomingEpochId]?.counter ?: 0L
            if (incomingCounter <= previousCounter) return reject("replayed", "Nearby frame was already received")
            // The secret is copied so decryption can run without the lock; the copy is zeroed in
            // the finally below.
            CredentialSnapshot(generation, room, secret.copyOf())
        }
        try {
            val decrypted = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val key = deriveKey(frameEpoch, snapshot.room, snapshot.secret)
                val nonce = buildNonce(incomingCounter)
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
                cipher.updateAAD(buildAad(header, snapshot.room))
                cipher.doFinal(ciphertext)
            } catch (e: GeneralSecurityException) {
                return reject("authentication_failed", "Nearby frame authentication failed")
            }
            return synchronized(this) {
                // Any credential change during decryption rejects the frame, because the key it
                // was checked with no longer applies.
                if (generation != snapshot.generation || room != snapshot.room || !secret.contentEquals(snapshot.secret)) {
                    return reject(
                        "credential_changed",
                        "Nearby credential changed while receiving the frame",
                    )
                }
                // A failed save on another thread during decryption leaves the guard unusable.
                if (!usable) return reject(
                    "replay_state_unavailable",
                    "Nearby replay protection is unavailable; reopen the room before receiving data",
                )
                // Time and counter are checked again because the clock has moved and another
                // thread may have accepted the same counter during decryption.
                val observedAt = epochClockMs()
                if (observedAt >= frameEpochCreatedAt && observedAt - frameEpochCreatedAt >= epochMaxAgeMs) {
                    return reject("expired_epoch", "Nearby sender epoch expired; reconnect to refresh it")
                }
                pruneExpired(observedAt)
                val previousCounter = peerWatermarks[incomingEpochId]?.counter ?: 0L
                if (incomingCounter <= previousCounter) return reject("replayed", "Nearby frame was already received")
                // A new epoch needs a free slot; a known epoch can always advance.
                if (incomingEpochId !in peerWatermarks && peerWatermarks.size >= epochLimit) {
                    return reject(
                        "replay_capacity",
                        "Nearby room has too many active sender epochs; reconnect after an old epoch expires",
                    )
                }
                // The watermark is raised before saving. On a failed save the prior value is
                // restored, so the rejection leaves the watermarks as they were, and the guard
                // becomes unusable.
                val previousWatermark = peerWatermarks.put(
                    incomingEpochId,
                    ReplayWatermark(incomingCounter, frameEpochCreatedAt),
                )
                return if (persist(observedAt)) {
                    OpenResult.Opened(decrypted)
                } else {
                    if (previousWatermark == null) peerWatermarks.remove(incomingEpochId)
                    else peerWatermarks[incomingEpochId] = previousWatermark
                    usable = false
                    reject(
                        "persistence_failed",
                        "Nearby replay protection could not be saved; reopen the room before receiving data",
                    )
                }
            }
        } finally {
            snapshot.secret.fill(0)
        }
    }

    // Everything seal needs after leaving the lock.
    private data class SealSnapshot(
        val generation: Long,
        val counter: Long,
        val header: ByteArray,
        val key: SecretKeySpec,
        val aad: ByteArray,
    )

    // Credential copy used to decrypt outside the lock and to compare afterwards.
    private data class CredentialSnapshot(val generation: Long, val room: String, val secret: ByteArray)

    private companion object {
        /**
         * Upper bound for epochLimit.
         */
        const val MAX_ACTIVE_EPOCHS = 512
        /**
         * 24 hours.
         */
        const val SENDER_EPOCH_MAX_AGE_CEILING_MS = 86_400_000L
        /**
         * 5 minutes.
         */
        const val SENDER_EPOCH_SKEW_CEILING_MS = 300_000L
        const val SENDER_EPOCH_BYTES = 16
        const val NEARBY_FRAME_VERSION = 2

        // Expiry timestamp, format byte and state id.
        const val REPLAY_STATE_HEADER_BYTES = 41
        /**
         * HMAC-SHA256 output size.
         */
        const val REPLAY_STATE_ID_BYTES = 32
        const val REPLAY_STATE_MAC_BYTES = 32
        const val REPLAY_STATE_PEER_COUNT_BYTES = 4
        /**
         * A 16-byte epoch plus an 8-byte counter.
         */
        const val REPLAY_STATE_PEER_BYTES = 24
        const val REPLAY_STATE_EPOCH_COUNT_BYTES = 4
        /**
         * Own-epoch entries carry no counter.
         */
        const val REPLAY_STATE_EPOCH_BYTES = 16
    }
}
