/*
 * Bridges Google Nearby Connections to React Native. JS starts advertising or discovery under a
 * service id that the codec checks, connects to peers, and sends base64 data that the codec seals
 * before sending and opens on receipt. Three callback objects turn endpoint sightings, connection
 * changes and received payloads into events through NearbyEventEmitter. The advertising,
 * discovering and connected fields are shared state. They decide what stopInternal stops, whether
 * incoming connections are accepted automatically, and whether a host pause tears everything down.
 * stopInternal resets all of them and clears the codec credential.
 */
package net.dravivel.nearby

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

class NearbyConnectionsModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx), LifecycleEventListener {

    /**
     * Source tag passed with every emitted event from this module; the Wi-Fi Aware callbacks use
     * "multipeer" instead.
     */
    private val name = "nearby"
    /**
     * P2P_CLUSTER lets each device connect to many peers. The same strategy is used for
     * advertising and discovery, because Nearby peers only find each other when their strategies
     * match.
     */
    private val strategy = Strategy.P2P_CLUSTER
    override fun getName() = "DraviVelNearbyConnections"
    /**
     * The client is created on first use, not when the module is constructed.
     */
    private val client by lazy { Nearby.getConnectionsClient(reactCtx) }

    /**
     * Sent as the endpoint name both when advertising and when requesting a connection; nothing
     * here changes it.
     */
    private var localName = "DraviVel"
    private var advertising = false
    private var discovering = false
    /**
     * One codec instance serves every peer. It checks the service ids given to startBrowsing and
     * startAdvertising, seals sends, opens receipts and is cleared on each stop.
     */
    private val codec = NearbyReplayGuard(
        "nearby",
        laneLimit = 256 * 1024,
        replayStore = SecureReplayStore(reactCtx),
    )
    /**
     * Maps endpoint id to advertised name; it is filled and pruned only by the discovery
     * callbacks.
     */
    private val discovered = HashMap<String, String>()
    /**
     * Holds endpoints whose connection succeeded; while it is non-empty, onHostPause leaves
     * everything running.
     */
    private val connected = HashSet<String>()

