/*
 * Tracks one run's Wi-Fi Aware subscribe session and turns its callbacks into module events. The
 * completed flag lets onSubscribeStarted or onSessionConfigFailed report the run's result,
 * whichever comes first, and only for the current run. Found and lost peers are forwarded under
 * the "multipeer" source with ids from awarePeerId.
 */
package net.dravivel.nearby

import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.SubscribeDiscoverySession
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Handles the Wi-Fi Aware subscribe session for one run. The completed flag guarantees result is
 * called at most once.
 */
class SubscribeSessionCallback(
    private val sessionRef: Ref.ObjectRef<SubscribeDiscoverySession?>,
    private val module: PeopleDiscoveryModule,
    private val generation: Int,
    private val scanId: String,
    private val completed: AtomicBoolean,
    private val result: (Boolean, String?) -> Unit,
) : DiscoverySessionCallback() {
    override fun onSubscribeStarted(discovery: SubscribeDiscoverySession) {
        sessionRef.element = discovery
        // A start from a replaced run closes the session and leaves completed untouched, so a
        // stale run never reports success.
        if (!module.isCurrent(generation, scanId)) {
            runCatching { discovery.close() }
            return
        }
        module.awareSubscribe = discovery
        if (completed.compareAndSet(false, true)) result(true, null)
    }
    override fun onSessionConfigFailed() {
        // A config failure from a replaced run is not reported, and the flag stays unset.
        if (module.isCurrent(generation, scanId) && completed.compareAndSet(false, true)) {
            result(false, "Wi-Fi Aware subscribe failed")
        }
    }
    override fun onSessionTerminated() {
        val session = sessionRef.element
        // A session that a later run already replaced is left in place when the older one
        // terminates.
        if (session != null && module.awareSubscribe === session) {
            module.awareSubscribe = null
            if (module.isCurrent(generation, scanId)) {
                // The mode is "unavailable" only when Google discovery is not also running.
                val mode = if (module.googleDiscovering) "scanning" else "unavailable"
                module.emitStatus(scanId, "multipeer", mode, "Wi-Fi Aware discovery ended")
            }
        }
    }
    /**
     * Null service info is ignored. Otherwise its bytes are read as US-ASCII and emitted as the
     * sighting's token.
     */
    override fun onServiceDiscovered(peer: PeerHandle, bytes: ByteArray?, matched: MutableList<ByteArray>?) {
        (bytes ?: return)
            .toString(Charsets.US_ASCII)
            .let { module.emitSighting(generation, scanId, "multipeer", module.awarePeerId(peer), it, null) }
    }
    override fun onServiceLost(peer: PeerHandle, reason: Int) {
        // The same awarePeerId mapping as in onServiceDiscovered lets JS match this loss to the
        // earlier sighting.
        module.emitLost(generation, scanId, "multipeer", module.awarePeerId(peer))
    }
}
