package net.dravivel.nearby

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.WifiAwareSession
import android.os.SystemClock
import kotlin.jvm.internal.Ref

/**
 * Handles the Wi-Fi Aware attach for one run and starts publish and subscribe sessions on it.
 */
class AttachSessionCallback(
    private val sessionRef: Ref.ObjectRef<WifiAwareSession?>,
    private val module: PeopleDiscoveryModule,
    private val generation: Int,
    private val scanId: String,
    private val token: String?,
    private val result: (Boolean, String?) -> Unit,
) : AttachCallback() {
    override fun onAttached(session: WifiAwareSession) {
        sessionRef.element = session
        // A session that attaches after the run was replaced is closed right away.
        if (!module.isCurrent(generation, scanId)) { runCatching { session.close() }; return }
        module.awareSession = session
        // Publishing happens only when a token is given. Subscribing always starts, and it reports
        // the result.
        if (token != null) {
            module.beginAwarePublish(generation, scanId, token, session)
        }
        module.beginAwareSubscribe(generation, scanId, session, result)
    }
    override fun onAttachFailed() {
        // Further attach attempts are held off for five minutes.
        module.awareAttachBlockedUntil = SystemClock.elapsedRealtime() + PeopleDiscoveryModule.AWARE_ATTACH_COOLDOWN_MS
        if (module.isCurrent(generation, scanId)) result(false, "Wi-Fi Aware attach failed")
    }
    override fun onAwareSessionTerminated() {
        val session = sessionRef.element
        // Publish and subscribe sessions belong to this attach session, so all three module fields
        // are cleared together.
        if (session != null && module.awareSession === session) {
            module.awareSession = null
            module.awarePublish = null
            module.awareSubscribe = null
            if (module.isCurrent(generation, scanId)) {
                val mode = if (module.googleDiscovering) "scanning" else "unavailable"
                module.emitStatus(scanId, "multipeer", mode, "Wi-Fi Aware session ended")
            }
        }
    }
}