    init {
        reactCtx.addLifecycleEventListener(this)
    }

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on the module. They
     * do nothing here because events are emitted whether or not anyone listens.
     */
    @ReactMethod
    fun addListener(eventName: String?) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Only the "ready" state counts as available; "unsupported" and "temporarily-unavailable"
        // both resolve false.
        promise.resolve(capability().first == "ready")
    }

    @ReactMethod
    fun getCapabilityState(promise: Promise) {
        val capability = capability()
        val result = Arguments.createMap()
        result.putString("state", capability.first)
        result.putString("reason", capability.second)
        promise.resolve(result)
    }

    @ReactMethod
    fun startBrowsing(service: String?, promise: Promise?) {
        // With no service argument, the codec's own name is used. Either value must pass
        // checkDiscoveryService; a throw rejects with credential_invalid before any flag changes.
        val discoveryServiceId = try {
            codec.checkDiscoveryService(service ?: codec.discoveryServiceName())
        } catch (error: Throwable) {
            promise?.reject("credential_invalid", error)
            return
        }
        // The flag is set before the call and reset on failure. onConnectionInitiated reads it to
        // decide whether to auto-accept.
        discovering = true
        // The try is an expression whose value is the Task. Its catch branch returns, so listeners
        // attach only when startDiscovery returned normally. A synchronous throw and an
        // asynchronous failure both clear the flag and reject with discover_failed.
        try {
            client.startDiscovery(
                discoveryServiceId,
                endpointDiscovery,
                DiscoveryOptions.Builder().setStrategy(strategy).build(),
            )
        } catch (error: Throwable) {
            discovering = false
            promise?.reject("discover_failed", error)
            return
        }.addOnSuccessListener { promise?.resolve(null) }
            .addOnFailureListener { error ->
                discovering = false
                promise?.reject("discover_failed", error)
            }
    }

    @ReactMethod
    fun startAdvertising(service: String?, promise: Promise?) {
        val advertisingServiceId = try {
            codec.checkDiscoveryService(service ?: codec.discoveryServiceName())
        } catch (error: Throwable) {
            promise?.reject("credential_invalid", error)
            return
        }
        // Same pattern as startBrowsing: the flag is set first and is cleared on a synchronous or
        // asynchronous failure, which rejects with advertise_failed.
        advertising = true
        try {
            client.startAdvertising(
                localName,
                advertisingServiceId,
                connectionLifecycle,
                AdvertisingOptions.Builder().setStrategy(strategy).build(),
            )
        } catch (error: Throwable) {
            advertising = false
            promise?.reject("advertise_failed", error)
            return
        }.addOnSuccessListener { promise?.resolve(null) }
            .addOnFailureListener { error ->
                advertising = false
                promise?.reject("advertise_failed", error)
            }
    }

    @ReactMethod
    fun invite(peerId: String, promise: Promise?) {
        // The promise reflects only the request Task; whether the connection is made arrives later
        // through connectionLifecycle.onConnectionResult.
        client.requestConnection(localName, peerId, connectionLifecycle)
            .addOnSuccessListener { promise?.resolve(null) }
            .addOnFailureListener { promise?.reject("invite_failed", it) }
    }

    @ReactMethod
    fun accept(peerId: String, promise: Promise?) {
        // JS calls this on the side that does not auto-accept (when discovering is false).
        // Payloads from this endpoint then go to payloadCallback.
        client.acceptConnection(peerId, payloadCallback)
            .addOnSuccessListener { promise?.resolve(null) }
            .addOnFailureListener { promise?.reject("accept_failed", it) }
    }

    @ReactMethod
    fun send(peerId: String, base64: String) {
        val data = Base64.decode(base64, Base64.NO_WRAP)
        try {
            // send takes no promise, so a throw from sealing or sending never reaches JS.
            client.sendPayload(peerId, Payload.fromBytes(codec.seal(data)))
        } catch (_: Throwable) {
            // Payload is dropped.
        }
    }

    @ReactMethod
    fun disconnect(peerId: String, promise: Promise?) {
        try {
            // The endpoint leaves connected only if disconnectFromEndpoint did not throw, yet the
            // promise resolves either way.
            client.disconnectFromEndpoint(peerId)
            connected.remove(peerId)
        } catch (_: Throwable) {}
        promise?.resolve(null)
    }

    @ReactMethod
    fun configureCredential(room: String, secret: String, promise: Promise?) {
        // A throw from updateCredential rejects with credential_invalid; otherwise the promise
        // resolves.
        runCatching { codec.updateCredential(room, secret) }
            .onSuccess { promise?.resolve(null) }
            .onFailure { promise?.reject("credential_invalid", it) }
    }

    @ReactMethod
    fun stop(promise: Promise?) {
        stopInternal()
        promise?.resolve(null)
    }

    override fun onHostResume() {}
    override fun onHostPause() {
        // The module keeps running in the background while at least one peer is connected. With
        // none connected, it does a full stop, which also clears the credential.
        if (connected.isEmpty()) stopInternal()
    }

    override fun onHostDestroy() {
        stopInternal()
        reactCtx.removeLifecycleEventListener(this)
    }

    private fun stopInternal() {
        try {
            // Each stop call is guarded by its flag, and stopAllEndpoints runs every time. A throw
            // skips the rest of this block, but the resets below still run.
            if (advertising) client.stopAdvertising()
            if (discovering) client.stopDiscovery()
            client.stopAllEndpoints()
        } catch (_: Throwable) {}
        advertising = false
        discovering = false
        discovered.clear()
        connected.clear()
        // This runs on stop, on a pause with no peers, and on destroy alike.
        codec.clearCredential()
    }

    private val endpointDiscovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            discovered[endpointId] = info.endpointName
            NearbyEventEmitter.emitPeerFound(reactCtx, name, endpointId, info.endpointName)
        }

        override fun onEndpointLost(endpointId: String) {
            discovered.remove(endpointId)
            NearbyEventEmitter.emitPeerLost(reactCtx, name, endpointId)
        }
    }

    private val connectionLifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Every initiation, incoming or outgoing, is reported as an invitation followed by a
            // "connecting" state.
            NearbyEventEmitter.emitInvitation(reactCtx, name, endpointId, info.endpointName)
            NearbyEventEmitter.emitStateChange(reactCtx, name, endpointId, "connecting")
            // While discovering, the connection is accepted at once; otherwise JS must call
            // accept. If the accept fails, "disconnected" is emitted.
            if (discovering) {
                client.acceptConnection(endpointId, payloadCallback)
                    .addOnFailureListener {
                        NearbyEventEmitter.emitStateChange(reactCtx, name, endpointId, "disconnected")
                    }
            }
        }

        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
            // Only a successful result is added to connected; a rejected or failed one emits
            // "disconnected" and leaves the set alone.
            if (resolution.status.isSuccess) {
                connected.add(endpointId)
                NearbyEventEmitter.emitStateChange(reactCtx, name, endpointId, "connected")
            } else {
                NearbyEventEmitter.emitStateChange(reactCtx, name, endpointId, "disconnected")
            }
        }

        override fun onDisconnected(endpointId: String) {
            connected.remove(endpointId)
            NearbyEventEmitter.emitStateChange(reactCtx, name, endpointId, "disconnected")
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // asBytes is null for file and stream payloads, so only byte payloads are handled.
            val raw = payload.asBytes() ?: return
            // When open returns null, the payload is dropped and nothing reaches JS.
            val data = codec.open(endpointId, raw) ?: return
            NearbyEventEmitter.emitData(
                reactCtx,
                name,
                endpointId,
                Base64.encodeToString(data, Base64.NO_WRAP),
            )
        }

        // Byte payloads arrive whole in onPayloadReceived, so progress updates are not needed.
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    private fun capability(): Pair<String, String> {
        val apis = GoogleApiAvailability.getInstance()
        val status = apis.isGooglePlayServicesAvailable(reactCtx)
        // SUCCESS maps to "ready" and SERVICE_INVALID maps to "unsupported". Any other code, for
        // example SERVICE_MISSING, maps to "temporarily-unavailable" with Play services' error
        // string in parentheses.
        return when (status) {
            ConnectionResult.SUCCESS ->
                "ready" to "Google Nearby Connections is ready"
            ConnectionResult.SERVICE_INVALID ->
                "unsupported" to "This device does not provide compatible Google Play services"
            else ->
                "temporarily-unavailable" to
                    "Google Play services is unavailable (${apis.getErrorString(status)})"
        }
    }
}
