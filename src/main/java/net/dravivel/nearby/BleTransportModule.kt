/*
 * Bridges Bluetooth LE to React Native as a message transport: the device either hosts a GATT
 * server that advertises a service UUID derived from the discovery key, or browses for that UUID
 * and connects to a host as a GATT client. Outgoing payloads are sealed by the codec, split into
 * MTU-sized fragments with a 14-byte header, queued per peer and sent one write or notification at
 * a time, each completion or receipt starting the next. Incoming fragments are reassembled, opened
 * by the codec and emitted as data events. Per-connection epochs and a radio generation, checked
 * under peerStateLock, make callbacks and timers from replaced links or stopped sessions drop
 * themselves.
 */
package net.dravivel.nearby

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Permission lint is suppressed for the whole class; many radio calls are wrapped in runCatching
 * instead, so a thrown error turns into a rejected promise, an error event or a false result. An
 * instance plays one role at a time, chosen by the most recent startAdvertising or startBrowsing,
 * and both roles share the per-peer maps below, keyed by Bluetooth address.
 */
@SuppressLint("MissingPermission")
class BleTransportModule(private val reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx), LifecycleEventListener {

    /**
     * The module name the JavaScript side looks up on the bridge.
     */
    override fun getName() = "DraviVelBle"

    /**
     * Transport label passed to the codec and to every event this module emits.
     */
    private val name = "ble"

    /**
     * Derived from the discovery key when a session starts and reset to null by stopRadio; guests
     * compare scan results against it and hosts register their service under it.
     */
    private var serviceUuid: UUID? = null
    /**
     * Guests write outgoing fragments to rx on the host; the host pushes its fragments to guests
     * as notifications on tx.
     */
    private val rxUuid = UUID.fromString("a5000002-7e57-4001-9000-0a11e50ff11e")
    private val txUuid = UUID.fromString("a5000003-7e57-4001-9000-0a11e50ff11e")
    /**
     * The standard Client Characteristic Configuration Descriptor; a guest writing the
     * enable-notification value to it on tx is what makes the host treat the link as an
     * authenticated peer.
     */
    private val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Seals outgoing payloads, opens incoming records per peer, validates the discovery service
     * name and holds the credential set by configureCredential.
     */
    private val codec = NearbyReplayGuard(name, 65495, replayStore = SecureReplayStore(reactCtx))
    /**
     * Lazy, so the system service is fetched on first use rather than when the bridge builds the
     * module.
     */
    private val btManager: BluetoothManager by lazy {
        reactCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }
    /**
     * Looked up on each access instead of being cached; capability wraps the read in runCatching
     * so a missing adapter reports unsupported.
     */
    private val adapter get() = btManager.adapter

    /**
     * Volatile because it is read by the generation checks on Bluetooth callback threads and the
     * timer thread.
     */
    @Volatile private var isHost = false
    private var gattServer: BluetoothGattServer? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Host side: peers that completed a valid notification subscription, keyed by address.
     */
    private val serverClients = ConcurrentHashMap<String, BluetoothDevice>()
    /**
     * Guest side: the one published GATT connection per host address; a connection that is not in
     * this map is treated as stale by every client callback.
     */
    private val clientGatts = ConcurrentHashMap<String, BluetoothGatt>()
    /**
     * Host side: the epoch of the link on which the peer subscribed. A host peer counts as live
     * only while this equals serverPhysicalEpochs for the same address.
     */
    private val serverEpochs = ConcurrentHashMap<String, Int>()
    /**
     * Host side: the epoch of the current physical link, set on connect or synthesized on first
     * request, removed once a disconnect is confirmed.
     */
    private val serverPhysicalEpochs = ConcurrentHashMap<String, Int>()
    /**
     * Guest side: connectionId of the published GATT; clientPendingEpochs holds the id while
     * connectGatt has not yet returned.
     */
    private val clientEpochs = ConcurrentHashMap<String, Int>()
    private val clientPendingEpochs = ConcurrentHashMap<String, Int>()
    /**
     * Guest side: the rx characteristic found during service discovery, needed by pumpClient to
     * write.
     */
    private val clientRx = ConcurrentHashMap<String, BluetoothGattCharacteristic>()
    /**
     * Scan results, so invite can reuse the discovered BluetoothDevice instead of resolving the
     * address again.
     */
    private val discoveredDevices = ConcurrentHashMap<String, BluetoothDevice>()

    /**
     * Negotiated MTU per peer; the matching *MtuEpochs entry records which link it was negotiated
     * on, so a value left over from an older link is not trusted.
     */
    private val serverMtu = ConcurrentHashMap<String, Int>()
    private val serverMtuEpochs = ConcurrentHashMap<String, Int>()
    /**
     * Sealed records held back until the host learns the peer's MTU, one batch per peer and epoch.
     */
    private val pendingServerMtuRecords = ConcurrentHashMap<String, PeerSendState>()
    private val clientMtu = ConcurrentHashMap<String, Int>()
    private val clientMtuEpochs = ConcurrentHashMap<String, Int>()
    /**
     * Guest side: MTU requests in progress with their timeout; clientAuthenticatedEpochs marks the
     * connection whose CCCD write succeeded.
     */
    private val clientMtuNegotiations = ConcurrentHashMap<String, GattSession>()
    private val clientAuthenticatedEpochs = ConcurrentHashMap<String, Int>()
    private val pendingClientMtuRecords = ConcurrentHashMap<String, PeerSendState>()

    /**
     * Outbound fragment queues; each fragment carries its epoch, so a fragment left over from a
     * replaced link is never sent on the new one. The byte maps mirror the queued size for the
     * backpressure limits.
     */
    private val serverQueues = ConcurrentHashMap<String, ArrayDeque<EpochFragment>>()
    private val clientQueues = ConcurrentHashMap<String, ArrayDeque<EpochFragment>>()
    private val serverQueuedBytes = ConcurrentHashMap<String, Int>()
    private val clientQueuedBytes = ConcurrentHashMap<String, Int>()
    /**
     * Membership means one notification or write is in flight for that peer; pumps add the address
     * before sending and completions remove it, allowing a single outstanding operation.
     */
    private val serverNotifying = ConcurrentHashMap.newKeySet<String>()
    private val clientWriting = ConcurrentHashMap.newKeySet<String>()
    /**
     * Epoch of the operation currently in flight, removed only with the matching epoch so a late
     * completion cannot clear a newer one.
     */
    private val serverNotifyingEpoch = ConcurrentHashMap<String, Int>()
    private val clientWritingEpoch = ConcurrentHashMap<String, Int>()
    /**
     * The in-flight operation with its timeout future; completions and timeouts remove it with
     * remove(key, value) so exactly one of them settles it.
     */
    private val serverNotifyOperations = ConcurrentHashMap<String, ScheduledJob>()
    private val clientWriteOperations = ConcurrentHashMap<String, ScheduledJob>()
    /**
     * Guest side: epochs whose writes are settled by peer receipts; onCharacteristicWrite
     * callbacks for such an epoch are ignored.
     */
    private val clientReceiptDrivenEpochs = ConcurrentHashMap<String, Int>()
    /**
     * Host side: the radio generation in which a notification timed out for that peer; while it
     * equals the current generation the peer cannot subscribe and every pump fails.
     */
    private val serverNotifyQuarantines = ConcurrentHashMap<String, Int>()

