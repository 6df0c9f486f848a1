/*
 * Runs a Wi-Fi Aware peer link for a React Native app: one side publishes a service name and the
 * other subscribes to it, and each peer's data moves over a TCP socket bound to a Wi-Fi Aware
 * network. The handshake runs from discovery, to a HELLO sent by invite, to a READY reply from the
 * publisher, to both sides calling requestNetwork, after which the subscriber connects to the port
 * the publisher advertises. Outbound payloads are sealed by codec and sent with a 4-byte length
 * prefix on a per-peer writer thread. Each socket's reader thread decodes frames, opens them and
 * emits the data as Base64 events. The shared maps keyed by peer id are cleared by stopRadio,
 * which also raises attachGeneration so that late attach callbacks back off.
 */
package net.dravivel.nearby

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Also registers itself as a lifecycle listener, so pausing or destroying the host activity can
 * tear the radio down.
 */
class WifiAwareModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx),
    LifecycleEventListener {
    private val name = "wifiAware"
    private val cm by lazy { reactCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Holds the room credential; every seal, open, discovery-name check and PSK derivation goes
     * through it.
     */
    private val codec = NearbyReplayGuard("wifi-aware", 262144, replayStore = SecureReplayStore(reactCtx))
    /**
     * Maps peer id to PeerHandle; idFor fills it and stopRadio empties it.
     */
    private val handles = ConcurrentHashMap<String, PeerHandle>()
    /**
     * Holds at most one live socket per peer; wireSocket replaces any older one.
     */
    private val sockets = ConcurrentHashMap<String, Socket>()
    /**
     * Holds one single-thread writer per peer, created lazily by send.
     */
    private val writers = ConcurrentHashMap<String, ThreadPoolExecutor>()
    /**
     * Holds one pending or active data-path request per peer; requestNetwork replaces any earlier
     * entry.
     */
    private val networkCallbacks = ConcurrentHashMap<String, ConnectivityManager.NetworkCallback>()
    /**
     * Maps a scope-free IPv6 address to a peer id; it is filled only on the publisher side and
     * read by the accept loop.
     */
    private val serverPeerAddresses = ConcurrentHashMap<String, String>()
    /**
     * Supplies the numeric suffix for new peer ids; stopRadio resets it to 1.
     */
    private var nextPeer = 1
    private var manager: WifiAwareManager? = null
    private var session: WifiAwareSession? = null
    private var publish: PublishDiscoverySession? = null
    private var subscribe: SubscribeDiscoverySession? = null
    private var isHost = false
    private var serverSocket: ServerSocket? = null
    /**
     * Stays 0 while no server socket is open; the publisher's network specifier advertises this
     * value.
     */
    private var serverPort = 0
    // Raised by every stop, so an attach callback that arrives after it sees a newer value.
    @Volatile private var attachGeneration = 0

    init { reactCtx.addLifecycleEventListener(this) }

    /**
     * These are no-op methods, present so the JavaScript event emitter can call them.
     */
    @ReactMethod fun addListener(eventName: String?) = Unit
    @ReactMethod fun removeListeners(count: Int) = Unit
    @ReactMethod fun isAvailable(promise: Promise) {
        // Resolves true only in the "ready" state, so "temporarily-unavailable" reads as false.
        promise.resolve(capability().first == "ready")
    }
    @ReactMethod fun getCapabilityState(promise: Promise) {
        val (state, reason) = capability()
        promise.resolve(Arguments.createMap().apply { putString("state", state); putString("reason", reason) })
    }
    /**
     * The checks run in order and the first failing one decides the result; for example, a device
     * below Android 10 reports "unsupported" even if it has Aware hardware.
     */
    private fun capability(): Pair<String, String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "unsupported" to "Wi-Fi Aware data paths require Android 10 or newer"
        }
        val hasHardware = reactCtx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)
        if (!hasHardware) return "unsupported" to "This device has no Wi-Fi Aware radio"
        val service = reactCtx.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
            ?: return "unsupported" to "Wi-Fi Aware is not implemented by this device"
        // A supported radio can still report not available, so this case gets a state of its own
        // and is not reported as unsupported.
        if (!service.isAvailable) {
            return "temporarily-unavailable" to "Wi-Fi Aware is currently unavailable; check Wi-Fi and retry"
        }
        return "ready" to "Wi-Fi Aware radio is ready"
    }
    @ReactMethod fun configureCredential(room: String, secret: String, promise: Promise?) {
        // The promise may be null; on failure the error from the codec is passed on under
        // credential_invalid.
        runCatching { codec.updateCredential(room, secret) }
            .onSuccess { promise?.resolve(null) }
            .onFailure { promise?.reject("credential_invalid", it) }
    }

    @ReactMethod fun startBrowsing(service: String?, promise: Promise?) {
        // A null service falls back to the codec's own discovery name; a rejected name returns
        // before the radio is touched.
        val serviceName = runCatching { codec.checkDiscoveryService(service ?: codec.discoveryServiceName()) }.getOrElse { promise?.reject("credential_invalid", it); return }
        // Tears down any earlier session but keeps the credential, so a restart needs no
        // reconfiguration.
        stopRadio(false)
        isHost = false
        // Several paths can settle the promise (subscribe throwing, attach failing, config
        // failing, subscribe starting); the first compareAndSet wins and later ones do nothing.
        val claimed = AtomicBoolean(false)
        // Captured before attach so the failure callback can tell whether a stop or a newer start
        // has happened since.
        val generation = attachGeneration
        attach({ wifiSession ->
            val config = SubscribeConfig.Builder().setServiceName(serviceName).build()
            try {
                // The promise is resolved later, in SubscribeCallback.onSubscribeStarted, not
                // here.
                wifiSession.subscribe(config, SubscribeCallback(this, claimed, promise), null)
            } catch (error: Throwable) {
                if (claimed.compareAndSet(false, true)) promise?.reject("subscribe_failed", error)
            }
        }, { failure ->
            if (claimed.compareAndSet(false, true)) promise?.reject("subscribe_failed", failure)
            // A start that a stop or a newer start replaced leaves the radio to its successor.
            if (generation == attachGeneration) stopRadio(false)
        })
    }

    @ReactMethod fun startAdvertising(service: String?, promise: Promise?) {
        val serviceName = runCatching { codec.checkDiscoveryService(service ?: codec.discoveryServiceName()) }.getOrElse { promise?.reject("credential_invalid", it); return }
        stopRadio(false)
        isHost = true
        // The listener is opened before publishing so that serverPort is set by the time
        // requestNetwork builds the publisher's specifier.
        try { startServerSocket() } catch (error: Throwable) {
            promise?.reject("server_failed", error); return
        }
        val claimed = AtomicBoolean(false)
        val generation = attachGeneration
        attach({ wifiSession ->
            val config = PublishConfig.Builder().setServiceName(serviceName).build()
            try {
                wifiSession.publish(config, PublishCallback(this, claimed, promise), null)
            } catch (error: Throwable) {
                if (claimed.compareAndSet(false, true)) promise?.reject("publish_failed", error)
            }
        }, { failure ->
            if (claimed.compareAndSet(false, true)) promise?.reject("publish_failed", failure)
            // Example: this start captured generation 4; if a stop then raised it to 5, a late
            // failure rejects only this promise and leaves the radio alone.
            if (generation == attachGeneration) stopRadio(false)
        })
    }

    @ReactMethod fun invite(peerId: String, promise: Promise?) {
        val handle = handles[peerId]
        val activeSubscribe = subscribe
        // Both a discovered handle and a live subscribe session are required; after stopRadio
        // clears handles, every earlier peer id fails here.
        if (handle == null || activeSubscribe == null) {
            promise?.reject("peer_unavailable", "The Wi-Fi Aware host is no longer available")
            return
        }
        try {
            // sendMessage only queues the message, so "connecting" is emitted before delivery; a
            // delivery failure arrives later in onMessageSendFailed.
            activeSubscribe.sendMessage(handle, HELLO_MESSAGE_ID, HELLO)
            NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "connecting")
            promise?.resolve(null)
        } catch (error: Throwable) { promise?.reject("invite_failed", error) }
    }

    /**
     * The promise always resolves, whatever peerId is given.
     */
    @ReactMethod fun accept(peerId: String, promise: Promise?) {
        // The data path is set up through WifiAwareNetworkSpecifier; accept only acknowledges.
        promise?.resolve(null)
    }

    @ReactMethod fun disconnect(peerId: String, promise: Promise?) {
        // Announces "disconnected" even when the peer had no socket.
        closePeer(peerId, announce = true)
        promise?.resolve(null)
    }

    @ReactMethod fun stop(promise: Promise?) {
        // Unlike the starts, this also clears the credential.
        stopRadio(true)
        promise?.resolve(null)
    }

    @ReactMethod fun send(peerId: String, base64: String) {
        // A send to a peer with no socket, or with undecodable Base64, is dropped without any
        // error event.
        if (!sockets.containsKey(peerId)) return
        val plaintext = runCatching { Base64.decode(base64, Base64.NO_WRAP) }.getOrNull() ?: return
        // One worker thread per peer keeps frames in call order. The worker runs one task and
        // queues MAX_PENDING_WRITES more, so 1 + 32 = 33 pending writes are accepted and the 34th
        // makes AbortPolicy throw.
        val writer = writers.computeIfAbsent(peerId) { id ->
            ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                ArrayBlockingQueue(MAX_PENDING_WRITES), { runnable ->
                    Thread(runnable, "DraviVel-aware-write-$id").apply { isDaemon = true }
                }, ThreadPoolExecutor.AbortPolicy())
        }
        try { writer.execute {
            // The socket is looked up when the task runs, not when it is queued; if the peer
            // closed in between, the writer removes itself (only if still mapped) and shuts down.
            val socket = sockets[peerId]
            if (socket == null) { writers.remove(peerId, writer); writer.shutdown(); return@execute }
            // A seal failure reports an error but keeps the connection open.
            runCatching { codec.seal(plaintext) }.onFailure {
                reportError(peerId, "frame_rejected", it.message ?: "Wi-Fi Aware frame rejected")
            }.onSuccess { encrypted ->
                val framed = ByteBuffer.allocate(encrypted.size + 4).putInt(encrypted.size).put(encrypted).array()
                runCatching {
                    socket.outputStream.write(framed)
                    socket.outputStream.flush()
                }.onFailure {
                    // A write failure ends the peer: the error is reported, then closePeer
                    // announces "disconnected".
                    reportError(peerId, "send_failed", it.message ?: "Wi-Fi Aware send failed")
                    closePeer(peerId, announce = true)
                }
            }
        } } catch (_: RejectedExecutionException) {
            // The writer queue is bounded; a stalled peer fails fast instead of queueing more.
            reportError(peerId, "backpressure", "Wi-Fi Aware outbound queue is full; retry when the peer catches up")
        }
    }

    private fun attach(onSession: (WifiAwareSession) -> Unit, onFailure: (String) -> Unit) {
        // An existing session is reused and onSession runs at once on the calling thread;
        // otherwise the result arrives asynchronously.
        session?.let { onSession(it); return }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onFailure("Wi-Fi Aware data paths require Android 10 or newer")
            return
        }
        val service = reactCtx.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
        if (service == null || !service.isAvailable) {
            onFailure("Wi-Fi Aware is not available; check Wi-Fi and retry")
            return
        }
        manager = service
        // Compared in onAttached against the current value, so a stop between attach and its
        // callback discards the new session.
        val generation = attachGeneration
        runCatching {
            service.attach(object : AttachCallback() {
                // Because the handler is null, these callbacks run on the main looper. A session
                // that attaches after a stop or a newer start is closed and its start fails.
                override fun onAttached(attached: WifiAwareSession) {
                    if (generation != attachGeneration) { runCatching { attached.close() }; onFailure("Wi-Fi Aware start was stopped before attaching"); return }
                    session = attached; onSession(attached)
                }
                override fun onAttachFailed() { onFailure("Wi-Fi Aware attach failed") }
            }, null)
        }.onFailure { error -> onFailure(error.message ?: "Wi-Fi Aware attach failed") }
    }

    private fun stopRadio(clearCredential: Boolean) {
        // Raised first, so any callback already in flight sees a changed generation before the
        // state it would touch is cleared.
        attachGeneration++
        sockets.keys.toList().forEach { closePeer(it, announce = false) }
        // Shuts down writers left over for peers whose sockets are already gone; closePeer has
        // already removed the others.
        writers.values.forEach { it.shutdownNow() }
        writers.clear()
        // Unregisters the remaining requests, including data paths that never got a socket.
        networkCallbacks.keys.toList().forEach { closeNetwork(it) }
        handles.clear()
        serverPeerAddresses.clear()
        runCatching { serverSocket?.close() }
        serverSocket = null
        serverPort = 0
        // Each close is wrapped separately, so one failure does not stop the others.
        runCatching { publish?.close() }
        runCatching { subscribe?.close() }
        runCatching { session?.close() }
        publish = null; subscribe = null; session = null; manager = null
        // Peer ids restart, so the next peer found is again "nan-1".
        nextPeer = 1
        if (clearCredential) codec.clearCredential()
    }

    /**
     * onLost passes keepNetwork = true; every other caller also unregisters the peer's network
     * request.
     */
    private fun closePeer(peerId: String, announce: Boolean, keepNetwork: Boolean = false) {
        writers.remove(peerId)?.shutdownNow()
        sockets.remove(peerId)?.let { runCatching { it.close() } }
        if (!keepNetwork) closeNetwork(peerId)
        if (announce) NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
    }

    private fun closeNetwork(peerId: String) {
        val callback = networkCallbacks.remove(peerId) ?: return
        runCatching { cm.unregisterNetworkCallback(callback) }
        // Drops this peer's address mappings so the accept loop cannot route a later socket to it
        // by a stale address.
        serverPeerAddresses.entries.removeAll { it.value == peerId }
    }

    /**
     * Scans for an equal handle, so rediscovering a known peer returns its old id. A new handle
     * takes the next number: after "nan-1" and "nan-2", the next is "nan-3".
     */
    private fun idFor(handle: PeerHandle): String {
        return handles.entries.firstOrNull { it.value == handle }?.key ?: "nan-${nextPeer++}".also {
            handles[it] = handle
        }
    }

    /**
     * asPublisher picks which discovery session anchors the data path and whether a port is
     * advertised.
     */
    private fun requestNetwork(handle: PeerHandle, peerId: String, asPublisher: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Returns without an event if the matching session is gone, for example after
        // onSessionTerminated cleared it.
        val activeSession = (if (asPublisher) publish else subscribe) ?: return
        // Replaces any earlier request for this peer, together with its address mappings.
        closeNetwork(peerId)
        val specifier = try {
            // Both sides pass codec.deriveAwarePsk(); the data path forms only when the two
            // passphrases match. Only the publisher sets a port, and the subscriber later reads it
            // from WifiAwareNetworkInfo.
            WifiAwareNetworkSpecifier.Builder(activeSession, handle)
                .setPskPassphrase(codec.deriveAwarePsk())
                .also { if (asPublisher) it.setPort(serverPort) }
                .build()
        } catch (error: Throwable) {
            reportError(peerId, "data_path_config_failed", error.message ?: "Wi-Fi Aware data-path configuration failed")
            return
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(specifier)
            .build()
        // Lets capability updates start only one connect attempt at a time.
        val connected = AtomicBoolean(false)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // No socket is opened here; the peer address and port arrive through
                // onCapabilitiesChanged.
                NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "connecting")
            }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val info = capabilities.transportInfo as? WifiAwareNetworkInfo ?: return
                // Updates without an address are skipped; a later update can still supply one.
                val address = info.peerIpv6Addr ?: return
                if (asPublisher) {
                    // Lets the accept loop match incoming sockets to this peer by address.
                    serverPeerAddresses[address.hostAddress?.substringBefore('%').orEmpty()] = peerId
                    return
                }
                if (!connected.compareAndSet(false, true)) return
                val port = info.port
                // Port 0 or any value above 65535 is rejected; the flag is reset so a later update
                // can retry.
                if (port !in 1..65535) {
                    connected.set(false)
                    reportError(peerId, "data_path_missing_port", "Wi-Fi Aware host did not publish a valid port")
                    return
                }
                // The connect blocks, so it runs on its own thread and not in the network
                // callback.
                thread(isDaemon = true, name = "DraviVel-aware-connect") {
                    // The network's socket factory binds the socket to the Wi-Fi Aware network,
                    // not the default route.
                    val socket = runCatching { network.socketFactory.createSocket(address, port) }.getOrNull()
                    if (socket == null) {
                        connected.set(false)
                        reportError(peerId, "connect_failed", "Could not open the Wi-Fi Aware data socket")
                        NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
                        return@thread
                    }
                    wireSocket(peerId, socket)
                }
            }
            override fun onLost(network: Network) {
                // keepNetwork keeps closePeer from unregistering a newer request for the same peer.
                // The two-argument remove drops only this callback, which is then unregistered so
                // the lost request does not stay active.
                closePeer(peerId, announce = true, keepNetwork = true)
                if (networkCallbacks.remove(peerId, this)) runCatching { cm.unregisterNetworkCallback(this) }
            }
            override fun onUnavailable() {
                reportError(peerId, "data_path_unavailable", "Wi-Fi Aware could not establish a data path")
                NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
                networkCallbacks.remove(peerId, this)
            }
        }
        // Stored before the request, so the callbacks' two-argument removes can match this exact
        // callback.
        networkCallbacks[peerId] = callback
        try { cm.requestNetwork(request, callback) } catch (error: Throwable) {
            // The two-argument remove leaves alone any newer request that replaced this entry.
            networkCallbacks.remove(peerId, callback)
            reportError(peerId, "data_path_request_failed", error.message ?: "Wi-Fi Aware data-path request failed")
            NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
        }
    }

    @Throws(IOException::class)
    private fun startServerSocket() {
        // Calling again while a listener is open keeps the existing listener and port.
        if (serverSocket != null) return
        // Port 0 lets the system pick a free port, which is then read back as localPort.
        val listener = ServerSocket(0)
        serverSocket = listener
        serverPort = listener.localPort
        thread(isDaemon = true, name = "DraviVel-aware-accept") {
            while (!listener.isClosed) {
                // The loop ends when stopRadio closes the listener, which makes accept throw.
                val socket = runCatching { listener.accept() }.getOrNull() ?: break
                val remoteAddress = socket.inetAddress.hostAddress?.substringBefore('%').orEmpty()
                // Unknown addresses fall back to a pending data path, one with no socket yet.
                val peerId = serverPeerAddresses[remoteAddress] ?: networkCallbacks.keys.firstOrNull { !sockets.containsKey(it) }
                // A socket that matches no peer is closed and the loop keeps accepting.
                if (peerId == null) { runCatching { socket.close() }; continue }
                wireSocket(peerId, socket)
            }
        }
    }

    private fun wireSocket(peerId: String, socket: Socket) {
        // A reconnect replaces the stored socket and closes the old one; the old reader then exits
        // quietly.
        val previous = sockets.put(peerId, socket)
        if (previous != null && previous !== socket) runCatching { previous.close() }
        NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "connected")
        thread(isDaemon = true, name = "DraviVel-aware-read") {
            // Each reader has its own decoder, because partial frames carry over between reads.
            val parser = FrameDecoder(MAX_SEALED_RECORD)
            val buffer = ByteArray(64 * 1024)
            val inputStream = runCatching { socket.getInputStream() }.getOrNull()
            if (inputStream != null) {
                while (!socket.isClosed) {
                    // A read exception counts as end of stream.
                    val count = runCatching { inputStream.read(buffer) }.getOrDefault(-1)
                    if (count <= 0) break
                    // A decode failure reports malformed_frame and ends the read loop, which
                    // closes the socket below.
                    val frames = runCatching { parser.feed(buffer, count) }
                        .onFailure { reportError(peerId, "malformed_frame", it.message ?: "Malformed Wi-Fi Aware frame") }
                        .getOrNull() ?: break
                    frames.forEach { frame ->
                        codec.open(peerId, frame)?.let { plaintext ->
                            val base64 = Base64.encodeToString(plaintext, Base64.NO_WRAP)
                            NearbyEventEmitter.emitData(reactCtx, name, peerId, base64)
                        }
                    }
                }
            }
            // Only the reader of the current socket cleans up; a reader whose socket was replaced
            // or already closed by closePeer emits nothing.
            if (sockets.remove(peerId, socket)) {
                runCatching { socket.close() }
                NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
            }
        }
    }

    private fun reportError(peerId: String?, code: String, message: String) {
        NearbyEventEmitter.emitError(reactCtx, name, peerId, code, message)
    }

    override fun getName() = "DraviVelWifiAware"
    override fun onHostResume() {}
    /**
     * Backgrounding the app tears everything down, including the credential, only when no peer
     * socket is open; open connections keep the radio running.
     */
    override fun onHostPause() { if (sockets.isEmpty()) stopRadio(true) }
    /**
     * Unregisters the listener so this module does not receive lifecycle events after destroy.
     */
    override fun onHostDestroy() { stopRadio(true); reactCtx.removeLifecycleEventListener(this) }

    /**
     * Handles the publisher side: each HELLO from a subscriber starts a data path for that peer.
     */
    private class PublishCallback(
        private val module: WifiAwareModule, private val claimed: AtomicBoolean,
        private val promise: Promise?,
    ) : DiscoverySessionCallback() {
        override fun onPublishStarted(session: PublishDiscoverySession) {
            // Stored so that requestNetwork and the READY reply can use the publish session.
            module.publish = session
            if (claimed.compareAndSet(false, true)) promise?.resolve(null)
        }
        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            // Only the exact HELLO bytes are acted on; any other message is ignored.
            if (!message.contentEquals(HELLO)) return
            val peerId = module.idFor(peerHandle)
            NearbyEventEmitter.emitInvitation(module.reactCtx, module.name, peerId, null)
            // The publisher's network request is registered before READY tells the subscriber to
            // start its own.
            module.requestNetwork(peerHandle, peerId, true)
            module.publish?.sendMessage(peerHandle, READY_MESSAGE_ID, READY)
        }
        /**
         * messageId is ignored, so the error names no peer and no message.
         */
        override fun onMessageSendFailed(messageId: Int) = module.reportError(
            null, "discovery_message_failed", "Could not establish the Wi-Fi Aware data path",
        )
        override fun onSessionConfigFailed() {
            // The promise is rejected only if no other path has settled it; the error event is
            // sent in every case.
            if (claimed.compareAndSet(false, true)) promise?.reject("publish_failed", "Wi-Fi Aware rejected the publish configuration")
            module.reportError(null, "publish_failed", "Wi-Fi Aware publish failed")
        }
        override fun onSessionTerminated() {
            // Cleared so that later requestNetwork calls for the publisher return early.
            module.publish = null
            module.reportError(null, "publish_terminated", "Wi-Fi Aware publish session ended")
        }
    }

    /**
     * Handles the subscriber side: discovered publishers become peers, and READY starts the data
     * path.
     */
    private class SubscribeCallback(
        private val module: WifiAwareModule, private val claimed: AtomicBoolean,
        private val promise: Promise?,
    ) : DiscoverySessionCallback() {
        override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
            module.subscribe = session
            if (claimed.compareAndSet(false, true)) promise?.resolve(null)
        }
        override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: MutableList<ByteArray>?) {
            // Each discovery emits peerFound; a repeated discovery of the same handle reuses its
            // id.
            NearbyEventEmitter.emitPeerFound(module.reactCtx, module.name, module.idFor(peerHandle), null)
        }
        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            if (!message.contentEquals(READY)) return
            // The subscriber requests the network only after READY, which the publisher sends
            // right after making its own request.
            module.requestNetwork(peerHandle, module.idFor(peerHandle), false)
        }
        override fun onMessageSendFailed(messageId: Int) = module.reportError(
            null, "discovery_message_failed", "Could not contact the Wi-Fi Aware host",
        )
        override fun onSessionConfigFailed() {
            if (claimed.compareAndSet(false, true)) promise?.reject("subscribe_failed", "Wi-Fi Aware rejected the subscribe configuration")
            module.reportError(null, "subscribe_failed", "Wi-Fi Aware subscribe failed")
        }
        override fun onSessionTerminated() {
            // Cleared so that invite rejects with peer_unavailable afterwards.
            module.subscribe = null
            module.reportError(null, "subscribe_terminated", "Wi-Fi Aware subscribe session ended")
        }
    }

    companion object {
        /**
         * Bounds the queued writes per peer; together with the running task, it sets how many
         * sends wait before backpressure errors start.
         */
        private const val MAX_PENDING_WRITES = 32
        private const val MAX_SEALED_RECORD = 262185
        /**
         * These ids tag outgoing discovery messages; the receivers match the payload bytes, not
         * the id.
         */
        private const val HELLO_MESSAGE_ID = 1
        private const val READY_MESSAGE_ID = 2
        /**
         * The receivers compare bytes exactly, so both sides must use identical strings.
         */
        private val HELLO = "hello-v1".toByteArray(StandardCharsets.UTF_8)
        private val READY = "ready-v1".toByteArray(StandardCharsets.UTF_8)
    }
}
