/*
 * Tracks one run's Wi-Fi Aware publish session. A session that starts for the current run becomes
 * the module's awarePublish, and one that starts late is closed. Config failure or termination for
 * the current run is reported as a "scanning" status.
 */
package net.dravivel.nearby

import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PublishDiscoverySession
import kotlin.jvm.internal.Ref

/**
 * Handles the Wi-Fi Aware publish session for one run, identified by generation and scan id.
 */
class PublishSessionCallback(
    private val sessionRef: Ref.ObjectRef<PublishDiscoverySession?>,
    private val module: PeopleDiscoveryModule,
    private val generation: Int,
    private val scanId: String,
) : DiscoverySessionCallback() {
    override fun onPublishStarted(discovery: PublishDiscoverySession) {
        sessionRef.element = discovery
        if (module.isCurrent(generation, scanId)) {
            module.awarePublish = discovery
        } else runCatching { discovery.close() }
    }
    override fun onSessionConfigFailed() {
        if (module.isCurrent(generation, scanId)) {
            module.emitStatus(scanId, "multipeer", "scanning", "Wi-Fi Aware advertising is unavailable")
        }
    }
    override fun onSessionTerminated() {
        val session = sessionRef.element
        // The identity check means that when an older session terminates, it does not clear a
        // newer one stored by a later run.
        if (session != null && module.awarePublish === session) {
            module.awarePublish = null
            if (module.isCurrent(generation, scanId)) {
                module.emitStatus(scanId, "multipeer", "scanning", "Wi-Fi Aware advertising ended")
            }
        }
    }
}
