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
    private val token: String,
    private val publishName: String?,
    private val result: (Boolean, String?) -> Unit,
) : AttachCallback() {
    override fun onAttached(session: WifiAwareSession) {
        sessionRef.element = session
        // A session that attaches after the run was replaced is closed right away.
        if (!module.isCurrent(generation, token)) { runCatching { session.close() }; return }
        module.awareSession = session
        // Publishing happens only when a name is given. Subscribing always starts, and it reports
        // the result.
        if (publishName != null) {
            module.beginAwarePublish(generation, token, publishName, session)
        }
        module.beginAwareSubscribe(generation, token, session, result)
    }
    override fun onAttachFailed() {
        // Further attach attempts are held off for five minutes.
        module.awareAttachBlockedUntil = SystemClock.elapsedRealtime() + 300000L
        if (module.isCurrent(generation, token)) result(false, "Wi-Fi Aware attach failed")
    }
    override fun onAwareSessionTerminated() {
        val session = sessionRef.element
        // Publish and subscribe sessions belong to this attach session, so all three module fields
        // are cleared together.
        if (session != null && module.awareSession === session) {
            module.awareSession = null
            module.awarePublish = null
            module.awareSubscribe = null
            if (module.isCurrent(generation, token)) {
                val mode = if (module.googleDiscovering) "scanning" else "unavailable"
                module.emitStatus(token, "multipeer", mode, "Wi-Fi Aware session ended")
            }
        }
    }
}