    /**
     * One reassembly per address; it records the epoch and side it belongs to, because both roles
     * share the address key.
     */
    private val reassembly = ConcurrentHashMap<String, ChunkAssembler>()
    private val reassemblyTimeouts = ConcurrentHashMap<String, ScheduledFuture<*>>()
    /**
     * A single daemon thread runs every timer in this module, so timer bodies never run
     * concurrently with each other, and it does not keep the process alive.
     */
    private val timeoutExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "DraviVel-ble-timeout").apply { isDaemon = true }
    }
    /**
     * Message ids go into fragment headers so the receiver can tell records apart; stopRadio
     * resets the counter to 1.
     */
    private val nextMessageId = AtomicInteger(1)
    /**
     * Shared by host physical epochs and guest connection ids, so the numbers are distinct across
     * both roles within one module instance.
     */
    private val nextPeerEpoch = AtomicInteger(1)
    private val nextOperationToken = AtomicInteger(1)
    /**
     * Guards every multi-map update for a peer; queues are additionally locked on their own
     * monitor when read or changed.
     */
    private val peerStateLock = Any()

    private var scanning = false
    private var scanCallback: ScanCallback? = null
    private var advertiseCallback: AdvertiseCallback? = null
    private var advertisePromise: Promise? = null
    /**
     * Incremented by each stopRadio; callbacks and timers capture the value when created and drop
     * themselves once it has moved on.
     */
    private val radioGeneration = AtomicInteger(0)
    /**
     * Set only after the GATT server opened, and reset to -1 by stopRadio, so server callbacks
     * also require the server of this generation to exist.
     */
    @Volatile private var activeServerGeneration = -1

    init {
        // Registered so onHostDestroy can stop the radio and clear the credential; invalidate
        // unregisters it.
        reactCtx.addLifecycleEventListener(this)
    }

    /**
     * No-ops that the React Native event emitter expects native modules to expose; events are sent
     * regardless of listener counts.
     */
    @ReactMethod fun addListener(eventName: String?) {}
    @ReactMethod fun removeListeners(count: Int) {}

    /**
     * True only when capability reports ready: LE feature, adapter present and enabled, and both a
     * scanner and an advertiser available.
     */
    @ReactMethod fun isAvailable(promise: Promise) = promise.resolve(capability().first == "ready")

    /**
     * Resolves a map with a state (ready, unsupported or temporarily-unavailable) and a
     * user-facing reason.
     */
    @ReactMethod fun getCapabilityState(promise: Promise) {
        val (state, reason) = capability()
        promise.resolve(Arguments.createMap().apply {
            putString("state", state)
            putString("reason", reason)
        })
    }

    /**
     * Checks run from most to least permanent, so a radio that is merely switched off reports
     * temporarily-unavailable rather than unsupported; each adapter call is guarded because it may
     * throw or return null.
     */
    private fun capability(): Pair<String, String> {
        if (!reactCtx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "unsupported" to "This device has no Bluetooth LE radio"
        }
        val current = runCatching { adapter }.getOrNull()
            ?: return "unsupported" to "Bluetooth is not implemented by this device"
        if (runCatching { current.isEnabled }.getOrDefault(false).not()) {
            return "temporarily-unavailable" to "Turn on Bluetooth and retry"
        }
        // Both are required because the module can be asked to host (advertise) or browse (scan);
        // a switched-off adapter may also return null here, but that case was already reported
        // above.
        return if (runCatching { current.bluetoothLeScanner != null }.getOrDefault(false)
            && runCatching { current.bluetoothLeAdvertiser != null }.getOrDefault(false)
        ) {
            "ready" to "Bluetooth LE radio is ready"
        } else {
            "unsupported" to "This Bluetooth radio cannot both scan and advertise"
        }
    }

    // ── Advertising + scanning ──

    @ReactMethod fun startAdvertising(service: String?, promise: Promise?) {
        // The key is validated before anything is stopped, so an invalid credential rejects with
        // credential_invalid and leaves any running session untouched.
        val key = try { codec.checkDiscoveryService(service ?: codec.discoveryServiceName()) } catch (error: Throwable) {
            promise?.reject("credential_invalid", error); return
        }
        // stopRadio increments the generation first, so the value read next belongs to this
        // session and callbacks of the previous session become stale.
        stopRadio(false); isHost = true
        val generation = radioGeneration.get()
        // Both sides derive the UUID from the same key, which is how a browsing guest recognizes
        // this host's advertisement.
        Log.i(LOG_TAG, "lifecycle=host_start"); serviceUuid = generateServiceUuid(key)

        // A thrown error is rejected here, a null server on the next lines; the isSuccess check
        // keeps the promise from being rejected twice.
        val opened = runCatching { btManager.openGattServer(reactCtx, makeGattServerCallback(generation)) }
            .onFailure { promise?.reject("ble_server_failed", it) }
        val server = opened.getOrNull() ?: run {
            if (opened.isSuccess) promise?.reject("ble_server_failed", "Could not open the BLE GATT server")
            return
        }
        gattServer = server
        // Published only once the server exists; server callbacks check it, and the promise is
        // kept to be settled by onServiceAdded, beginAdvertising or stopRadio.
        activeServerGeneration = generation
        advertisePromise = promise

        val svc = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // rx accepts writes with or without response; the guest's pumpClient uses writes with
        // response.
        svc.addCharacteristic(BluetoothGattCharacteristic(rxUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        // tx only notifies; guests enable it through its CCCD, which onDescriptorWriteRequest
        // validates.
        val tx = BluetoothGattCharacteristic(txUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(BluetoothGattDescriptor(cccdUuid, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(tx)
        txCharacteristic = tx

        // A synchronous refusal is reported here; an asynchronous failure arrives in
        // onServiceAdded. The promise is cleared before stopRadio so it is not rejected a second
        // time as cancelled.
        if (!server.addService(svc)) {
            advertisePromise = null
            promise?.reject("ble_service_failed", "Could not register the DraviVel BLE service")
            stopRadio(false)
        }
    }

    /**
     * Every callback first checks the generation it was created for, so a server from an earlier
     * session cannot touch current state.
     */
    private fun makeGattServerCallback(generation: Int) = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (!isCurrentHostGeneration(generation)) return
            val peer = device.address
            // Each new link gets a fresh physical epoch. If the address was still authenticated on
            // an older epoch, that peer is closed with a disconnected event before the MTU is
            // reset to the default.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                val epoch = nextPeerEpoch.getAndIncrement()
                // The stale epoch is read under the lock but closed after it is released, so
                // closeServerPeerIfEpoch emits events and cancels the connection without the lock
                // held.
                val staleEpoch = synchronized(peerStateLock) {
                    serverPhysicalEpochs[peer] = epoch
                    serverEpochs[peer]?.takeIf { it != epoch }
                }
                staleEpoch?.let { closeServerPeerIfEpoch(peer, it, true) }
                // Rechecked because another connect or a disconnect may have replaced the epoch
                // while the stale peer was being closed.
                synchronized(peerStateLock) {
                    if (serverPhysicalEpochs[peer] == epoch) {
                        serverMtu[peer] = DEFAULT_MTU; serverMtuEpochs.remove(peer)
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                serverPhysicalEpochs[peer]?.let { expectedEpoch ->
                    scheduleServerDisconnectRecheck(peer, device, expectedEpoch, generation)
                }
            }
        }

        // Hosts cannot request an MTU themselves, so they learn it here. If the change arrives
        // before any connect callback, an epoch is synthesized when the device is connected.
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            if (!isCurrentHostGeneration(generation)) return
            val peer = device.address
            val epoch = currentOrSynthesizeServerPhysicalEpoch(peer, device) ?: return
            // Values below the BLE default are raised to it, e.g. a reported 20 is stored as 23.
            val normalizedMtu = mtu.coerceAtLeast(DEFAULT_MTU)
            val batch = synchronized(peerStateLock) {
                // The generation is rechecked under the lock because the synthesized epoch was
                // obtained without it; the non-local returns leave without flushing.
                if (!isCurrentHostGeneration(generation)) return
                if (serverPhysicalEpochs[peer] != epoch) return
                serverMtu[peer] = normalizedMtu; serverMtuEpochs[peer] = epoch
                // Held records are flushed only when the batch was made for this link and the peer
                // is authenticated on it; otherwise they wait for their timeout.
                pendingServerMtuRecords[peer]?.takeIf { pending ->
                    pending.epoch == epoch && serverEpochs[peer] == epoch
                }?.let { epoch to it }
            }
            Log.i(LOG_TAG, "lifecycle=host_mtu_negotiated mtu=$normalizedMtu")
            batch?.let { flushServerRecordsWaitingForMtu(peer, it.first, normalizedMtu, it.second) }
        }

        // The host's authentication step: a single enable-notification write to tx's CCCD, not
        // prepared and at offset 0, promotes the physical link to an authenticated peer. Other
        // writes are answered with failure and otherwise ignored.
        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            if (!isCurrentHostGeneration(generation)) return
            val peer = device.address
            val valid = descriptor.uuid == cccdUuid && descriptor.characteristic.uuid == txUuid && !preparedWrite && offset == 0 && value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            // A peer whose notification timed out in this generation stays refused until the radio
            // is restarted.
            val quarantined = serverNotifyQuarantines[peer] == generation
            val epoch = if (valid && !quarantined) currentOrSynthesizeServerPhysicalEpoch(peer, device) else null
            val ok = valid && epoch != null
            // The response, success or failure, is sent before any state changes; if it cannot be
            // sent, the link for this epoch is closed.
            if (responseNeeded && gattServer?.sendResponse(device, requestId, if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, offset, null) != true) {
                reportError(peer, "subscribe_response_failed", "BLE subscription response could not be sent")
                if (epoch != null) closeServerPhysicalIfEpoch(peer, device, epoch)
                return
            } else if (!ok) {
                // A quarantined peer also loses its physical link, so it must reconnect after a
                // restart rather than keep a half-working subscription.
                if (quarantined) {
                    reportError(peer, "notify_lane_quarantined", "Restart Bluetooth hosting before reconnecting this peer")
                    serverPhysicalEpochs[peer]?.let { closeServerPhysicalIfEpoch(peer, device, it) }
                } else if (valid) {
                    reportError(peer, "subscription_connection_missing", "BLE subscription arrived without a live GATT connection")
                }
                return
            }
            val physicalEpoch = epoch ?: return
            // Stored on the local descriptor as well as acted on.
            descriptor.value = value
            // 0 = connection gone, 1 = newly authenticated, 2 = subscription refreshed
            val promote = synchronized(peerStateLock) {
                // The link changed during this callback, so nothing is promoted.
                if (serverPhysicalEpochs[peer] != physicalEpoch) 0
                else if (serverClients[peer] == device && serverEpochs[peer] == physicalEpoch) 2
                else {
                    // A new subscription starts from clean queues and reassembly, keeping any
                    // in-flight notification state and the MTU already negotiated on this link.
                    clearServerPeerStateLocked(peer, true, true)
                    serverClients[peer] = device; serverEpochs[peer] = physicalEpoch
                    // putIfAbsent keeps an MTU stored by onMtuChanged before the subscription
                    // arrived.
                    serverMtu.putIfAbsent(peer, DEFAULT_MTU); 1
                }
            }
            // A refreshed subscription re-emits the invitation and the connected state as well, so
            // JavaScript sees the same events as for a first subscription.
            if (promote > 0) {
                PeerRegistry.addPeer(peer)
                Log.i(LOG_TAG, if (promote == 1) "lifecycle=host_peer_authenticated" else "lifecycle=host_peer_subscription_refreshed")
                NearbyEventEmitter.emitInvitation(reactCtx, name, peer, runCatching { device.name }.getOrNull())
                NearbyEventEmitter.emitStateChange(reactCtx, name, peer, "connected")
            }
        }

        // Only an authenticated peer on its current physical link may write rx; anything else is
        // answered with GATT_INVALID_OFFSET and dropped.
        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            if (!isCurrentHostGeneration(generation)) return
            val peer = device.address
            val epoch = serverEpochs[peer]
            val valid = epoch != null && serverClients.containsKey(peer) && serverPhysicalEpochs[peer] == epoch && characteristic.uuid == rxUuid && !preparedWrite && offset == 0
            if (responseNeeded && gattServer?.sendResponse(device, requestId, if (valid) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_INVALID_OFFSET, offset, null) != true) {
                reportError(peer, "write_response_failed", "BLE write acknowledgement could not be sent")
                // A write acknowledgement that cannot be sent closes the authenticated peer; the
                // return runs for invalid writes too.
                if (valid) closeServerPeerIfEpoch(peer, epoch!!, true); return
            }
            // The fragment is processed only after the acknowledgement was sent.
            if (valid) receiveFragment(peer, value, epoch!!, true)
        }

        // Completes the single in-flight notification. The operation is removed only if it is
        // still the one stored, so this callback and armServerNotifyTimeout settle it at most once
        // between them.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            if (!isCurrentHostGeneration(generation)) return
            val peer = device.address
            val match = synchronized(peerStateLock) {
                // The returns inside synchronized leave onNotificationSent, since synchronized is
                // inline: a completion with no matching operation does nothing.
                val operation = serverNotifyOperations[peer] ?: return
                if (!serverNotifyOperations.remove(peer, operation)) return
                operation.future?.cancel(false)
                serverNotifyingEpoch.remove(peer, operation.epoch)
                serverNotifying.remove(peer)
                val current = serverEpochs[peer] == operation.epoch
                // The head fragment is popped only for the current epoch; a stale operation leaves
                // the queue alone and the pump restarts for whatever epoch is current.
                if (current) pollFragment(peer, operation.epoch, serverQueues[peer], serverQueuedBytes)
                operation to current
            }
            val operation = match.first; val current = match.second
            if (!current) { pumpServer(peer); return }
            // A failed notification ends the peer instead of retrying, as the fragment is already
            // off the queue.
            if (status != BluetoothGatt.GATT_SUCCESS) failServerPeerIfEpoch(peer, operation.epoch, "notify_failed", "BLE notification failed ($status)")
            else pumpServer(peer, operation.epoch)
        }

        // Advertising starts only after the service is registered, so a guest that connects finds
        // it; a failure rejects the pending start promise.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            if (!isCurrentHostGeneration(generation)) return
            if (status == BluetoothGatt.GATT_SUCCESS && service.uuid == serviceUuid) beginAdvertising(generation)
            else { advertisePromise?.reject("ble_service_failed", "GATT service registration failed ($status)"); advertisePromise = null; reportError(null, "service_failed", "GATT service registration failed ($status)") }
        }
    }

    /**
     * Settles the promise kept by startAdvertising: resolved in onStartSuccess, rejected when no
     * advertiser exists or starting fails.
     */
    private fun beginAdvertising(generation: Int) {
        if (!isCurrentHostGeneration(generation)) return
        val uuid = serviceUuid ?: return
        val advertiser = runCatching { adapter.bluetoothLeAdvertiser }.getOrNull() ?: run {
            advertisePromise?.reject("ble_advertise_unavailable", "BLE advertising is unavailable"); advertisePromise = null; return
        }
        // Connectable, because guests connect to the advertised GATT server.
        val settings = AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).build()
        // The advertisement carries only the service UUID, without the device name.
        val data = AdvertiseData.Builder().setIncludeDeviceName(false).addServiceUuid(ParcelUuid(uuid)).build()
        val callback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                if (!isCurrentHostGeneration(generation)) return
                advertisePromise?.reject("ble_advertise_failed", "BLE advertise error $errorCode"); advertisePromise = null
                reportError(null, "advertise_failed", "BLE advertise error $errorCode")
            }
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                // A start that succeeds after the session was stopped turns the stale
                // advertisement off again.
                if (!isCurrentHostGeneration(generation)) { runCatching { advertiser.stopAdvertising(this) }; return }
                advertisePromise?.resolve(null); advertisePromise = null
            }
        }
        // Stored before starting so that stopRadio can stop it even while the start is pending.
        advertiseCallback = callback
        // Only a synchronous failure is handled here; an asynchronous one arrives in
        // onStartFailure.
        runCatching { advertiser.startAdvertising(settings, data, callback) }.onFailure {
            if (!isCurrentHostGeneration(generation)) return
            advertiseCallback = null; advertisePromise?.reject("ble_advertise_failed", it); advertisePromise = null
        }
    }

    @ReactMethod fun startBrowsing(service: String?, promise: Promise?) {
        // As with hosting, an invalid credential rejects before the running session is stopped.
        val key = try { codec.checkDiscoveryService(service ?: codec.discoveryServiceName()) } catch (error: Throwable) {
            promise?.reject("credential_invalid", error); return
        }
        stopRadio(false); isHost = false
        val generation = radioGeneration.get()
        Log.i(LOG_TAG, "lifecycle=guest_start")
        val uuid = generateServiceUuid(key)
        serviceUuid = uuid
        // stopRadio has already ended the previous session, so a missing scanner leaves the module
        // idle.
        val scannerInstance = runCatching { adapter.bluetoothLeScanner }.getOrNull() ?: run {
            promise?.reject("ble_scan_unavailable", "Turn on Bluetooth and retry"); return
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val callback = makeScanCallback(generation, uuid)
        scanCallback = callback
        // The scan has no hardware filters; makeScanCallback matches the service UUID in software.
        // scanning is set only after startScan returned, so stopRadio calls stopScan only for a
        // scan that started.
        runCatching { scannerInstance.startScan(emptyList(), settings, callback) }.onSuccess {
            scanning = true; Log.i(LOG_TAG, "lifecycle=guest_scan_started hardware_filters=0 software_uuid_filter=true"); promise?.resolve(null)
        }.onFailure { if (scanCallback === callback) scanCallback = null; promise?.reject("ble_scan_failed", it) }
    }

    /**
     * Keeps the credential, unlike onHostDestroy and invalidate.
     */
    @ReactMethod fun stop(promise: Promise?) { stopRadio(false); promise?.resolve(null) }

    /**
     * Credential errors reject with credential_invalid, as in startAdvertising and startBrowsing.
     */
    @ReactMethod fun configureCredential(room: String, secret: String, promise: Promise?) {
        runCatching { codec.updateCredential(room, secret) }
            .onSuccess { promise?.resolve(null) }
            .onFailure { promise?.reject("credential_invalid", it) }
    }

    /**
     * Ends the session for both roles. The generation is incremented first, so every callback and
     * timer created earlier finds itself stale, even one already running; then radio activity
     * stops, peers are closed without events, and all per-peer state is cleared.
     */
    private fun stopRadio(clearCredential: Boolean) {
        radioGeneration.incrementAndGet(); activeServerGeneration = -1
        Log.i(LOG_TAG, "lifecycle=radio_stop clear_credential=$clearCredential")
        advertiseCallback?.let { callback -> runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertising(callback) } }
        advertiseCallback = null
        val pendingAdvertise = advertisePromise
        advertisePromise = null
        // The advertise promise is taken and cleared before rejecting, so a callback arriving now
        // finds none to settle.
        pendingAdvertise?.reject("ble_advertise_cancelled", "BLE advertising stopped before the GATT service was ready")
        scanCallback?.let { callback -> if (scanning) runCatching { adapter.bluetoothLeScanner?.stopScan(callback) } }
        scanCallback = null; scanning = false
        (clientGatts.keys + serverClients.keys).toSet().forEach { closePeer(it, false) }
        discoveredDevices.clear()
        runCatching { gattServer?.clearServices() }; runCatching { gattServer?.close() }
        gattServer = null; txCharacteristic = null; serviceUuid = null
        // cancel(false) does not interrupt a timer already running; such a timer fails its own
        // generation check instead.
        reassemblyTimeouts.values.forEach { it.cancel(false) }
        serverNotifyOperations.values.forEach { it.future?.cancel(false) }
        clientWriteOperations.values.forEach { it.future?.cancel(false) }
        clientMtuNegotiations.values.forEach { it.timeoutFuture?.cancel(false) }; clientMtuNegotiations.clear()
        pendingClientMtuRecords.values.forEach { it.flushTask?.cancel(false) }; pendingClientMtuRecords.clear()
        pendingServerMtuRecords.values.forEach { it.flushTask?.cancel(false) }; pendingServerMtuRecords.clear()
        reassemblyTimeouts.clear(); reassembly.clear(); serverQueues.clear(); clientQueues.clear()
        serverQueuedBytes.clear(); clientQueuedBytes.clear(); serverNotifying.clear(); clientWriting.clear()
        serverNotifyingEpoch.clear(); clientWritingEpoch.clear(); serverNotifyOperations.clear(); clientWriteOperations.clear()
        clientReceiptDrivenEpochs.clear(); serverNotifyQuarantines.clear(); serverMtu.clear(); serverMtuEpochs.clear(); clientMtu.clear(); clientMtuEpochs.clear(); clientAuthenticatedEpochs.clear()
        // Message ids start again from 1 in the next session.
        serverEpochs.clear(); serverPhysicalEpochs.clear(); clientEpochs.clear(); clientPendingEpochs.clear(); nextMessageId.set(1)
        PeerRegistry.clearPeers()
        if (clearCredential) codec.clearCredential()
    }

    /**
     * Only results that advertise the expected UUID are kept; each matching result emits
     * peerFound, so repeated advertisements produce repeated events.
     */
    private fun makeScanCallback(generation: Int, expectedService: UUID) = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!isCurrentGuestGeneration(generation)) return
            if (result.scanRecord?.serviceUuids?.contains(ParcelUuid(expectedService)) != true) return
            val peer = result.device.address
            discoveredDevices[peer] = result.device
            NearbyEventEmitter.emitPeerFound(reactCtx, name, peer, runCatching { result.device.name }.getOrNull())
        }

        // Marks the scan stopped, so stopRadio does not call stopScan for it.
        override fun onScanFailed(errorCode: Int) {
            if (!isCurrentGuestGeneration(generation)) return
            scanning = false; reportError(null, "scan_failed", "BLE scan error $errorCode")
        }
    }

    // ── Client: connect to host GATT ──

    @ReactMethod fun invite(peerId: String, promise: Promise?) {
        // The scan cache is tried first; otherwise the address is resolved by the adapter, which
        // fails for a malformed address.
        val device = discoveredDevices[peerId] ?: runCatching { adapter.getRemoteDevice(peerId) }.getOrNull()
        if (device == null) { promise?.reject("peer_unavailable", "The BLE peer is no longer available"); return }
        // The connection id is the guest-side epoch; ClientConnectionAttempt carries it and the
        // generation into every callback of this connection.
        val connectionId = nextPeerEpoch.getAndIncrement()
        val generation = radioGeneration.get()
        val publication = ClientConnectionAttempt(connectionId, generation)
        // Any previous connection to this address is detached and its state cleared under the
        // lock; the new id is marked pending until connectGatt returns.
        val previous = synchronized(peerStateLock) {
            val removed = clientGatts.remove(peerId); clientEpochs.remove(peerId); clientPendingEpochs[peerId] = connectionId; clearClientPeerStateLocked(peerId); removed
        }
        // The detached connection is closed after the lock is released.
        previous?.let(::closeDetachedClientGatt)
        runCatching {
            // Callbacks may run before connectGatt returns. Such a callback finds the attempt not
            // yet attached, marks it abandoned and closes the GATT, and the attach step below then
            // refuses it.
            val connectedGatt = device.connectGatt(reactCtx, false, makeGattClientCallback(publication), BluetoothDevice.TRANSPORT_LE) ?: run {
                // This return leaves invite, because runCatching and run are inline.
                clientPendingEpochs.remove(peerId, connectionId); promise?.reject("ble_connect_failed", "Could not open a GATT connection"); return
            }
            var attached = false
            synchronized(peerStateLock) {
                // Attaching also fails if the session changed or a newer invite replaced the
                // pending id.
                if (publication.abandoned || !isCurrentGuestGeneration(generation) || clientPendingEpochs[peerId] != connectionId) return@synchronized
                clientPendingEpochs.remove(peerId, connectionId); clientGatts[peerId] = connectedGatt; clientEpochs[peerId] = connectionId
                attached = true; publication.attached = true
            }
            // An attempt that could not be attached is closed and rejected, so no GATT stays open
            // unpublished.
            if (!attached) {
                clientPendingEpochs.remove(peerId, connectionId); closeDetachedClientGatt(connectedGatt)
                promise?.reject("ble_connect_failed", "The BLE connection ended before it was ready"); return
            }
            // Only connecting is reported here; connected follows when onDescriptorWrite confirms
            // the notification subscription.
            NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "connecting")
            promise?.resolve(null)
        }.onFailure {
            clientPendingEpochs.remove(peerId, connectionId); promise?.reject("ble_connect_failed", it)
        }
    }

    /**
     * Client setup runs as a chain, each step started by the previous callback: connect, request a
     * 512-byte MTU, discover services after a larger MTU, enable notifications on tx, then mark
     * the link authenticated and flush held records. Any failed step closes the connection.
     */
    private fun makeGattClientCallback(publication: ClientConnectionAttempt) = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val peer = gatt.device.address
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                var requested = false
                // On each new connection the MTU falls back to the default and an older
                // negotiation timer is cancelled before the new request.
                val current = withCurrentClientGatt(peer, gatt, publication) {
                    clientMtu[peer] = DEFAULT_MTU; clientMtuEpochs.remove(peer)
                    clientMtuNegotiations.remove(peer)?.timeoutFuture?.cancel(false)
                    requested = runCatching { gatt.requestMtu(PREFERRED_MTU) }.getOrDefault(false)
                }
                if (!current) return
                // A request that could not start ends the connection instead of continuing at the
                // default MTU.
                if (!requested) {
                    failClientGattIfCurrent(peer, gatt, publication, "mtu_request_failed", "BLE MTU negotiation could not start")
                    return
                }
                // The timer is armed after the lock is released; if onMtuChanged already recorded
                // an MTU for this connection, nothing is armed.
                armClientMtuNegotiationTimeout(peer, gatt, publication)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A disconnect, or any failed status, closes the connection and emits disconnected
                // if it was still the published one.
                closeClientGattIfCurrent(peer, gatt, publication, true)
            }
        }
        // A guest requires an MTU above the default: a success at 23 still fails with
        // mtu_negotiation_failed, while e.g. 247 is stored and starts service discovery.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            val peer = gatt.device.address
            var negotiatedMtu = DEFAULT_MTU
            val current = withCurrentClientGatt(peer, gatt, publication) {
                clientMtuNegotiations.remove(peer)?.timeoutFuture?.cancel(false)
                negotiatedMtu = mtu.coerceAtLeast(DEFAULT_MTU)
                if (status == BluetoothGatt.GATT_SUCCESS && negotiatedMtu > DEFAULT_MTU) {
                    clientMtu[peer] = negotiatedMtu; clientMtuEpochs[peer] = publication.connectionId
                }
            }
            if (!current) return
            if (status == BluetoothGatt.GATT_SUCCESS && negotiatedMtu > DEFAULT_MTU) {
                Log.i(LOG_TAG, "lifecycle=guest_mtu_ready mtu=${negotiatedMtu}")
                if (runCatching { gatt.discoverServices() }.getOrDefault(false).not()) {
                    failClientGattIfCurrent(peer, gatt, publication, "service_discovery_failed", "Could not start BLE service discovery")
                }
            } else failClientGattIfCurrent(peer, gatt, publication, "mtu_negotiation_failed", "BLE MTU negotiation failed ($status, mtu=$negotiatedMtu)")
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val peer = gatt.device.address
            // A failed discovery ends the connection.
            if (status != BluetoothGatt.GATT_SUCCESS) { failClientGattIfCurrent(peer, gatt, publication, "service_discovery_failed", "BLE service discovery failed ($status)"); return }
            var setupFailure: Pair<String, String>? = null
            val current = withCurrentClientGatt(peer, gatt, publication) {
                // Discovery counts only after an MTU was negotiated on this same connection.
                if (clientMtuEpochs[peer] != publication.connectionId) { setupFailure = "mtu_not_ready" to "BLE MTU was not negotiated for this connection"; return@withCurrentClientGatt }
                // Both characteristics and tx's CCCD must exist under the session's service UUID,
                // otherwise the host is rejected as not offering the service.
                val service = serviceUuid?.let { gatt.getService(it) }; val rx = service?.getCharacteristic(rxUuid); val tx = service?.getCharacteristic(txUuid); val cccd = tx?.getDescriptor(cccdUuid)
                if (rx == null || tx == null || cccd == null || !gatt.setCharacteristicNotification(tx, true)) {
                    setupFailure = "service_invalid" to "The BLE peer does not expose the authenticated DraviVel service"; return@withCurrentClientGatt
                }
                clientRx[peer] = rx
                // setCharacteristicNotification only enables local delivery; the CCCD write tells
                // the host, and its result arrives in onDescriptorWrite.
                setupFailure = runCatching { cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; if (!gatt.writeDescriptor(cccd)) ("subscribe_failed" to "Could not subscribe to BLE notifications") else null }
                    .getOrElse { "subscribe_failed" to (it.message ?: "Could not subscribe to BLE notifications") }
            }
            if (!current) return
            setupFailure?.let { (code, message) -> failClientGattIfCurrent(peer, gatt, publication, code, message) }
        }
        // Only a successful write of the CCCD authenticates the link; a failed status or any other
        // descriptor ends the connection.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val peer = gatt.device.address
            if (descriptor.uuid == cccdUuid && status == BluetoothGatt.GATT_SUCCESS) {
                var pending: PeerSendState? = null
                var authenticated = true
                val current = withCurrentClientGatt(peer, gatt, publication) {
                    // The MTU must still belong to this connection; otherwise the connection fails
                    // instead of being authenticated.
                    if (clientMtuEpochs[peer] != publication.connectionId) { authenticated = false; return@withCurrentClientGatt }
                    clientAuthenticatedEpochs[peer] = publication.connectionId
                    // Records sent before the link was ready are taken for this connection only
                    // and flushed after the lock is released.
                    pending = pendingClientMtuRecords[peer]?.takeIf { it.epoch == publication.connectionId }
                    Log.i(LOG_TAG, "lifecycle=guest_peer_authenticated")
                    NearbyEventEmitter.emitStateChange(reactCtx, name, peer, "connected")
                }
                if (!current) return
                if (!authenticated) { failClientGattIfCurrent(peer, gatt, publication, "mtu_not_ready", "BLE MTU was not negotiated before authentication"); return }
                pending?.let { flushClientRecordsWaitingForReady(peer, publication.connectionId, it) }
            }
            else failClientGattIfCurrent(peer, gatt, publication, "subscribe_failed", "BLE notification subscription failed ($status)")
        }
        // Completes the in-flight write. Once receipts settle writes for this epoch, these
        // callbacks are ignored, since the receipt already popped the fragment.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val peer = gatt.device.address
            if (closeIfStaleClientGatt(peer, gatt, publication)) return
            if (characteristic.uuid != rxUuid) return
            val completeFromReceipt = synchronized(peerStateLock) { clientGatts[peer] === gatt && clientEpochs[peer] == publication.connectionId && clientReceiptDrivenEpochs[peer] == publication.connectionId }
            if (completeFromReceipt) {
                Log.i(LOG_TAG, "lifecycle=late_client_write_callback_ignored receipt_driven=true status=$status")
                return
            }
            // The completion counts only if it matches the stored operation for this connection;
            // then the head fragment is popped and the writing flag cleared.
            val completed = synchronized(peerStateLock) {
                val operation = clientWriteOperations[peer]
                if (clientGatts[peer] === gatt && clientEpochs[peer] == publication.connectionId && clientWritingEpoch[peer] == publication.connectionId && operation != null && operation.epoch == publication.connectionId) {
                    clientWriteOperations.remove(peer, operation); operation.future?.cancel(false)
                    clientWritingEpoch.remove(peer, publication.connectionId); pollFragment(peer, publication.connectionId, clientQueues[peer], clientQueuedBytes); clientWriting.remove(peer); true
                } else false
            }
            // A callback with no matching operation, for example after the write timed out, closes
            // the connection.
            if (!completed) { closeClientGattIfCurrent(peer, gatt, publication, true); return }
            if (status != BluetoothGatt.GATT_SUCCESS) failClientGattIfCurrent(peer, gatt, publication, "write_failed", "BLE write failed ($status)")
            else pumpClient(peer, publication.connectionId)
        }
        // Two overloads of onCharacteristicChanged: this one reads the value from the
        // characteristic; the next receives it as a parameter, as newer Android versions deliver
        // it.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val peer = gatt.device.address
            if (closeIfStaleClientGatt(peer, gatt, publication)) return
            if (characteristic.uuid == txUuid) {
                val value = characteristic.value ?: return
                receiveFragment(peer, value, publication.connectionId, false)
            }
        }
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            val peer = gatt.device.address
            if (closeIfStaleClientGatt(peer, gatt, publication)) return
            if (characteristic.uuid == txUuid) receiveFragment(peer, value, publication.connectionId, false)
        }
    }

    /**
     * Guest callbacks are current only while the module is not hosting and no stop has happened
     * since they were created.
     */
    private fun isCurrentGuestGeneration(callbackGeneration: Int) = !isHost && radioGeneration.get() == callbackGeneration
    /**
     * Host callbacks also need the server opened for that generation.
     */
    private fun isCurrentHostGeneration(callbackGeneration: Int) = isHost && activeServerGeneration == callbackGeneration && radioGeneration.get() == callbackGeneration

    /**
     * Always closes the GATT passed in, but clears state and may emit disconnected only if it is
     * still the published connection of this attempt; returns whether it was.
     */
    private fun closeClientGattIfCurrent(peerId: String, gatt: BluetoothGatt, publication: ClientConnectionAttempt, disconnected: Boolean): Boolean {
        val closed = synchronized(peerStateLock) {
            if (!publication.attached || radioGeneration.get() != publication.generation || clientGatts[peerId] !== gatt || clientEpochs[peerId] != publication.connectionId) false
            else { clientGatts.remove(peerId, gatt); clientEpochs.remove(peerId, publication.connectionId); clearClientPeerStateLocked(peerId); true }
        }
        closeDetachedClientGatt(gatt)
        if (closed && disconnected) NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
        return closed
    }

    /**
     * Disconnect and close are guarded separately, so a failure in the first still closes the
     * GATT.
     */
    private fun closeDetachedClientGatt(gatt: BluetoothGatt) { runCatching { gatt.disconnect() }; runCatching { gatt.close() } }

    /**
     * Returns true, after closing the GATT, when a callback belongs to a replaced or stopped
     * connection. A callback before attachment marks the attempt abandoned, so invite rejects it.
     */
    private fun closeIfStaleClientGatt(peerId: String, gatt: BluetoothGatt, publication: ClientConnectionAttempt): Boolean {
        val current = synchronized(peerStateLock) {
            when {
                !publication.attached -> { publication.abandoned = true; false }
                radioGeneration.get() == publication.generation && clientGatts[peerId] === gatt && clientEpochs[peerId] == publication.connectionId -> true
                else -> false
            }
        }
        if (current) return false
        Log.i(LOG_TAG, "lifecycle=stale_client_callback_ignored")
        closeDetachedClientGatt(gatt); return true
    }

    // Runs the action under the peer lock only while this GATT is still the published one; otherwise closes it.
    private fun withCurrentClientGatt(peerId: String, gatt: BluetoothGatt, publication: ClientConnectionAttempt, action: () -> Unit): Boolean {
        // The action runs while peerStateLock is held, so callers record results in local
        // variables and act on them, such as emitting or failing, after this returns.
        val current = synchronized(peerStateLock) {
            when {
                publication.attached && radioGeneration.get() == publication.generation &&
                    clientGatts[peerId] === gatt && clientEpochs[peerId] == publication.connectionId -> { action(); true }
                else -> { if (!publication.attached) publication.abandoned = true; false }
            }
        }
        if (!current) closeDetachedClientGatt(gatt)
        return current
    }

    /**
     * Fails the connection if onMtuChanged does not arrive within 5000 ms; the session object
     * identifies this negotiation so a newer one is not failed by an old timer.
     */
    private fun armClientMtuNegotiationTimeout(peerId: String, gatt: BluetoothGatt, publication: ClientConnectionAttempt) {
        val session = GattSession(publication.connectionId, publication.generation, gatt)
        val armed = synchronized(peerStateLock) {
            // Nothing is armed when the MTU was already recorded for this connection, which covers
            // onMtuChanged arriving before the timer.
            if (clientGatts[peerId] !== gatt || clientEpochs[peerId] != publication.connectionId || clientMtuEpochs[peerId] == publication.connectionId) false
            else { clientMtuNegotiations.remove(peerId)?.timeoutFuture?.cancel(false); clientMtuNegotiations[peerId] = session; true }
        }
        if (!armed) return
        session.timeoutFuture = timeoutExecutor.schedule({
            // The timer fires only if this session is still the stored negotiation on the same
            // GATT, connection and generation.
            val expired = synchronized(peerStateLock) {
                if (radioGeneration.get() != session.generation || clientMtuNegotiations[peerId] !== session || clientGatts[peerId] !== session.gatt || clientEpochs[peerId] != session.connectionId) false
                else { clientMtuNegotiations.remove(peerId, session); true }
            }
            if (expired) {
                Log.w(LOG_TAG, "error=client_mtu_negotiation_timeout")
                failClientGattIfCurrent(peerId, gatt, publication, "mtu_negotiation_timeout", "BLE MTU negotiation did not complete")
            }
        }, CLIENT_MTU_NEGOTIATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Callers hold peerStateLock. Clears everything tied to a guest connection except clientGatts,
     * clientEpochs and clientPendingEpochs, which callers change themselves.
     */
    private fun clearClientPeerStateLocked(peerId: String) {
        clientRx.remove(peerId); clientMtu.remove(peerId); clientMtuEpochs.remove(peerId); clientMtuNegotiations.remove(peerId)?.timeoutFuture?.cancel(false); clientAuthenticatedEpochs.remove(peerId)
        pendingClientMtuRecords.remove(peerId)?.flushTask?.cancel(false)
        // The queue is cleared under its own monitor, like tryEnqueue and pollFragment, since
        // another thread may still hold a reference to it.
        clientQueues.remove(peerId)?.let { queue -> synchronized(queue) { queue.clear() } }; clientQueuedBytes.remove(peerId); clientWriting.remove(peerId)
        clientWritingEpoch.remove(peerId); clientWriteOperations.remove(peerId)?.future?.cancel(false); clientReceiptDrivenEpochs.remove(peerId)
        reassembly.remove(peerId); reassemblyTimeouts.remove(peerId)?.cancel(false)
    }

    /**
     * Callers hold peerStateLock. preserveNotifyInFlight keeps the in-flight markers so the
     * pending onNotificationSent or its timeout can still settle the operation; preserveMtu keeps
     * an MTU negotiated on the same link.
     */
    private fun clearServerPeerStateLocked(peerId: String, preserveNotifyInFlight: Boolean, preserveMtu: Boolean = false) {
        if (!preserveMtu) { serverMtu.remove(peerId); serverMtuEpochs.remove(peerId) }
        pendingServerMtuRecords.remove(peerId)?.flushTask?.cancel(false)
        serverQueues.remove(peerId)?.let { queue -> synchronized(queue) { queue.clear() } }; serverQueuedBytes.remove(peerId)
        if (!preserveNotifyInFlight) {
            serverNotifying.remove(peerId); serverNotifyingEpoch.remove(peerId); serverNotifyOperations.remove(peerId)?.future?.cancel(false)
        }
        reassembly.remove(peerId); reassemblyTimeouts.remove(peerId)?.cancel(false)
    }

    /**
     * Closes both roles for the address and announces disconnected, keeping any in-flight
     * notification settleable by its callback.
     */
    @ReactMethod fun disconnect(peerId: String, promise: Promise?) { closePeer(peerId, true, preserveServerInFlight = true); promise?.resolve(null) }

    // ── Send ──

    @ReactMethod fun send(peerId: String, base64: String) {
        // Both epochs are read once; if the address has both roles, the host role is used.
        val serverEpoch = serverEpochs[peerId]; val clientEpoch = clientEpochs[peerId]
        if (serverEpoch == null && clientEpoch == null) {
            reportError(peerId, "peer_unavailable", "The BLE peer is no longer connected")
            NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected"); return
        }
        // Invalid base64 is dropped without an error event.
        val payload = runCatching { Base64.decode(base64, Base64.NO_WRAP) }.getOrNull() ?: return
        // The limit applies to the sealed record: 65536 bytes, the 64 KiB in the message. It is
        // checked before sealing, because the codec's lane limit refuses a larger record first.
        if (payload.size + SEALED_OVERHEAD > MAX_SEALED_RECORD) {
            // Example: with SEALED_OVERHEAD at 41, a 65495-byte payload passes (65495 + 41 =
            // 65536) and a 65496-byte one is refused.
            reportError(peerId, "message_too_large", "BLE messages are limited to 64 KiB"); return
        }
        val sealed = runCatching { codec.seal(payload) }.onFailure {
            reportError(peerId, "frame_rejected", it.message ?: "BLE frame rejected")
        }.getOrNull() ?: return
        // The id is taken after sealing, so a record that is later deferred or dropped still uses
        // one.
        val messageId = nextMessageId.getAndIncrement()
        if (serverEpoch != null) {
            // When held back, the record is sent later by a flush or dropped when the peer fails.
            if (deferServerRecordUntilMtu(peerId, serverEpoch, sealed, messageId)) return
        } else if (clientEpoch != null && deferClientRecordUntilReady(peerId, clientEpoch, sealed, messageId)) {
            return
        }

        // Without a stored MTU the BLE default of 23 is used.
        val mtu = if (serverEpoch != null) serverMtu[peerId] ?: DEFAULT_MTU else clientMtu[peerId] ?: DEFAULT_MTU
        sendSealedRecord(peerId, serverEpoch, clientEpoch, sealed, mtu, messageId)
    }

    /**
     * Returns true when the record is held or dropped rather than sent now. Records are held while
     * a batch already exists, keeping order, or while the MTU for this link is unknown and the
     * record needs more than 512 fragments at the current MTU: 10000 bytes at MTU 23 need 1667 and
     * wait, 1000 bytes need 167 and go now.
     */
    private fun deferServerRecordUntilMtu(peerId: String, epoch: Int, sealed: ByteArray, messageId: Int): Boolean {
        var result: Boolean; var created: PeerSendState? = null; var queueOverflow = false
        synchronized(peerStateLock) {
            result = false
            if (serverEpochs[peerId] != epoch || serverPhysicalEpochs[peerId] != epoch) return@synchronized
            var batch = pendingServerMtuRecords[peerId]
            val negotiatedMtu = serverMtu[peerId] ?: DEFAULT_MTU
            val mtuKnown = serverMtuEpochs[peerId] == epoch
            val requiresPrivateMtu = requiredFragmentCount(sealed.size, negotiatedMtu) > MAX_FRAGMENTS
            if (batch == null && (mtuKnown || !requiresPrivateMtu)) return@synchronized
            result = true
            // A batch left over from an older link is replaced, not extended.
            if (batch?.epoch != epoch) batch = null
            if (batch == null) {
                val replacement = PeerSendState(epoch, radioGeneration.get())
                pendingServerMtuRecords[peerId]?.flushTask?.cancel(false)
                pendingServerMtuRecords[peerId] = replacement; batch = replacement; created = replacement
            }
            // Past 64 records or 262144 bytes the whole batch is dropped and the peer fails; the
            // result stays true, so send does not transmit the record either.
            if (batch.queue.size >= MAX_PENDING_MTU_RECORDS || batch.queuedBytes + sealed.size > MAX_PENDING_MTU_BYTES) {
                pendingServerMtuRecords.remove(peerId, batch); batch.flushTask?.cancel(false); queueOverflow = true; return@synchronized
            }
            batch.queue.addLast(PendingSealedRecord(messageId, sealed)); batch.queuedBytes += sealed.size
        }
        // Only a new batch arms a timer, outside the lock.
        created?.let {
            Log.i(LOG_TAG, "lifecycle=outbound_waiting_for_private_mtu")
            armServerMtuWaitTimeout(peerId, it)
        }
        if (queueOverflow) {
            Log.w(LOG_TAG, "error=mtu_wait_queue_overflow")
            failServerPeerIfEpoch(peerId, epoch, "mtu_wait_queue_overflow", "Too many BLE payloads were queued while waiting for MTU negotiation")
        }
        return result
    }

    /**
     * The guest holds every record, whatever its size, until this connection has both an MTU and
     * an authenticated subscription, and sends immediately only after that.
     */
    private fun deferClientRecordUntilReady(peerId: String, epoch: Int, sealed: ByteArray, messageId: Int): Boolean {
        var result: Boolean; var created: PeerSendState? = null; var queueOverflow = false
        synchronized(peerStateLock) {
            result = false
            if (clientEpochs[peerId] != epoch) return@synchronized
            var batch = pendingClientMtuRecords[peerId]
            val mtuReady = clientMtuEpochs[peerId] == epoch && clientAuthenticatedEpochs[peerId] == epoch
            if (batch == null && mtuReady) return@synchronized
            result = true
            if (batch?.epoch != epoch) batch = null
            if (batch == null) {
                val replacement = PeerSendState(epoch, radioGeneration.get())
                pendingClientMtuRecords.remove(peerId)?.flushTask?.cancel(false)
                pendingClientMtuRecords[peerId] = replacement; batch = replacement; created = replacement
            }
            // Uses the same limits as the host side: 64 records or 262144 bytes, after which the
            // batch is dropped and the connection fails.
            if (batch.queue.size >= MAX_PENDING_MTU_RECORDS || batch.queuedBytes + sealed.size > MAX_PENDING_MTU_BYTES) {
                pendingClientMtuRecords.remove(peerId, batch); batch.flushTask?.cancel(false); queueOverflow = true; return@synchronized
            }
            batch.queue.addLast(PendingSealedRecord(messageId, sealed)); batch.queuedBytes += sealed.size
        }
        created?.let { armClientReadyWaitTimeout(peerId, it) }
        if (queueOverflow) failClientPeerIfEpoch(peerId, epoch, "mtu_wait_queue_overflow", "Too many BLE payloads were queued before MTU authentication")
        return result
    }

    /**
     * If the MTU has not arrived 1500 ms after the first held record, the batch is dropped and the
     * peer fails instead of being sent at a smaller MTU; the head record's numbers are logged.
     */
    private fun armServerMtuWaitTimeout(peerId: String, batch: PeerSendState) {
        batch.flushTask = timeoutExecutor.schedule({
            var plan: Triple<Int, Int, Int>? = null
            synchronized(peerStateLock) {
                if (radioGeneration.get() != batch.generation || pendingServerMtuRecords[peerId] !== batch || serverEpochs[peerId] != batch.epoch) return@synchronized
                pendingServerMtuRecords.remove(peerId, batch)
                batch.queue.firstOrNull()?.let { record ->
                    val mtu = serverMtu[peerId] ?: DEFAULT_MTU
                    plan = Triple(record.sealed.size, mtu, requiredFragmentCount(record.sealed.size, mtu))
                }
            }
            plan?.let { negotiation ->
                Log.w(LOG_TAG, "error=mtu_negotiation_timeout sealed_bytes=${negotiation.first} mtu=${negotiation.second} required_fragments=${negotiation.third} max_fragments=$MAX_FRAGMENTS")
                failServerPeerIfEpoch(peerId, batch.epoch, "mtu_negotiation_timeout", "BLE MTU negotiation did not complete before sending the payload")
            }
        }, MTU_NEGOTIATION_GRACE_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * The guest waits up to 8000 ms for authentication before dropping the batch and failing the
     * connection.
     */
    private fun armClientReadyWaitTimeout(peerId: String, batch: PeerSendState) {
        batch.flushTask = timeoutExecutor.schedule({
            val expired = synchronized(peerStateLock) {
                if (radioGeneration.get() != batch.generation || pendingClientMtuRecords[peerId] !== batch || clientEpochs[peerId] != batch.epoch) false
                else { pendingClientMtuRecords.remove(peerId, batch); true }
            }
            if (expired) failClientPeerIfEpoch(peerId, batch.epoch, "mtu_authentication_timeout", "BLE MTU authentication did not complete before queued data expired")
        }, CLIENT_READY_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Fragments at the given MTU and queues for the role whose epoch is set; a record needing more
     * than 512 fragments ends the peer.
     */
    private fun sendSealedRecord(peerId: String, serverEpoch: Int?, clientEpoch: Int?, sealed: ByteArray, mtu: Int, messageId: Int) {
        val requiredFragmentCount = requiredFragmentCount(sealed.size, mtu)
        Log.i(LOG_TAG, "lifecycle=outbound_fragment_plan sealed_bytes=${sealed.size} mtu=$mtu required_fragments=$requiredFragmentCount max_fragments=$MAX_FRAGMENTS")
        val fragments = fragment(sealed, mtu, messageId) ?: run {
            Log.w(LOG_TAG, "error=message_too_fragmented sealed_bytes=${sealed.size} mtu=$mtu required_fragments=$requiredFragmentCount max_fragments=$MAX_FRAGMENTS")
            if (serverEpoch != null) failServerPeerIfEpoch(peerId, serverEpoch, "message_too_fragmented", "BLE payload exceeds the negotiated MTU limit")
            else failClientPeerIfEpoch(peerId, clientEpoch!!, "message_too_fragmented", "BLE payload exceeds the negotiated MTU limit")
            return
        }
        if (serverEpoch != null) enqueueServer(peerId, serverEpoch, fragments) else enqueueClient(peerId, clientEpoch!!, fragments)
    }

    /**
     * Ceiling division of the record by the payload room per fragment (MTU minus 3 ATT bytes and
     * the 14-byte header). At MTU 23 the room is 6 bytes, so 512 fragments carry at most 3072
     * bytes; at MTU 512 it is 495, so 65536 bytes need 133. The floor of 1 avoids dividing by zero
     * at very small MTUs.
     */
    private fun requiredFragmentCount(recordBytes: Int, mtu: Int): Int {
        val bytesPerFragment = (mtu - ATT_OVERHEAD - FRAGMENT_HEADER).coerceAtLeast(1)
        return (recordBytes + bytesPerFragment - 1) / bytesPerFragment
    }

    /**
     * Fragments all held records in order at the new MTU and queues them in one all-or-nothing
     * step; if any record needs too many fragments, nothing from the batch is sent and the peer
     * fails.
     */
    private fun flushServerRecordsWaitingForMtu(peerId: String, epoch: Int, mtu: Int, batch: PeerSendState) {
        var plan: Triple<Int, Int, Int>? = null; var queueOverflow = false; var enqueued = false
        synchronized(peerStateLock) {
            if (pendingServerMtuRecords[peerId] !== batch || serverEpochs[peerId] != epoch || serverPhysicalEpochs[peerId] != epoch) return
            val fragments = ArrayList<ByteArray>()
            while (batch.queue.isNotEmpty()) {
                val record = batch.queue.removeFirst()
                val requiredFragmentCount = requiredFragmentCount(record.sealed.size, mtu)
                Log.i(LOG_TAG, "lifecycle=outbound_fragment_plan sealed_bytes=${record.sealed.size} mtu=$mtu required_fragments=$requiredFragmentCount max_fragments=$MAX_FRAGMENTS")
                val recordFragments = fragment(record.sealed, mtu, record.messageId)
                if (recordFragments == null) {
                    plan = Triple(record.sealed.size, mtu, requiredFragmentCount); break
                }
                fragments.addAll(recordFragments)
            }
            // The batch is removed and its timer cancelled in every outcome, so it is flushed only
            // once.
            pendingServerMtuRecords.remove(peerId, batch); batch.flushTask?.cancel(false)
            if (plan == null && fragments.isNotEmpty()) {
                if (tryEnqueue(peerId, epoch, serverQueues.computeIfAbsent(peerId) { ArrayDeque() }, serverQueuedBytes, fragments)) enqueued = true
                else queueOverflow = true
            }
        }
        plan?.let {
            Log.w(LOG_TAG, "error=message_too_fragmented sealed_bytes=${it.first} mtu=${it.second} required_fragments=${it.third} max_fragments=$MAX_FRAGMENTS")
            failServerPeerIfEpoch(peerId, epoch, "message_too_fragmented", "BLE payload exceeds the negotiated MTU limit"); return
        }
        if (queueOverflow) { failServerPeerIfEpoch(peerId, epoch, "backpressure", "BLE outbound queue is full; retry when the peer catches up"); return }
        if (enqueued) pumpServer(peerId, epoch)
    }

    /**
     * Guest counterpart of the flush; its guard also requires the MTU and authentication to belong
     * to this connection.
     */
    private fun flushClientRecordsWaitingForReady(peerId: String, epoch: Int, batch: PeerSendState) {
        var plan: Triple<Int, Int, Int>? = null; var queueOverflow = false; var enqueued = false
        synchronized(peerStateLock) {
            if (pendingClientMtuRecords[peerId] !== batch || clientEpochs[peerId] != epoch || clientMtuEpochs[peerId] != epoch || clientAuthenticatedEpochs[peerId] != epoch) return
            val mtu = clientMtu[peerId] ?: DEFAULT_MTU
            val queue = clientQueues.computeIfAbsent(peerId) { ArrayDeque() }
            val fragments = ArrayList<ByteArray>()
            while (batch.queue.isNotEmpty()) {
                val record = batch.queue.removeFirst(); val requiredFragmentCount = requiredFragmentCount(record.sealed.size, mtu)
                val recordFragments = fragment(record.sealed, mtu, record.messageId)
                if (recordFragments == null) { plan = Triple(record.sealed.size, mtu, requiredFragmentCount); break }
                fragments.addAll(recordFragments)
            }
            pendingClientMtuRecords.remove(peerId, batch); batch.flushTask?.cancel(false)
            if (plan == null && fragments.isNotEmpty()) {
                if (tryEnqueue(peerId, epoch, queue, clientQueuedBytes, fragments)) enqueued = true
                else queueOverflow = true
            }
        }
        plan?.let { negotiation ->
            Log.w(LOG_TAG, "error=message_too_fragmented sealed_bytes=${negotiation.first} mtu=${negotiation.second} required_fragments=${negotiation.third} max_fragments=$MAX_FRAGMENTS")
            failClientPeerIfEpoch(peerId, epoch, "message_too_fragmented", "BLE payload exceeds the negotiated MTU limit"); return
        }
        if (queueOverflow) { failClientPeerIfEpoch(peerId, epoch, "backpressure", "BLE outbound queue is full; retry when the peer catches up"); return }
        if (enqueued) pumpClient(peerId, epoch)
    }

    /**
     * Each fragment is a 14-byte big-endian header (magic, version, 4-byte message id, 2-byte
     * index, 2-byte count, 4-byte total record size) followed by its slice of the record. Example:
     * 1000 bytes at MTU 185 give room 168, count 6, and a last slice of 160 bytes. Returns null
     * for an empty record or more than 512 fragments.
     */
    private fun fragment(record: ByteArray, mtu: Int, messageId: Int): List<ByteArray>? {
        val room = (mtu - ATT_OVERHEAD - FRAGMENT_HEADER).coerceAtLeast(1)
        val count = requiredFragmentCount(record.size, mtu)
        if (count !in 1..MAX_FRAGMENTS) return null
        return (0 until count).map { index ->
            val start = index * room; val end = minOf(start + room, record.size)
            ByteBuffer.allocate(FRAGMENT_HEADER + end - start).put(FRAGMENT_MAGIC.toByte()).put(FRAGMENT_VERSION.toByte())
                .putInt(messageId).putShort(index.toShort()).putShort(count.toShort()).putInt(record.size)
                .put(record, start, end - start).array()
        }
    }

    /**
     * Drops the fragments silently if the connection changed; a full queue fails the connection
     * with backpressure.
     */
    private fun enqueueClient(peerId: String, epoch: Int, fragments: List<ByteArray>) {
        val added = synchronized(peerStateLock) {
            if (clientEpochs[peerId] != epoch) return
            tryEnqueue(peerId, epoch, clientQueues.computeIfAbsent(peerId) { ArrayDeque() }, clientQueuedBytes, fragments)
        }
        if (!added) { failClientPeerIfEpoch(peerId, epoch, "backpressure", "BLE outbound queue is full; retry when the peer catches up"); return }
        pumpClient(peerId, epoch)
    }

    /**
     * Host counterpart; the peer must be authenticated on its current physical link.
     */
    private fun enqueueServer(peerId: String, epoch: Int, fragments: List<ByteArray>) {
        val added = synchronized(peerStateLock) {
            if (serverEpochs[peerId] != epoch) return
            if (serverPhysicalEpochs[peerId] != epoch) return
            tryEnqueue(peerId, epoch, serverQueues.computeIfAbsent(peerId) { ArrayDeque() }, serverQueuedBytes, fragments)
        }
        if (!added) { failServerPeerIfEpoch(peerId, epoch, "backpressure", "BLE outbound queue is full; retry when the peer catches up"); return }
        pumpServer(peerId, epoch)
    }

    /**
     * Adds all fragments or none, keeping the queue at 512 fragments and 262144 bytes at most.
     * Limits are compared as remaining room; a missing byte counter is rebuilt by summing the
     * queue.
     */
    private fun tryEnqueue(peerId: String, epoch: Int, queue: ArrayDeque<EpochFragment>, bytesByPeer: ConcurrentHashMap<String, Int>, fragments: List<ByteArray>): Boolean {
        val incomingBytes = fragments.sumOf { it.size }; var queued = false
        synchronized(queue) {
            val existingBytes = bytesByPeer[peerId] ?: queue.sumOf { it.bytes.size }
            if (fragments.size <= MAX_OUTBOUND_FRAGMENTS - queue.size && incomingBytes <= MAX_OUTBOUND_BYTES - existingBytes) {
                fragments.forEach { queue.addLast(EpochFragment(epoch, it)) }
                bytesByPeer[peerId] = existingBytes + incomingBytes; queued = true
            }
        }
        return queued
    }

    /**
     * Resumes the guest pump on the current connection, if any.
     */
    private fun pumpClient(peerId: String) { pumpClient(peerId, clientEpochs[peerId] ?: return, 0) }

    /**
     * Sends the head fragment as a write with response, one at a time per peer; the operation
     * stores the receipt expected for that fragment. If the stack refuses to queue the write, it
     * is retried up to 5 times, 30 ms apart, before the connection fails.
     */
    private fun pumpClient(peerId: String, epoch: Int, queueRetry: Int = 0) {
        var retry = false
        val failure = synchronized(peerStateLock) {
            // Returns when the connection changed or a write is already in flight; the add doubles
            // as the in-flight flag.
            if (clientEpochs[peerId] != epoch || !clientWriting.add(peerId)) return
            val head = clientQueues[peerId]?.let { synchronized(it) { it.peekFirst() } }
            val gatt = clientGatts[peerId]; val rx = clientRx[peerId]
            when {
                // Empty queue, or a head from another epoch: the flag is released and nothing is
                // sent.
                head == null || head.epoch != epoch -> { clientWriting.remove(peerId); return }
                gatt == null || rx == null -> { clientWriting.remove(peerId); clientWritingEpoch.remove(peerId, epoch); "BLE write peer is no longer available" }
                else -> {
                    val operation = ScheduledJob(epoch, nextOperationToken.getAndIncrement(), radioGeneration.get(), FrameHeaderParser.parseHeaderV1(head.bytes))
                    val started = runCatching {
                        rx.value = head.bytes
                        rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        clientWritingEpoch[peerId] = epoch; clientWriteOperations[peerId] = operation
                        gatt.writeCharacteristic(rx)
                    }.getOrDefault(false)
                    when {
                        started -> { armClientWriteTimeout(peerId, operation); null }
                        else -> { clientWriting.remove(peerId); clientWritingEpoch.remove(peerId, epoch); clientWriteOperations.remove(peerId, operation)
                            if (queueRetry < CLIENT_WRITE_QUEUE_RETRY_LIMIT) { retry = true; null } else "BLE write could not be queued" }
                    }
                }
            }
        }
        // The retry runs on the timer thread, with the counter carried forward.
        if (retry) { timeoutExecutor.schedule({ pumpClient(peerId, epoch, queueRetry + 1) }, CLIENT_WRITE_QUEUE_RETRY_DELAY_MS, TimeUnit.MILLISECONDS); return }
        failure?.let { failClientPeerIfEpoch(peerId, epoch, "write_failed", it) }
    }

    /**
     * Resumes the host pump on the peer's current authenticated epoch, if any.
     */
    private fun pumpServer(peerId: String) { pumpServer(peerId, serverEpochs[peerId] ?: return) }

    /**
     * Sends the head fragment as a notification without confirmation, one at a time per peer. A
     * refused notification fails the peer with no retry, and a quarantined peer fails on every
     * pump.
     */
    private fun pumpServer(peerId: String, epoch: Int) {
        val failure = synchronized(peerStateLock) {
            if (serverEpochs[peerId] != epoch || serverPhysicalEpochs[peerId] != epoch) return
            val quarantinedGeneration = serverNotifyQuarantines[peerId]
            if (quarantinedGeneration == radioGeneration.get()) { "BLE notification lane requires a radio restart" }
            else if (!serverNotifying.add(peerId)) return
            else {
                val head = serverQueues[peerId]?.let { synchronized(it) { it.peekFirst() } }
                val server = gattServer; val device = serverClients[peerId]; val tx = txCharacteristic
                when {
                    head == null || head.epoch != epoch -> { serverNotifying.remove(peerId); return }
                    server == null || device == null || tx == null -> { serverNotifying.remove(peerId); serverNotifyingEpoch.remove(peerId, epoch); "BLE notification peer is no longer available" }
                    else -> {
                        val operation = ScheduledJob(epoch, nextOperationToken.getAndIncrement(), radioGeneration.get())
                        val started = runCatching {
                            tx.value = head.bytes; serverNotifyingEpoch[peerId] = epoch; serverNotifyOperations[peerId] = operation
                            server.notifyCharacteristicChanged(device, tx, false)
                        }.getOrDefault(false)
                        if (started) { armServerNotifyTimeout(peerId, operation); null }
                        else { serverNotifying.remove(peerId); serverNotifyingEpoch.remove(peerId, epoch); serverNotifyOperations.remove(peerId, operation); "BLE notification could not be queued" }
                    }
                }
            }
        }
        failure?.let { failServerPeerIfEpoch(peerId, epoch, "notify_failed", it) }
    }

    /**
     * A write without completion after 12000 ms clears the in-flight markers and fails the
     * connection.
     */
    private fun armClientWriteTimeout(peerId: String, operation: ScheduledJob) {
        operation.future = timeoutExecutor.schedule({
            val expired = synchronized(peerStateLock) {
                if (radioGeneration.get() != operation.generation || clientWriteOperations[peerId] !== operation || clientEpochs[peerId] != operation.epoch) false
                else { clientWriteOperations.remove(peerId, operation); clientWritingEpoch.remove(peerId, operation.epoch); clientWriting.remove(peerId); true }
            }
            if (expired) failClientPeerIfEpoch(peerId, operation.epoch, "write_timeout", "BLE write completion timed out")
        }, OUTBOUND_CALLBACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * A notification without completion after 12000 ms quarantines the peer for this generation
     * and fails its current epoch, falling back to the operation's epoch when none is stored.
     */
    private fun armServerNotifyTimeout(peerId: String, operation: ScheduledJob) {
        operation.future = timeoutExecutor.schedule({
            val epoch = synchronized(peerStateLock) {
                if (radioGeneration.get() != operation.generation || serverNotifyOperations[peerId] !== operation) null
                else { serverNotifyOperations.remove(peerId, operation); serverNotifyingEpoch.remove(peerId, operation.epoch); serverNotifying.remove(peerId); serverNotifyQuarantines[peerId] = operation.generation; serverEpochs[peerId] ?: operation.epoch }
            }
            epoch?.let { failServerPeerIfEpoch(peerId, it, "notify_timeout", "BLE notification completion timed out") }
        }, OUTBOUND_CALLBACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Subscribing already made the peer connected, so accepting only confirms that it is still
     * authenticated on its current link and rejects otherwise.
     */
    @ReactMethod fun accept(peerId: String, promise: Promise?) {
        val accepted = synchronized(peerStateLock) {
            val epoch = serverEpochs[peerId]
            epoch != null && serverPhysicalEpochs[peerId] == epoch && serverClients.containsKey(peerId)
        }
        if (accepted) promise?.resolve(null)
        else promise?.reject("invitation_expired", "The BLE peer is no longer subscribed")
    }

    // ── Receive ──

    private fun receiveFragment(peerId: String, bytes: ByteArray, peerEpoch: Int, serverSide: Boolean) {
        // Fragments from a replaced or stopped link are dropped.
        if (!isCurrentPeerEpoch(peerId, peerEpoch, serverSide)) return
        // A frame parsed as a receipt settles a pending guest write; the host never expects
        // receipts and closes the peer on one.
        FrameHeaderParser.parseHeaderV2(bytes)?.let { header ->
            if (!serverSide) settleClientWriteFromPeerReceipt(peerId, peerEpoch, header)
            else { reportError(peerId, "malformed_fragment", "Unexpected BLE fragment receipt"); closePeerIfEpoch(peerId, peerEpoch, true, true) }
            return
        }
        // Data fragments must be at least header-sized and carry the expected magic and version
        // bytes.
        if (
            bytes.size < FRAGMENT_HEADER
            || bytes[0].toInt() and 0xff != FRAGMENT_MAGIC
            || bytes[1].toInt() and 0xff != FRAGMENT_VERSION
        ) {
            dropAssembly(peerId, peerEpoch, serverSide, "malformed_fragment", "BLE fragment header is invalid"); return
        }
        val input = ByteBuffer.wrap(bytes).apply { position(2) }
        // Index and count are read as unsigned 16-bit values, the record size as a signed 32-bit
        // value.
        val messageId = input.int; val index = input.short.toInt() and 0xffff
        val count = input.short.toInt() and 0xffff; val recordSize = input.int
        val payload = bytes.copyOfRange(FRAGMENT_HEADER, bytes.size)
        // Bounds mirror the sender: 1 to 512 fragments, index below count, record size between
        // SEALED_OVERHEAD and 65536 bytes, and a non-empty slice.
        if (count !in 1..MAX_FRAGMENTS || index !in 0 until count || recordSize !in SEALED_OVERHEAD..MAX_SEALED_RECORD || payload.isEmpty()) {
            dropAssembly(peerId, peerEpoch, serverSide, "malformed_fragment", "BLE fragment bounds are invalid"); return
        }
        val now = SystemClock.elapsedRealtime()
        var assembly = reassembly[peerId]
        // An assembly belonging to the other role or another epoch is left alone and this fragment
        // dropped.
        if (assembly != null && (assembly.epoch != peerEpoch || assembly.serverSide != serverSide)) return
        // Checked against elapsed time here as well as by the scheduled timer; an expired message
        // also closes the peer.
        if (assembly?.isExpired(now, REASSEMBLY_TIMEOUT_MS) == true) {
            dropAssembly(peerId, peerEpoch, serverSide, "fragment_timeout", "BLE message reassembly timed out")
            closePeerIfEpoch(peerId, peerEpoch, serverSide, true); return
        }
        // A new message id must start at index 0; an unfinished message is reported as replaced
        // and discarded first.
        if (assembly?.messageId != messageId) {
            if (index != 0) {
                dropAssembly(peerId, peerEpoch, serverSide, "fragment_out_of_order", "BLE fragment arrived out of order"); return
            }
            assembly?.let { dropAssembly(peerId, peerEpoch, serverSide, "fragment_replaced", "Incomplete BLE message was replaced") }
            if (!isCurrentPeerEpoch(peerId, peerEpoch, serverSide)) return
            val created = ChunkAssembler(messageId, count, recordSize, now, peerEpoch, serverSide)
            // Registered under the lock only if the link is still current, then its 30000 ms timer
            // is armed.
            val registered = synchronized(peerStateLock) {
                if (!isCurrentPeerEpoch(peerId, peerEpoch, serverSide)) false
                else { reassembly[peerId] = created; true }
            }
            if (!registered) return
            assembly = created; scheduleTimeout(peerId, created)
        }
        val active = assembly ?: return
        // The assembler enforces the sequence; an error drops the message, and a true result is
        // treated as the record being complete.
        val appended = runCatching { active.appendChunk(index, count, recordSize, payload) }.getOrElse {
            dropAssembly(peerId, peerEpoch, serverSide, "fragment_out_of_order", "BLE fragment sequence is invalid"); return
        }
        if (!appended) return
        val record = active.payload
        // Removing with the exact instance lets only one thread finish a given record and cancels
        // its timer.
        val finished = synchronized(peerStateLock) {
            if (!isCurrentPeerEpoch(peerId, peerEpoch, serverSide) || !reassembly.remove(peerId, active)) false
            else { reassemblyTimeouts.remove(peerId)?.cancel(false); true }
        }
        if (!finished) return
        // A reassembled length that differs from the header's size is reported and discarded
        // without closing the peer.
        if (record.size != recordSize) {
            reportError(peerId, "fragment_size_mismatch", "BLE reassembled length is invalid"); return
        }
        // A record the codec cannot open ends the peer with authentication_failed and a
        // disconnected event.
        val decoded = codec.open(peerId, record)
        if (decoded == null) {
            reportError(peerId, "authentication_failed", "BLE frame authentication failed")
            closePeerIfEpoch(peerId, peerEpoch, serverSide, true); return
        }
        if (!isCurrentPeerEpoch(peerId, peerEpoch, serverSide)) return
        // Delivered to JavaScript as base64 only if the link is still current after opening.
        NearbyEventEmitter.emitData(reactCtx, name, peerId, Base64.encodeToString(decoded, Base64.NO_WRAP))
    }

    /**
     * On the host both the authenticated and the physical epoch must match; on the guest the
     * connection id must.
     */
    private fun isCurrentPeerEpoch(peerId: String, epoch: Int, serverSide: Boolean) =
        if (serverSide) serverEpochs[peerId] == epoch && serverPhysicalEpochs[peerId] == epoch else clientEpochs[peerId] == epoch

    /**
     * Pops the head only if it belongs to the given epoch and lowers the byte counter by its size,
     * removing the counter when it reaches zero.
     */
    private fun pollFragment(peerId: String, epoch: Int,
                             queue: ArrayDeque<EpochFragment>?,
                             bytesByPeer: ConcurrentHashMap<String, Int>) {
        queue?.let {
            synchronized(it) {
                val fragment = it.peekFirst()?.takeIf { f -> f.epoch == epoch } ?: return
                it.pollFirst()
                val remaining = (bytesByPeer[peerId] ?: fragment.bytes.size) - fragment.bytes.size
                if (remaining > 0) bytesByPeer[peerId] = remaining else bytesByPeer.remove(peerId)
            }
        }
    }

    /**
     * Replaces any earlier reassembly timer for the peer; on expiry the peer fails, unless the
     * assembly finished, was replaced or the link changed.
     */
    private fun scheduleTimeout(peerId: String, assembly: ChunkAssembler) {
        synchronized(peerStateLock) {
            if (reassembly[peerId] !== assembly || !isCurrentPeerEpoch(peerId, assembly.epoch, assembly.serverSide)) return
            reassemblyTimeouts.remove(peerId)?.cancel(false)
            val generation = radioGeneration.get()
            reassemblyTimeouts[peerId] = timeoutExecutor.schedule({
                if (radioGeneration.get() != generation) return@schedule
                val expired = synchronized(peerStateLock) {
                    if (reassembly[peerId] !== assembly || !isCurrentPeerEpoch(peerId, assembly.epoch, assembly.serverSide)) false
                    else { reassembly.remove(peerId, assembly); reassemblyTimeouts.remove(peerId); true }
                }
                if (expired) {
                    if (assembly.serverSide) failServerPeerIfEpoch(peerId, assembly.epoch, "fragment_timeout", "BLE message reassembly timed out")
                    else failClientPeerIfEpoch(peerId, assembly.epoch, "fragment_timeout", "BLE message reassembly timed out")
                }
            }, REASSEMBLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Discards the assembly of this epoch and side and reports the error, but leaves the link
     * open; nothing is reported for a stale epoch.
     */
    private fun dropAssembly(peerId: String, peerEpoch: Int, serverSide: Boolean, code: String, message: String) {
        val cleared = synchronized(peerStateLock) {
            if (!isCurrentPeerEpoch(peerId, peerEpoch, serverSide)) return
            val assembly = reassembly[peerId]?.takeIf { it.epoch == peerEpoch && it.serverSide == serverSide }
            assembly?.let { reassembly.remove(peerId, it) }
            reassemblyTimeouts.remove(peerId)?.cancel(false)
            true
        }
        if (cleared) reportError(peerId, code, message)
    }

    /**
     * Settles the in-flight guest write from a receipt sent back by the peer. It must match the
     * stored expected receipt and the queue head; after that, writes of this epoch are settled
     * only by receipts.
     */
    private fun settleClientWriteFromPeerReceipt(peerId: String, peerEpoch: Int, receipt: Receipt) {
        val settled = synchronized(peerStateLock) {
            val operation = clientWriteOperations[peerId]
            val queuedFragment = clientQueues[peerId]?.let { queue -> synchronized(queue) { queue.peekFirst() } }
            when {
                clientEpochs[peerId] != peerEpoch ||
                    operation == null ||
                    operation.epoch != peerEpoch ||
                    operation.expectedReceipt != receipt ||
                    queuedFragment == null ||
                    queuedFragment.epoch != peerEpoch ||
                    FrameHeaderParser.parseHeaderV1(queuedFragment.bytes) != receipt -> false
                else -> {
                    clientReceiptDrivenEpochs[peerId] = peerEpoch
                    clientWriteOperations.remove(peerId, operation)
                    operation.future?.cancel(false)
                    clientWritingEpoch.remove(peerId, peerEpoch)
                    pollFragment(peerId, peerEpoch, clientQueues[peerId], clientQueuedBytes)
                    clientWriting.remove(peerId)
                    true
                }
            }
        }
        if (!settled) return
        Log.i(LOG_TAG, "lifecycle=guest_write_confirmed source=peer_fragment_receipt")
        pumpClient(peerId, peerEpoch)
    }

    /**
     * Returns the physical epoch for a request that arrives before, or without, a connect
     * callback. When none is stored but the manager reports the device connected, a new epoch is
     * created, the MTU reset and an older authenticated epoch closed; null means not connected.
     */
    private fun currentOrSynthesizeServerPhysicalEpoch(peerId: String, device: BluetoothDevice): Int? {
        var staleEpoch: Int? = null
        val epoch = synchronized(peerStateLock) {
            serverPhysicalEpochs[peerId]?.let { return@synchronized it }
            val connected = runCatching {
                btManager.getConnectionState(device, BluetoothProfile.GATT)
            }.getOrDefault(BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED
            if (!connected) return@synchronized null
            val generated = nextPeerEpoch.getAndIncrement()
            serverPhysicalEpochs[peerId] = generated
            serverMtu[peerId] = DEFAULT_MTU; serverMtuEpochs.remove(peerId)
            staleEpoch = serverEpochs[peerId]?.takeIf { it != generated }
            Log.i(LOG_TAG, "lifecycle=host_connection_epoch_synthesized")
            generated
        }
        staleEpoch?.let { closeServerPeerIfEpoch(peerId, it, true) }
        // Rechecked because the epoch may have been replaced while the stale peer was closed.
        return synchronized(peerStateLock) { epoch?.takeIf { serverPhysicalEpochs[peerId] == it } }
    }

    /**
     * Confirms a reported disconnect after 750 ms, so a brief drop followed by a reconnect on the
     * same epoch does not tear the peer down.
     */
    private fun scheduleServerDisconnectRecheck(peerId: String, device: BluetoothDevice, epoch: Int, callbackGeneration: Int) {
        timeoutExecutor.schedule({
            if (!isCurrentHostGeneration(callbackGeneration) || serverPhysicalEpochs[peerId] != epoch) return@schedule
            val stillConnected = runCatching {
                btManager.getConnectionState(device, BluetoothProfile.GATT)
            }.getOrDefault(BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED
            if (!stillConnected) settleServerDisconnectIfEpoch(peerId, epoch)
        }, SERVER_DISCONNECT_RECHECK_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Removes the physical epoch; an authenticated peer on it is closed with a disconnected event,
     * while an unauthenticated link only loses its MTU.
     */
    private fun settleServerDisconnectIfEpoch(peerId: String, epoch: Int) {
        val shouldClosePeer = synchronized(peerStateLock) {
            if (!serverPhysicalEpochs.remove(peerId, epoch)) return@synchronized null
            if (serverEpochs[peerId] != epoch) { serverMtu.remove(peerId); serverMtuEpochs.remove(peerId); false }
            else true
        }
        if (shouldClosePeer == true) closeServerPeerIfEpoch(peerId, epoch, true)
    }

    /**
     * Closes only when the authenticated epoch matches. The connection is cancelled only if the
     * physical link is still the same epoch, so a newer link from the same address is not cut;
     * returns whether a peer was closed.
     */
    private fun closeServerPeerIfEpoch(peerId: String, epoch: Int, announce: Boolean): Boolean {
        val closed = synchronized(peerStateLock) {
            val device = serverClients[peerId]?.takeIf { serverEpochs[peerId] == epoch } ?: return@synchronized null
            val physical = serverPhysicalEpochs[peerId] == epoch
            serverClients.remove(peerId, device); serverEpochs.remove(peerId, epoch); if (physical) serverPhysicalEpochs.remove(peerId, epoch); clearServerPeerStateLocked(peerId, true); device to physical
        } ?: return false
        PeerRegistry.removePeer(peerId)
        if (closed.second) runCatching { gattServer?.cancelConnection(closed.first) }
        if (announce) NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
        return true
    }

    /**
     * Closes without an announcement, then reports the error followed by disconnected, both only
     * if a peer was actually closed.
     */
    private fun failServerPeerIfEpoch(peerId: String, epoch: Int, code: String, message: String) {
        if (closeServerPeerIfEpoch(peerId, epoch, false)) {
            reportError(peerId, code, message)
            NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
        }
    }

    /**
     * Tears down both roles for the address regardless of epoch; radio calls happen after the lock
     * is released.
     */
    private fun closePeer(peerId: String, announce: Boolean, preserveServerInFlight: Boolean = false) {
        val (client, device) = synchronized(peerStateLock) {
            val gatt = clientGatts.remove(peerId); clientEpochs.remove(peerId); clientPendingEpochs.remove(peerId)
            clearClientPeerStateLocked(peerId)
            val device = serverClients.remove(peerId); serverEpochs.remove(peerId); serverPhysicalEpochs.remove(peerId)
            clearServerPeerStateLocked(peerId, preserveServerInFlight); gatt to device
        }
        client?.let(::closeDetachedClientGatt)
        device?.let { runCatching { gattServer?.cancelConnection(it) } }
        PeerRegistry.removePeer(peerId)
        if (announce) NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
    }

    /**
     * Guest counterpart of closeServerPeerIfEpoch: closes only the connection whose id matches.
     */
    private fun closeClientPeerIfEpoch(peerId: String, epoch: Int, announce: Boolean): Boolean {
        val gatt = synchronized(peerStateLock) {
            val current = clientGatts[peerId]?.takeIf { clientEpochs[peerId] == epoch } ?: return@synchronized null
            clientGatts.remove(peerId, current); clientEpochs.remove(peerId, epoch); clearClientPeerStateLocked(peerId); current
        } ?: return false
        closeDetachedClientGatt(gatt)
        if (announce) NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
        return true
    }

    private fun failClientPeerIfEpoch(peerId: String, epoch: Int, code: String, message: String) {
        if (closeClientPeerIfEpoch(peerId, epoch, false)) {
            reportError(peerId, code, message)
            NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
        }
    }

    /**
     * Like failClientPeerIfEpoch, but identifies the connection by its GATT object and attempt, as
     * client callbacks do.
     */
    private fun failClientGattIfCurrent(peerId: String, gatt: BluetoothGatt, publication: ClientConnectionAttempt, code: String, message: String) {
        if (closeClientGattIfCurrent(peerId, gatt, publication, false)) {
            reportError(peerId, code, message)
            NearbyEventEmitter.emitStateChange(reactCtx, name, peerId, "disconnected")
        }
    }

    /**
     * Routes to the host or guest close by side, as receive paths know which role a fragment
     * arrived on.
     */
    private fun closePeerIfEpoch(peerId: String, epoch: Int, serverSide: Boolean, announce: Boolean): Boolean =
        if (serverSide) closeServerPeerIfEpoch(peerId, epoch, announce) else closeClientPeerIfEpoch(peerId, epoch, announce)

    /**
     * Closes the authenticated peer if there is one on this epoch; otherwise drops an
     * unauthenticated physical link and cancels it.
     */
    private fun closeServerPhysicalIfEpoch(peerId: String, device: BluetoothDevice, epoch: Int) {
        if (closeServerPeerIfEpoch(peerId, epoch, true)) return
        val removed = synchronized(peerStateLock) {
            if (!serverPhysicalEpochs.remove(peerId, epoch)) return@synchronized false
            serverMtu.remove(peerId); serverMtuEpochs.remove(peerId); true
        }
        if (removed) runCatching { gattServer?.cancelConnection(device) }
    }

    /**
     * The log records only whether a peer was given, not its address; the event carries the full
     * details.
     */
    private fun reportError(peerId: String?, code: String, message: String) {
        Log.w(LOG_TAG, "error=$code peer_present=${peerId != null}")
        NearbyEventEmitter.emitError(reactCtx, name, peerId, code, message)
    }

    override fun onHostResume() = Unit; override fun onHostPause() = Unit
    /**
     * Clears the credential and stops the radio. The module may be used again if the activity is
     * recreated, so the timers stop only in invalidate.
     */
    override fun onHostDestroy() { stopRadio(true) }

    /**
     * The radio stops first so pending timers are cancelled before the executor shuts down and the
     * listener is removed.
     */
    override fun invalidate() { stopRadio(true); timeoutExecutor.shutdownNow(); reactCtx.removeLifecycleEventListener(this); super.invalidate() }

    companion object {
        /**
         * The 3-byte ATT header of each write or notification, subtracted from the MTU with
         * FRAGMENT_HEADER to get the payload room.
         */
        private const val ATT_OVERHEAD = 3
        private const val CLIENT_MTU_NEGOTIATION_TIMEOUT_MS = 5000L
        private const val CLIENT_READY_WAIT_TIMEOUT_MS = 8000L
        private const val CLIENT_WRITE_QUEUE_RETRY_DELAY_MS = 30L
        private const val CLIENT_WRITE_QUEUE_RETRY_LIMIT = 5
        /**
         * The default BLE ATT MTU, used until a larger one is negotiated.
         */
        private const val DEFAULT_MTU = 23
        /**
         * The fragment header size: 1 + 1 + 4 + 2 + 2 + 4 bytes, as written by fragment.
         */
        private const val FRAGMENT_HEADER = 14
        /**
         * First two bytes of every data fragment; receiveFragment rejects fragments without them.
         */
        private const val FRAGMENT_MAGIC = 165
        private const val FRAGMENT_VERSION = 1
        private const val LOG_TAG = "DraviVelBLE"
        /**
         * Equal to MAX_OUTBOUND_FRAGMENTS, so one record at the largest allowed count still fits
         * an empty queue.
         */
        private const val MAX_FRAGMENTS = 512
        private const val MAX_OUTBOUND_BYTES = 262144
        private const val MAX_OUTBOUND_FRAGMENTS = 512
        private const val MAX_PENDING_MTU_BYTES = 262144
        private const val MAX_PENDING_MTU_RECORDS = 64
        /**
         * Upper bound for a sealed record, checked before sealing in send and again on receipt.
         */
        private const val MAX_SEALED_RECORD = 65536
        private const val MTU_NEGOTIATION_GRACE_MS = 1500L
        private const val OUTBOUND_CALLBACK_TIMEOUT_MS = 12000L
        /**
         * At this MTU each fragment carries 512 - 3 - 14 = 495 record bytes.
         */
        private const val PREFERRED_MTU = 512
        private const val REASSEMBLY_TIMEOUT_MS = 30000L
        private const val SEALED_OVERHEAD = 41
        private const val SERVER_DISCONNECT_RECHECK_MS = 750L

        // Name-based UUID: first 16 bytes of a SHA-256 digest with version 5 and RFC 4122 variant bits set.
        fun generateServiceUuid(service: String): UUID {
            val digest = MessageDigest.getInstance("SHA-256")
            // The prefix separates this hash from other uses of the same service string; the same
            // key gives the same UUID on every device.
            val bytes = "dravivel-ble-service-v1|$service".toByteArray(Charsets.UTF_8)
            val hash = digest.digest(bytes)
            val uuidBytes = hash.copyOfRange(0, 16)
            uuidBytes[6] = (uuidBytes[6].toInt() and 0x0f or 0x50).toByte()
            uuidBytes[8] = (uuidBytes[8].toInt() and 0x3f or 0x80).toByte()
            val buffer = ByteBuffer.wrap(uuidBytes)
            // The two big-endian longs become the UUID's most and least significant halves.
            return UUID(buffer.long, buffer.long)
        }
    }
}
