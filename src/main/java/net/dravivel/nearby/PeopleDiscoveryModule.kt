/*
 * Runs people discovery for a React Native app over two sources: a direct source backed by Google
 * Nearby Connections and Wi-Fi Aware, and a Bluetooth LE source that scans, connects over GATT to
 * read a peer's rotating token, and hosts its own GATT server and advertiser. start records the
 * scan id and token and bumps a generation counter, and every asynchronous callback captures that
 * generation and checks isCurrent, so results from a replaced or stopped scan are dropped.
 * Sightings, losses and status changes reach JavaScript as device events. Per-peer BLE state lives
 * in concurrent maps keyed by device address and is torn down by stopInternal, which can keep the
 * GATT server for a handoff. Google operations run one after another on a single task chain.
 */
package net.dravivel.nearby

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log

import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Strategy

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import com.facebook.react.modules.core.PermissionAwareActivity

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Registers itself as a lifecycle listener in init, so pausing or destroying the host stops every
 * radio, and invalidate undoes the registration.
 */
@SuppressLint("MissingPermission")
class PeopleDiscoveryModule(private val reactCtx: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactCtx), LifecycleEventListener {

  /**
   * state is one of "ready", "unavailable" or "permission-needed" in this file, and reason is a
   * text shown to the user; toMap is the shape JavaScript receives.
   */
  private data class Capability(val state: String, val reason: String) {
    fun toMap(): WritableMap = Arguments.createMap().also {
      it.putString("state", state)
      it.putString("reason", reason)
    }
  }

  /**
   * A discovery connection owned by the bleGatts registry. timeout closes it if the token is not
   * validated in time, and it becomes null once the connection is kept open after validation.
   */
  private data class BleGattConnection(
    val gatt: BluetoothGatt,
    @Volatile var timeout: ScheduledFuture<*>? = null,
  )

  /**
   * Recorded when a BLE token is accepted, so prepareBleJoin can check that the sighting is still
   * live, comes from the same address and token, and belongs to the current generation.
   */
  private data class BleSightingTarget(
    val address: String,
    val device: BluetoothDevice,
    val token: String,
    val generation: Int,
  )

  /**
   * A GATT connection owned by a pending join attempt. Whichever path removes it from
   * bleJoinIntents first (write result, timeout, disconnect or stop) resolves the promise, so each
   * promise resolves at most once.
   */
  private data class BleJoinIntentConnection(
    val gatt: BluetoothGatt,
    val promise: Promise?,
    @Volatile var timeout: ScheduledFuture<*>? = null,
  )

  /**
   * Timing example: a BLE sighting is lost 7 s after its last refresh, refreshes happen at most
   * once per second, a given address is reconnected at most every 2 s, and at most 8 discovery
   * GATT connections are open at once.
   */
  companion object {
    const val EVENT_SIGHTING = "dravivelPeopleDiscoverySighting"
    const val EVENT_LOST = "dravivelPeopleDiscoveryLost"
    const val EVENT_STATUS = "dravivelPeopleDiscoveryStatus"
    private const val SOURCE_DIRECT = "multipeer"
    private const val SOURCE_BLE = "ble"
    /**
     * Five minutes in milliseconds; startAware refuses to attach while SystemClock.elapsedRealtime
     * is below awareAttachBlockedUntil.
     */
    internal const val AWARE_ATTACH_COOLDOWN_MS = 5 * 60_000L
    private const val BLE_EXPIRY_REFRESH_THROTTLE_MS = 1_000L
    private const val BLE_RECONNECT_THROTTLE_MS = 2_000L
    private const val BLE_GATT_TIMEOUT_MS = 12_000L
    private const val BLE_JOIN_INTENT_TIMEOUT_MS = 5_000L
    private const val BLE_SIGHTING_LIFETIME_MS = 7_000L
    private const val MAX_CONCURRENT_BLE_GATTS = 8
    private const val PEOPLE_PERMISSION_REQUEST_BASE = 55_100
    private const val PEOPLE_PERMISSION_REQUEST_MAX = 55_999
    private const val LOG_TAG = "DraviVelPeopleBLE"
  }

  /**
   * Kept as a Lazy so stopInternal can ask isInitialized and avoid creating the Nearby client only
   * to stop it.
   */
  private val nearbyClientDelegate = lazy { Nearby.getConnectionsClient(reactCtx) }
  private val nearbyClient by nearbyClientDelegate
  private val bluetoothManager by lazy {
    reactCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
  }
  private val googleOperationLock = Any()
  /**
   * Tail of the Google operation chain; it starts as an already completed task so the first queued
   * operation runs at once.
   */
  private var googleOperationChain: Task<Void?> = Tasks.forResult(null)
  /**
   * Discovery connections keyed by device address; putIfAbsent keeps at most one per address, and
   * the map size is the concurrency cap.
   */
  private val bleGatts = ConcurrentHashMap<String, BleGattConnection>()
  /**
   * Time of the last connection attempt per address, used to throttle reconnects.
   */
  private val bleLastConnectAt = ConcurrentHashMap<String, Long>()
  /**
   * Timestamp written by the latest scheduleBleExpiry per address; an expiry task only acts if the
   * value is still the one it captured.
   */
  private val bleLastSightingAt = ConcurrentHashMap<String, Long>()
  /**
   * bleTargetsBySighting and bleSightingByAddress form a two-way index between sighting ids and
   * addresses, so expiry can drop the target of an address.
   */
  private val bleTargetsBySighting = ConcurrentHashMap<String, BleSightingTarget>()
  private val bleSightingByAddress = ConcurrentHashMap<String, String>()
  /**
   * Pending join attempts keyed by address; while any is present, scan results are ignored.
   */
  private val bleJoinIntents = ConcurrentHashMap<String, BleJoinIntentConnection>()
  private val bleExpiryTasks = ConcurrentHashMap<String, ScheduledFuture<*>>()
  /**
   * One daemon thread runs every GATT timeout, join timeout and sighting expiry in order; daemon
   * so it never keeps the process alive. invalidate shuts it down, after which schedule throws,
   * which connectAndReadBle and scheduleBleExpiry catch.
   */
  private val bleTimeoutExecutor: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { runnable ->
      Thread(runnable, "DraviVelPeopleBleTimeout").apply { isDaemon = true }
    }

  /**
   * Incremented by start and stopInternal; callbacks capture the value at creation and compare it
   * through isCurrent.
   */
  @Volatile private var generation: Int = 0
  @Volatile private var activeScanId: String? = null
  @Volatile private var activeToken: String? = null
  @Volatile private var bleLoggedRejectedAdvertisement = false
  @Volatile private var bleLoggedMatchingAdvertisement = false
  /**
   * Set by preparePrivateBleHostHandoff and consumed by stop; when honoured, stopInternal leaves
   * bleGattServer open.
   */
  @Volatile private var preservePublicBleGattOnNextStop = false
  private var bleScanCallback: ScanCallback? = null
  private var bleAdvertiseCallback: AdvertiseCallback? = null
  private var bleGattServer: BluetoothGattServer? = null
  private var bleScanning = false
  internal var awareSession: WifiAwareSession? = null
  internal var awarePublish: PublishDiscoverySession? = null
  internal var awareSubscribe: SubscribeDiscoverySession? = null
  private var googleAdvertising = false
  internal var googleDiscovering = false
  /**
   * Compared with SystemClock.elapsedRealtime; the initial 0 never blocks.
   */
  internal var awareAttachBlockedUntil = 0L
  /**
   * Next permission request code, cycling through 55 100 to 55 999.
   */
  private val nextPermissionRequest = AtomicInteger(PEOPLE_PERMISSION_REQUEST_BASE)
  /**
   * Callers waiting on the permission dialog, each with the source it asked for; all are settled
   * together by completePermissionRequest or failPermissionRequest.
   */
  private val pendingPermissionPromises = mutableListOf<Pair<String, Promise?>>()
  private var permissionRequestInFlight = false

  init {
    reactCtx.addLifecycleEventListener(this)
  }

  override fun getName(): String = "DraviVelPeopleDiscovery"

  /**
   * addListener and removeListeners exist for JavaScript event emitters to call; events are sent
   * whether or not listeners are registered.
   */
  @ReactMethod
  fun addListener(eventName: String?) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  @ReactMethod
  fun probe(promise: Promise) = promise.resolve(capabilityMap())

  @ReactMethod
  fun getCapabilityState(promise: Promise) = promise.resolve(capabilityMap())

  /**
   * True when either source reports "ready", so a scan-only BLE radio counts as available.
   */
  @ReactMethod
  fun isAvailable(promise: Promise) {
    val direct = directCapability()
    val ble = bleCapability()
    promise.resolve(direct.state == "ready" || ble.state == "ready")
  }

  /**
   * Queues the caller, then requests in one dialog every missing permission; callers arriving
   * while a dialog is open join the same batch and are settled with it.
   */
  @Synchronized
  @ReactMethod
  fun requestPermission(source: String?, promise: Promise?) {
    // Any source other than "ble", including null, is treated as the direct source.
    val normalizedSource = if (source == SOURCE_BLE) SOURCE_BLE else SOURCE_DIRECT
    pendingPermissionPromises += normalizedSource to promise
    if (permissionRequestInFlight) return

    // The direct list holds every BLE permission plus the Wi-Fi and location ones, so one request
    // covers both sources. distinct is needed because ACCESS_FINE_LOCATION can be added twice,
    // e.g. on API 30 the list is [FINE, FINE] and becomes [FINE].
    val missing = permissionsFor(SOURCE_DIRECT).filterNot(::hasPermission).distinct()
    if (missing.isEmpty()) {
      completePermissionRequest()
      return
    }

    val activity = currentActivity as? PermissionAwareActivity
    if (activity == null) {
      failPermissionRequest("activity_unavailable", "Open DraviVel and try the scan again")
      return
    }

    // getAndUpdate returns the old value, so codes run 55 100 to 55 999 inclusive; after 55 999 is
    // handed out the stored value wraps back to 55 100.
    val requestCode =
      nextPermissionRequest.getAndUpdate { code ->
        if (code >= PEOPLE_PERMISSION_REQUEST_MAX) PEOPLE_PERMISSION_REQUEST_BASE else code + 1
      }
    permissionRequestInFlight = true
    reactCtx.runOnUiQueueThread {
      try {
        // The listener returns false for other request codes so their owners can handle them; on a
        // match it settles every queued caller with the capability read after the dialog, whatever
        // was granted.
        activity.requestPermissions(missing.toTypedArray(), requestCode) { receivedCode, _, _ ->
          if (receivedCode != requestCode) return@requestPermissions false
          completePermissionRequest()
          true
        }
      } catch (error: Throwable) {
        failPermissionRequest(
          "permission_request_failed",
          error.message ?: "Permission request failed",
          error,
        )
      }
    }
  }

  /**
   * Validates input, stops any previous scan, starts a new generation and resolves the promise
   * before any radio starts; later progress arrives only as status events.
   */
  @Synchronized
  @ReactMethod
  fun start(scanId: String, token: String, promise: Promise?) {
    preservePublicBleGattOnNextStop = false
    val normalizedScan = scanId.trim()
    // The limit applies to the trimmed id, so "  abc  " is stored as "abc" and ids over 128
    // characters are rejected.
    if (normalizedScan.isEmpty() || normalizedScan.length > 128) {
      promise?.reject(
        "invalid_scan_id",
        "People discovery requires a non-empty scan id",
      )
      return
    }
    // A blank token gives a scan-only run: startGoogle skips advertising and startBle skips the
    // GATT server and advertiser. A token rejected by NearbyTokens.requireDiscoveryToken rejects
    // the promise before any state changes.
    val normalizedToken =
      if (token.isBlank()) null
      else try {
        NearbyTokens.requireDiscoveryToken(token)
      } catch (error: Throwable) {
        promise?.reject("invalid_rotating_token", error)
        return
      }
    // stopInternal already increments generation and the next line increments it again, so the new
    // value differs from every generation captured by older callbacks.
    stopInternal()
    val currentGeneration = ++generation
    activeScanId = normalizedScan
    activeToken = normalizedToken
    promise?.resolve(
      Arguments.createMap().apply {
        putString("scanId", normalizedScan)
        putMap("sources", capabilityMap())
      },
    )
    // The UI-thread block runs later, so it checks again that no stop or newer start has replaced
    // this scan.
    reactCtx.runOnUiQueueThread {
      if (!isCurrent(currentGeneration, normalizedScan)) return@runOnUiQueueThread
      startDirect(currentGeneration, normalizedScan, normalizedToken)
      startBle(currentGeneration, normalizedScan, normalizedToken)
    }
  }

  /**
   * Replaces the advertised token of the active scan without restarting discovery: Google
   * advertising is restarted, the Wi-Fi Aware publish is updated or begun, and a BLE GATT server
   * is opened if none exists.
   */
  @Synchronized
  @ReactMethod
  fun updateToken(scanId: String, token: String, promise: Promise?) {
    if (activeScanId != scanId) {
      promise?.reject("stale_scan", "The people-discovery scan is no longer active")
      return
    }
    val normalizedToken =
      try {
        NearbyTokens.requireDiscoveryToken(token)
      } catch (error: Throwable) {
        promise?.reject("invalid_rotating_token", error)
        return
      }
    activeToken = normalizedToken
    val currentGeneration = generation
    // Same readiness test as startDirect uses for Google; without it no Google advertising is
    // refreshed.
    if (
      googleHardwareCapability().state == "ready" &&
      hasGooglePermissions() &&
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || isLegacyLocationEnabled())
    ) {
      refreshGoogleAdvertising(currentGeneration, scanId, normalizedToken)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // An existing publish session is updated in place; otherwise, if an Aware session is
        // attached, publishing starts with the new token. Failures only add a note to the
        // "scanning" status.
        val publish = awarePublish
        if (publish != null) {
          publish.updatePublish(
            PublishConfig.Builder()
              .setServiceName("dravivel-people-v1")
              .setServiceSpecificInfo(normalizedToken.toByteArray(Charsets.US_ASCII))
              .build(),
          )
        } else awareSession?.let { beginAwarePublish(currentGeneration, scanId, normalizedToken, it) }
      } catch (_: Throwable) {
        emitStatus(scanId, SOURCE_DIRECT, "scanning", "Wi-Fi Aware token refresh failed")
      }
    }
    // An existing server is left alone because its read handler serves activeToken at request
    // time, so it picks up the new token without being reopened.
    if (bleGattServer == null && hasBleAdvertisePermission()) {
      startBleAdvertising(currentGeneration, scanId)
    }
    promise?.resolve(null)
  }

  /**
   * Arms the handoff only when PeerRegistry.hasPeers() returns true, and resolves with whether it
   * was armed.
   */
  @Synchronized
  @ReactMethod
  fun preparePrivateBleHostHandoff(promise: Promise?) {
    val armed = PeerRegistry.hasPeers()
    preservePublicBleGattOnNextStop = armed
    Log.i(LOG_TAG, "lifecycle=private_ble_handoff_armed armed=$armed")
    promise?.resolve(armed)
  }

  /**
   * Clears the flag; the server is closed only when no scan is active, since during a scan it
   * still belongs to that scan's advertising.
   */
  @Synchronized
  @ReactMethod
  fun releasePrivateBleHostHandoff(promise: Promise?) {
    preservePublicBleGattOnNextStop = false
    if (activeScanId == null) {
      try { bleGattServer?.clearServices() } catch (_: Throwable) {}
      try { bleGattServer?.close() } catch (_: Throwable) {}
      bleGattServer = null
      Log.i(LOG_TAG, "lifecycle=private_ble_handoff_released")
    }
    promise?.resolve(null)
  }

  /**
   * Writes a join key derived from an invitation token to a sighted BLE peer and resolves true
   * only when the peer acknowledges the write. It either reuses the validated discovery connection
   * or opens a new one, and resolves false on any mismatch, stale scan or failure.
   */
  @ReactMethod
  fun prepareBleJoin(sightingId: String, token: String, promise: Promise?) {
    if (!NearbyTokens.isNearbyInvitation(token) || !hasBlePermissions()) {
      promise?.resolve(false)
      return
    }
    val target = bleTargetsBySighting[sightingId]
    val device = target?.device
    val address =
      try {
        device?.address
      } catch (_: Throwable) {
        null
      }
    // Every condition must hold: a live target for this sighting id, a device whose current
    // address matches, the same token the peer advertised, the current generation and an active
    // scan.
    if (
      target == null ||
      device == null ||
      address == null ||
      target.address != address ||
      target.token != token ||
      target.generation != generation ||
      activeScanId == null
    ) {
      Log.i(LOG_TAG, "join_intent=unavailable reason=no_live_sighting")
      promise?.resolve(false)
      return
    }
    // Only one join attempt per address at a time.
    if (bleJoinIntents.containsKey(address)) {
      promise?.resolve(false)
      return
    }

    // Scanning stops for the join; bleScanning false also makes any late scan results return
    // early.
    bleScanCallback?.let { callback ->
      try { bluetoothManager.adapter.bluetoothLeScanner?.stopScan(callback) } catch (_: Throwable) {}
    }
    bleScanning = false

    // Reuse an already validated GATT connection when it exposes the control characteristic.
    bleGatts[address]?.let { existing ->
      val control =
        existing.gatt.getService(NearbyTokens.serviceUuid)
          ?.getCharacteristic(NearbyTokens.rxCharacteristicUuid)
      // Removing the entry from bleGatts moves ownership from the discovery registry to the join
      // intent. If a timeout or expiry removed it first, or the control characteristic is missing,
      // the connection is closed below and a fresh one is opened.
      if (control != null && bleGatts.remove(address, existing)) {
        existing.timeout?.cancel(false)
        val intent = BleJoinIntentConnection(existing.gatt, promise)
        // Another caller may have registered an intent for this address in the meantime; this one
        // then gives up the connection.
        if (bleJoinIntents.putIfAbsent(address, intent) != null) {
          closeUnownedBleGatt(existing.gatt)
          promise?.resolve(false)
          return
        }
        // The write result for a reused connection arrives in the discovery callback's
        // onCharacteristicWrite, which calls settleBleJoinIntent, and the timeout goes through the
        // same method, so only one of them resolves the promise.
        intent.timeout =
          bleTimeoutExecutor.schedule(
            { settleBleJoinIntent(address, existing.gatt, false, "timeout") },
            BLE_JOIN_INTENT_TIMEOUT_MS,
            TimeUnit.MILLISECONDS,
          )
        val started = writeBleJoinIntent(existing.gatt, control, token)
        Log.i(LOG_TAG, "join_intent=writing connection=reused_validated_gatt")
        if (!started) settleBleJoinIntent(address, existing.gatt, false, "write_start_failed")
        return
      }
      closeBleGatt(address, existing.gatt)
    }

    // generation and scanId are captured so callbacks from this connection can tell if the scan
    // changed.
    val requestGeneration = generation
    val scanId = activeScanId ?: run {
      promise?.resolve(false)
      return
    }
    // resolved and attachedIntent are read and written only under callbackLock, which orders the
    // callbacks against the registration that follows connectGatt.
    val callbackLock = Any()
    var resolved = false
    var attachedIntent = false

    // Before the intent is registered, a callback resolves the promise itself;
    // afterwards it settles the registered intent.
    fun settle(gatt: BluetoothGatt, success: Boolean, reason: String) {
      synchronized(callbackLock) {
        if (!attachedIntent) {
          resolved = true
          closeUnownedBleGatt(gatt)
          promise?.resolve(false)
          return
        }
        // A callback whose connection is no longer the registered one only closes its own GATT and
        // leaves the promise to the owner.
        val owned = bleJoinIntents[address]
        if (owned == null || owned.gatt !== gatt || !bleJoinIntents.remove(address, owned)) {
          closeUnownedBleGatt(gatt)
          return
        }
        owned.timeout?.cancel(false)
        closeUnownedBleGatt(gatt)
        Log.i(
          LOG_TAG,
          "join_intent=${if (success) "acknowledged" else "failed"} reason=$reason",
        )
        promise?.resolve(success)
      }
    }

    // Connection, then service discovery, then the join key write; every failure or stale
    // generation ends in settle with false.
    val callback =
      object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
          if (generation != requestGeneration || activeScanId != scanId) {
            settle(gatt, false, "stale_generation")
            return
          }
          if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            val discoveryStarted =
              try {
                gatt.discoverServices()
              } catch (_: Throwable) {
                false
              }
            if (!discoveryStarted) {
              settle(gatt, false, "discover_start_failed")
            }
          } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            settle(gatt, false, "connection_failed_$status")
          }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
          if (status != BluetoothGatt.GATT_SUCCESS) {
            settle(gatt, false, "service_discovery_$status")
            return
          }
          val control =
            gatt.getService(NearbyTokens.serviceUuid)
              ?.getCharacteristic(NearbyTokens.rxCharacteristicUuid)
          if (control == null) {
            settle(gatt, false, "control_missing")
            return
          }
          if (!writeBleJoinIntent(gatt, control, token)) {
            settle(gatt, false, "write_start_failed")
          }
        }

        override fun onCharacteristicWrite(
          gatt: BluetoothGatt,
          characteristic: BluetoothGattCharacteristic,
          status: Int,
        ) {
          // Only a successful write to the control characteristic counts as an acknowledgement;
          // the reason carries the status, e.g. "write_133".
          val accepted =
            characteristic.uuid == NearbyTokens.rxCharacteristicUuid &&
              status == BluetoothGatt.GATT_SUCCESS
          settle(gatt, accepted, if (accepted) "ok" else "write_$status")
        }
      }

    val gatt =
      try {
        // autoConnect is false, so the platform makes a direct connection attempt instead of
        // waiting in the background.
        device.connectGatt(reactCtx, false, callback, BluetoothDevice.TRANSPORT_LE)
      } catch (_: Throwable) {
        null
      }
    if (gatt == null) {
      promise?.resolve(false)
      return
    }
    // Callbacks may already have run during connectGatt. If one resolved the promise, the new
    // connection is only closed here.
    synchronized(callbackLock) {
      if (resolved) {
        closeUnownedBleGatt(gatt)
        return
      }
      // The scan may have stopped between the start of the method and now.
      if (generation != requestGeneration || activeScanId != scanId) {
        closeUnownedBleGatt(gatt)
        promise?.resolve(false)
        return
      }
      val intent = BleJoinIntentConnection(gatt, promise)
      if (bleJoinIntents.putIfAbsent(address, intent) != null) {
        closeUnownedBleGatt(gatt)
        promise?.resolve(false)
        return
      }
      // From here on callbacks settle through the registered intent instead of resolving the
      // promise directly.
      attachedIntent = true
      // After 5 s without an acknowledgement, the attempt resolves false and the connection
      // closes.
      intent.timeout =
        bleTimeoutExecutor.schedule(
          { settle(gatt, false, "timeout") },
          BLE_JOIN_INTENT_TIMEOUT_MS,
          TimeUnit.MILLISECONDS,
        )
    }
  }

  /**
   * Keeps the GATT server only if a handoff was armed and PeerRegistry.hasPeers() still returns
   * true; the flag is cleared either way.
   */
  @Synchronized
  @ReactMethod
  fun stop(promise: Promise?) {
    val preserve = preservePublicBleGattOnNextStop && PeerRegistry.hasPeers()
    preservePublicBleGattOnNextStop = false
    stopInternal(preserve)
    promise?.resolve(null)
  }

  /**
   * Every pause stops discovery; the server is kept whenever PeerRegistry.hasPeers() returns true,
   * armed or not. onHostResume does nothing, so JavaScript must call start again.
   */
  override fun onHostPause() {
    val preserve = PeerRegistry.hasPeers()
    Log.i(LOG_TAG, "lifecycle=host_pause preserve_public_gatt=$preserve")
    stopInternal(preserve)
  }

  override fun onHostResume() = Unit

  /**
   * Pending permission callers are rejected first, because the dialog result may never arrive.
   */
  override fun onHostDestroy() {
    failPermissionRequest("activity_unavailable", "DraviVel closed before permission result")
    preservePublicBleGattOnNextStop = false
    stopInternal()
  }

  /**
   * Stops before shutting down the executor so the cancel calls in stopInternal still find it
   * running; afterwards the lifecycle listener is removed.
   */
  override fun invalidate() {
    failPermissionRequest("activity_unavailable", "DraviVel closed before permission result")
    preservePublicBleGattOnNextStop = false
    stopInternal()
    bleTimeoutExecutor.shutdownNow()
    reactCtx.removeLifecycleEventListener(this)
    super.invalidate()
  }

  /**
   * Google wins over Wi-Fi Aware, and a ready radio without permissions gives "permission-needed".
   * Example: Play services ready, permissions granted, API 30 with Location off gives "Turn on
   * Location". Example: Google unavailable and Aware ready without permission gives
   * "permission-needed".
   */
  private fun directCapability(): Capability {
    val google = googleHardwareCapability()
    val aware = awareHardwareCapability()
    val googleReady = google.state == "ready"
    val awareReady = aware.state == "ready"
    // From API 31 (S) location services are not required; below that the system location switch
    // must be on.
    val locationReady =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || isLegacyLocationEnabled()
    return when {
      googleReady && hasGooglePermissions() ->
        if (locationReady) Capability("ready", "Google Nearby Connections is ready")
        else Capability("unavailable", "Turn on Location to find nearby people")
      awareReady && hasAwarePermissions() ->
        if (locationReady) Capability("ready", "Wi-Fi Aware people discovery is ready")
        else Capability("unavailable", "Turn on Location to find nearby people")
      googleReady || awareReady ->
        Capability("permission-needed", "Allow Nearby devices to find people around you")
      else -> listOf(google, aware).firstOrNull { it.state == "unavailable" }
        ?: Capability("unavailable", "No Android direct-discovery radio is available")
    }
  }

  /**
   * Only ConnectionResult.SUCCESS counts as ready; other codes are turned into text through
   * getErrorString.
   */
  private fun googleHardwareCapability(): Capability {
    val availability = GoogleApiAvailability.getInstance()
    val status = availability.isGooglePlayServicesAvailable(reactCtx)
    return when (status) {
      ConnectionResult.SUCCESS -> Capability("ready", "Google Nearby Connections is ready")
      ConnectionResult.SERVICE_INVALID ->
        Capability("unavailable", "Compatible Google Play services are not installed")
      else ->
        Capability("unavailable", "Google Play services is unavailable (${availability.getErrorString(status)})")
    }
  }

  /**
   * Checks in order the API level, the Wi-Fi Aware feature flag, the system service and finally
   * whether Aware is available right now.
   */
  private fun awareHardwareCapability(): Capability {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return Capability("unavailable", "Wi-Fi Aware requires Android 8 or newer")
    }
    if (!reactCtx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) {
      return Capability("unavailable", "This device has no Wi-Fi Aware radio")
    }
    val manager =
      reactCtx.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
    if (manager == null) return Capability("unavailable", "Wi-Fi Aware is not implemented by this device")
    return if (manager.isAvailable) Capability("ready", "Wi-Fi Aware is ready")
    else Capability("unavailable", "Turn on Wi-Fi and retry")
  }

  /**
   * Checks in order radio feature, adapter, permissions, location switch below API 31, whether
   * Bluetooth is on, and whether it can scan. A radio that can scan but not advertise is still
   * "ready" with a scan-only reason.
   */
  private fun bleCapability(): Capability {
    if (!reactCtx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      return Capability("unavailable", "This device has no Bluetooth LE radio")
    }
    val adapter =
      try {
        bluetoothManager.adapter
      } catch (_: Throwable) {
        null
      }
    if (adapter == null) return Capability("unavailable", "Bluetooth is not implemented by this device")
    if (!hasBlePermissions()) {
      return Capability("permission-needed", "Allow Nearby devices to scan with Bluetooth")
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isLegacyLocationEnabled()) {
      return Capability("unavailable", "Turn on Location to scan with Bluetooth")
    }
    val enabled =
      try {
        adapter.isEnabled
      } catch (_: Throwable) {
        false
      }
    if (!enabled) return Capability("unavailable", "Turn on Bluetooth and retry")
    val canScan =
      try {
        adapter.bluetoothLeScanner != null
      } catch (_: Throwable) {
        false
      }
    val canAdvertise =
      try {
        adapter.bluetoothLeAdvertiser != null
      } catch (_: Throwable) {
        false
      }
    return when {
      !canScan -> Capability("unavailable", "This Bluetooth radio cannot scan")
      canAdvertise -> Capability("ready", "Bluetooth people discovery is ready")
      else -> Capability("ready", "Bluetooth scan-only people discovery is ready")
    }
  }

  private fun capabilityFor(source: String): Capability =
    if (source == SOURCE_BLE) bleCapability() else directCapability()

  private fun capabilityMap(): WritableMap =
    Arguments.createMap().also {
      it.putMap(SOURCE_DIRECT, directCapability().toMap())
      it.putMap(SOURCE_BLE, bleCapability().toMap())
    }

  /**
   * Examples: API 33 direct gives SCAN, ADVERTISE, CONNECT, NEARBY_WIFI_DEVICES; API 31 direct
   * gives SCAN, ADVERTISE, CONNECT, COARSE, FINE, FINE; API 29 ble gives FINE only.
   */
  private fun permissionsFor(source: String): List<String> {
    val permissions = mutableListOf<String>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      permissions += Manifest.permission.BLUETOOTH_SCAN
      permissions += Manifest.permission.BLUETOOTH_ADVERTISE
      permissions += Manifest.permission.BLUETOOTH_CONNECT
    } else {
      permissions += Manifest.permission.ACCESS_FINE_LOCATION
    }
    if (source == SOURCE_DIRECT) {
      // API 31 and 32 add both location permissions for the direct source.
      if (Build.VERSION.SDK_INT in 31..32) {
        permissions += Manifest.permission.ACCESS_COARSE_LOCATION
        permissions += Manifest.permission.ACCESS_FINE_LOCATION
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        permissions += Manifest.permission.NEARBY_WIFI_DEVICES
      } else {
        permissions += Manifest.permission.ACCESS_FINE_LOCATION
      }
    }
    return permissions.toList()
  }

  private fun hasPermission(permission: String): Boolean =
    reactCtx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  /**
   * Advertising is not required here; it is checked on its own by hasBleAdvertisePermission before
   * any GATT server or advertiser starts.
   */
  private fun hasBlePermissions(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
        hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
      hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

  private fun hasAwarePermissions(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      hasPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
    } else {
      hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

  /**
   * Google needs both the BLE and Wi-Fi permission sets.
   */
  private fun hasGooglePermissions(): Boolean =
    hasBlePermissions() && hasAwarePermissions()

  /**
   * Below API 31 there is no runtime advertise permission, so this is true.
   */
  private fun hasBleAdvertisePermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)

  /**
   * Every caller in this file consults it only below API 31. API 28 and above read one switch;
   * older versions check the GPS and network providers, and an error reads as disabled.
   */
  private fun isLegacyLocationEnabled(): Boolean {
    val manager = reactCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
      ?: return false
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      manager.isLocationEnabled
    } else {
      try {
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
          manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      } catch (_: Throwable) {
        false
      }
    }
  }

  /**
   * A callback is current only if no start or stop has run since it was created and it belongs to
   * the active scan id.
   */
  internal fun isCurrent(callbackGeneration: Int, scanId: String?): Boolean =
    generation == callbackGeneration && activeScanId == scanId

  /**
   * Emits a sighting only for the current scan and a token that NearbyTokens.isFreshRemoteToken
   * accepts against the active scan and token. The sighting id comes from buildPeerKey, so the
   * same peer gets the same id within a scan. Returns true when the checks pass, even if emit
   * finds no active React instance; the BLE path relies on this to keep its connection.
   */
  internal fun emitSighting(
    callbackGeneration: Int,
    scanId: String,
    source: String,
    nativePeerId: String,
    token: String?,
    rssi: Int?,
    displayName: String? = null,
  ): Boolean {
    if (!isCurrent(callbackGeneration, scanId)) return false
    if (!NearbyTokens.isFreshRemoteToken(activeScanId, scanId, activeToken, token)) return false
    val sightingId = NearbyTokens.buildPeerKey(source, scanId, nativePeerId)
    emit(
      EVENT_SIGHTING,
      Arguments.createMap().apply {
        putString("scanId", scanId)
        putString("source", source)
        putString("sightingId", sightingId)
        putString("rotatingToken", token)
        putDouble("seenAt", System.currentTimeMillis().toDouble())
        rssi?.let { putInt("rssi", it) }
        displayName?.takeIf { it.isNotBlank() }?.let { putString("displayName", it) }
      },
    )
    return true
  }

  /**
   * Built from PeerHandle.hashCode, so the same handle gives the same id.
   */
  internal fun awarePeerId(peer: PeerHandle): String = "aware:${peer.hashCode()}"

  /**
   * Uses the same buildPeerKey inputs as emitSighting, so the lost event names the earlier
   * sighting id.
   */
  internal fun emitLost(callbackGeneration: Int, scanId: String, source: String, nativePeerId: String) {
    if (!isCurrent(callbackGeneration, scanId)) return
    emit(
      EVENT_LOST,
      Arguments.createMap().apply {
        putString("scanId", scanId)
        putString("source", source)
        putString("sightingId", NearbyTokens.buildPeerKey(source, scanId, nativePeerId))
      },
    )
  }

  /**
   * Performs no generation check; every caller checks isCurrent itself where needed.
   */
  internal fun emitStatus(scanId: String, source: String, state: String, reason: String?) {
    emit(
      EVENT_STATUS,
      Arguments.createMap().apply {
        putString("scanId", scanId)
        putString("source", source)
        putString("state", state)
        reason?.let { putString("reason", it) }
      },
    )
  }

  /**
   * Events are dropped when no React instance is active.
   */
  private fun emit(event: String, payload: WritableMap) {
    if (!reactCtx.hasActiveReactInstance()) return
    reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, payload)
  }

  // Google Nearby operations run one after another on a single task chain.
  private fun enqueueGoogleOperation(operation: () -> Task<Void?>): Task<Void?> {
    synchronized(googleOperationLock) {
      googleOperationChain =
        googleOperationChain.continueWithTask {
          operation()
        }
      return googleOperationChain
    }
  }

  /**
   * Collects a starter for each direct backend that is ready, permitted and has location where
   * needed. If none qualifies, the direct capability is reported as status instead.
   */
  private fun startDirect(callbackGeneration: Int, scanId: String, token: String?) {
    val started = mutableListOf<((Boolean, String?) -> Unit) -> Unit>()
    val locationReady =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || isLegacyLocationEnabled()
    if (googleHardwareCapability().state == "ready" && hasGooglePermissions() && locationReady) {
      started += { done -> startGoogle(callbackGeneration, scanId, token, done) }
    }
    if (awareHardwareCapability().state == "ready" && hasAwarePermissions() && locationReady) {
      started += { done -> startAware(callbackGeneration, scanId, token, done) }
    }
    if (started.isEmpty()) {
      val capability = directCapability()
      emitStatus(scanId, SOURCE_DIRECT, capability.state, capability.reason)
      return
    }
    // Each success emits "scanning" at once; "error" comes only after every backend has reported
    // and none succeeded. Example: Google fails with "a" and Aware with "b" gives "a; b".
    val remaining = AtomicInteger(started.size)
    val success = AtomicBoolean(false)
    val failures = mutableListOf<String>()
    started.forEach { source ->
      source result@{ ok, reason ->
        if (!isCurrent(callbackGeneration, scanId)) return@result
        if (ok) success.set(true)
        else reason?.let { synchronized(failures) { failures += it } }
        if (ok) emitStatus(scanId, SOURCE_DIRECT, "scanning", null)
        if (remaining.decrementAndGet() == 0 && !success.get()) {
          val message = synchronized(failures) { failures.joinToString("; ") }.ifEmpty { "Direct discovery failed" }
          emitStatus(scanId, SOURCE_DIRECT, "error", message)
        }
      }
    }
  }

  /**
   * Inside one queued operation, starts discovery and, when a token exists, advertising, then
   * records both flags after both tasks finish. Discovery decides success; an advertising failure
   * only adds a note.
   */
  private fun startGoogle(
    callbackGeneration: Int,
    scanId: String,
    token: String?,
    done: (Boolean, String?) -> Unit,
  ) {
    val callback =
      object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
          // Remote peers advertise their token as the endpoint name, so endpointName is passed as
          // the token and emitSighting's freshness check decides whether it is shown.
          emitSighting(callbackGeneration, scanId, SOURCE_DIRECT, "nearby:$endpointId", info.endpointName, null)
        }

        override fun onEndpointLost(endpointId: String) {
          emitLost(callbackGeneration, scanId, SOURCE_DIRECT, "nearby:$endpointId")
        }
      }
    enqueueGoogleOperation {
      if (!isCurrent(callbackGeneration, scanId)) {
        return@enqueueGoogleOperation Tasks.forResult(null)
      }
      val discovery =
        nearbyClient.startDiscovery(
          "net.dravivel.people.v1",
          callback,
          DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build(),
        )
      val advertising =
        if (token == null) {
          Tasks.forResult(null)
        } else {
          startGoogleAdvertisingTask(callbackGeneration, scanId, token)
        }
      // whenAllComplete finishes even when a child task fails, so each task's success is read on
      // its own.
      Tasks.whenAllComplete(discovery, advertising).continueWith {
        if (isCurrent(callbackGeneration, scanId)) {
          googleDiscovering = discovery.isSuccessful
          googleAdvertising = token != null && advertising.isSuccessful
          if (token != null && !advertising.isSuccessful) {
            emitStatus(scanId, SOURCE_DIRECT, "scanning", "Google Nearby advertising is unavailable")
          }
          if (discovery.isSuccessful) done(true, null)
          else done(false, discovery.exception?.message ?: "Google Nearby discovery failed")
        }
        null
      }
    }.addOnFailureListener {
      if (isCurrent(callbackGeneration, scanId)) {
        googleDiscovering = false
        googleAdvertising = false
        done(false, it.message ?: "Google Nearby discovery failed")
      }
    }
  }

  /**
   * Advertises with the token as the endpoint name and rejects every connection attempt, so peers
   * can only see this device, not connect to it.
   */
  private fun startGoogleAdvertisingTask(
    callbackGeneration: Int,
    scanId: String,
    token: String,
  ): Task<Void?> {
    val callback =
      object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
          if (isCurrent(callbackGeneration, scanId)) {
            try { nearbyClient.rejectConnection(endpointId) } catch (_: Throwable) {}
          }
        }

        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) = Unit

        override fun onDisconnected(endpointId: String) = Unit
      }
    return nearbyClient.startAdvertising(
      token,
      "net.dravivel.people.v1",
      callback,
      AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build(),
    )
  }

  /**
   * Advertising is stopped and restarted inside the queue so it cannot overlap a start or stop
   * that is already queued.
   */
  private fun refreshGoogleAdvertising(
    callbackGeneration: Int,
    scanId: String,
    token: String,
  ) {
    enqueueGoogleOperation {
      if (!isCurrent(callbackGeneration, scanId)) return@enqueueGoogleOperation Tasks.forResult(null)
      try { nearbyClient.stopAdvertising() } catch (_: Throwable) {}
      googleAdvertising = false
      startGoogleAdvertisingTask(
        callbackGeneration,
        scanId,
        token,
      ).continueWith {
        if (!isCurrent(callbackGeneration, scanId)) return@continueWith null
        googleAdvertising = it.isSuccessful
        if (!it.isSuccessful) {
          emitStatus(scanId, SOURCE_DIRECT, "scanning", "Google Nearby advertising is unavailable")
        }
        null
      }
    }
  }

  /**
   * Checks API level, the attach cooldown and availability before attaching; the attach result
   * goes to AttachSessionCallback together with done.
   */
  private fun startAware(
    callbackGeneration: Int,
    scanId: String,
    token: String?,
    done: (Boolean, String?) -> Unit,
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      done(false, "Wi-Fi Aware requires Android 8 or newer")
      return
    }
    if (SystemClock.elapsedRealtime() < awareAttachBlockedUntil) {
      done(false, "Wi-Fi Aware is unavailable")
      return
    }
    val manager =
      reactCtx.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
    if (manager == null || !manager.isAvailable) {
      done(false, "Wi-Fi Aware is unavailable")
      return
    }
    val callback = AttachSessionCallback(Ref.ObjectRef(), this, callbackGeneration, scanId, token, done)
    try {
      manager.attach(callback, null)
    } catch (error: Throwable) {
      done(false, error.message ?: "Wi-Fi Aware attach failed")
    }
  }

  /**
   * The token is published as US-ASCII service-specific info under the service name; a failure
   * leaves discovery running and only adds a note to the status.
   */
  internal fun beginAwarePublish(
    callbackGeneration: Int,
    scanId: String,
    token: String,
    session: WifiAwareSession,
  ) {
    val config =
      PublishConfig.Builder()
        .setServiceName("dravivel-people-v1")
        .setServiceSpecificInfo(token.toByteArray(Charsets.US_ASCII))
        .build()
    val callback = PublishSessionCallback(Ref.ObjectRef(), this, callbackGeneration, scanId)
    try {
      session.publish(config, callback, null)
    } catch (_: Throwable) {
      emitStatus(scanId, SOURCE_DIRECT, "scanning", "Wi-Fi Aware advertising is unavailable")
    }
  }

  /**
   * completed makes done run at most once; the same flag and done are handed to
   * SubscribeSessionCallback, and a synchronous subscribe failure completes through the same
   * guard.
   */
  internal fun beginAwareSubscribe(
    callbackGeneration: Int,
    scanId: String,
    session: WifiAwareSession,
    done: (Boolean, String?) -> Unit,
  ) {
    val completed = AtomicBoolean(false)
    fun complete(ok: Boolean, reason: String?) {
      if (completed.compareAndSet(false, true)) done(ok, reason)
    }
    val config = SubscribeConfig.Builder().setServiceName("dravivel-people-v1").build()
    val callback = SubscribeSessionCallback(Ref.ObjectRef(), this, callbackGeneration, scanId, completed, done)
    try {
      session.subscribe(config, callback, null)
    } catch (error: Throwable) {
      complete(false, error.message ?: "Wi-Fi Aware subscribe failed")
    }
  }

  /**
   * Starts a low-latency scan with no hardware filters and filters by service UUID in software;
   * each match refreshes its expiry and leads to a GATT read of the peer's token. Advertising
   * follows only when a token exists.
   */
  private fun startBle(callbackGeneration: Int, scanId: String, token: String?) {
    val capability = bleCapability()
    if (capability.state != "ready") {
      emitStatus(scanId, SOURCE_BLE, capability.state, capability.reason)
      return
    }
    val scanner =
      bluetoothManager.adapter.bluetoothLeScanner
    if (scanner == null) {
      emitStatus(scanId, SOURCE_BLE, "unavailable", "Bluetooth scanning is unavailable")
      return
    }

    // True only if the advertisement lists the people service UUID; results without a scan record
    // are rejected.
    fun advertisesBlePeopleService(result: ScanResult): Boolean {
      val advertised = result.scanRecord?.serviceUuids ?: return false
      return advertised.contains(ParcelUuid(NearbyTokens.serviceUuid))
    }

    val callback =
      object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
          // Results are ignored while a join attempt is pending or once scanning has been marked
          // stopped.
          if (!isCurrent(callbackGeneration, scanId) || !bleScanning || bleJoinIntents.isNotEmpty()) return
          if (!advertisesBlePeopleService(result)) {
            // Each log line is written once per scan; stopInternal resets both flags.
            if (!bleLoggedRejectedAdvertisement) {
              bleLoggedRejectedAdvertisement = true
              Log.d(LOG_TAG, "discovery=advertisement_rejected reason=service_uuid_missing")
            }
            return
          }
          if (!bleLoggedMatchingAdvertisement) {
            bleLoggedMatchingAdvertisement = true
            Log.i(LOG_TAG, "discovery=advertisement_matched source=software_uuid_filter")
          }
          val device = result.device
          // An already accepted peer has its expiry pushed back before connectAndReadBle applies
          // its own throttles.
          refreshKnownBleExpiry(callbackGeneration, scanId, device)
          connectAndReadBle(callbackGeneration, scanId, device, result.rssi)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
          results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
          if (!isCurrent(callbackGeneration, scanId)) return
          bleScanning = false
          emitStatus(scanId, SOURCE_BLE, "error", "Bluetooth scan failed ($errorCode)")
        }
      }
    // Stored before startScan so stopInternal can stop the scan even if it started only moments
    // ago.
    bleScanCallback = callback
    try {
      val filters = emptyList<ScanFilter>()
      scanner.startScan(
        filters,
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
        callback,
      )
      bleScanning = true
      Log.i(LOG_TAG, "discovery=scan_started hardware_filters=0 software_uuid_filter=true")
      emitStatus(scanId, SOURCE_BLE, "scanning", null)
    } catch (error: Throwable) {
      bleScanCallback = null
      emitStatus(scanId, SOURCE_BLE, "error", error.message ?: "Bluetooth scan failed")
      return
    }
    // A GATT server and advertiser are needed only when there is a token to serve.
    if (token != null && hasBleAdvertisePermission()) {
      startBleAdvertising(callbackGeneration, scanId)
    }
  }

  /**
   * Opens a GATT server with a readable token characteristic and a writable join characteristic,
   * and starts the advertiser only after onServiceAdded reports success. ownedServer tracks this
   * particular server, so closeOwnedServer never closes a newer one.
   */
  private fun startBleAdvertising(callbackGeneration: Int, scanId: String) {
    var ownedServer: BluetoothGattServer? = null

    fun closeOwnedServer() {
      val server = ownedServer ?: return
      if (bleGattServer === server) bleGattServer = null
      try { server.clearServices() } catch (_: Throwable) {}
      try { server.close() } catch (_: Throwable) {}
      ownedServer = null
    }

    val callback =
      object : BluetoothGattServerCallback() {
        override fun onCharacteristicReadRequest(
          device: BluetoothDevice,
          requestId: Int,
          offset: Int,
          characteristic: BluetoothGattCharacteristic,
        ) {
          // The token is read at request time, so an updateToken call takes effect without
          // reopening the server.
          val token = activeToken
          val current =
            isCurrent(callbackGeneration, scanId) &&
              characteristic.uuid == NearbyTokens.txCharacteristicUuid &&
              token != null
          // Reads support offsets for long reads. Example: a 30-byte token at offset 22 returns
          // the last 8 bytes, offset 30 returns an empty value, and offset 31 gives
          // GATT_INVALID_OFFSET.
          val bytes = if (current) token!!.toByteArray(Charsets.US_ASCII) else ByteArray(0)
          val status =
            when {
              !current -> BluetoothGatt.GATT_FAILURE
              offset < 0 || offset > bytes.size -> BluetoothGatt.GATT_INVALID_OFFSET
              else -> BluetoothGatt.GATT_SUCCESS
            }
          val value = if (status == BluetoothGatt.GATT_SUCCESS) bytes.copyOfRange(offset, bytes.size) else null
          try { bleGattServer?.sendResponse(device, requestId, status, offset, value) } catch (_: Throwable) {}
        }

        override fun onCharacteristicWriteRequest(
          device: BluetoothDevice,
          requestId: Int,
          characteristic: BluetoothGattCharacteristic,
          preparedWrite: Boolean,
          responseNeeded: Boolean,
          offset: Int,
          value: ByteArray,
        ) {
          val invitation = activeToken
          // Accepts only a single whole write (no prepared write, offset 0) of the exact key from
          // NearbyTokens.deriveJoinKey for the current invitation, compared with
          // MessageDigest.isEqual.
          val accepted =
            isCurrent(callbackGeneration, scanId) &&
              characteristic.uuid == NearbyTokens.rxCharacteristicUuid &&
              !preparedWrite &&
              offset == 0 &&
              invitation != null &&
              NearbyTokens.isNearbyInvitation(invitation) &&
              MessageDigest.isEqual(value, NearbyTokens.deriveJoinKey(invitation))
          if (responseNeeded) {
            try {
              bleGattServer?.sendResponse(
                device,
                requestId,
                if (accepted) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE,
                offset,
                null,
              )
            } catch (_: Throwable) {}
          }
          // Acceptance is only answered and logged; no event is emitted here.
          if (accepted) Log.i(LOG_TAG, "join_intent=acknowledged host_platform=android")
        }

        // The advertiser starts only after the service is registered, so peers that connect find
        // the characteristics.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
          if (!isCurrent(callbackGeneration, scanId)) {
            closeOwnedServer()
            return
          }
          if (status != BluetoothGatt.GATT_SUCCESS) {
            closeOwnedServer()
            emitStatus(scanId, SOURCE_BLE, "scanning", "Bluetooth advertising is unavailable")
            return
          }
          beginBleAdvertiser(callbackGeneration, scanId)
        }
      }
    val server =
      try { bluetoothManager.openGattServer(reactCtx, callback) } catch (_: Throwable) { null }
    if (server == null) {
      emitStatus(scanId, SOURCE_BLE, "scanning", "Bluetooth advertising is unavailable")
      return
    }
    ownedServer = server
    bleGattServer = server
    val read =
      BluetoothGattCharacteristic(
        NearbyTokens.txCharacteristicUuid,
        BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ,
      )
    val write =
      BluetoothGattCharacteristic(
        NearbyTokens.rxCharacteristicUuid,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
      )
    val service =
      BluetoothGattService(
        NearbyTokens.serviceUuid,
        BluetoothGattService.SERVICE_TYPE_PRIMARY,
      )
    service.addCharacteristic(read)
    service.addCharacteristic(write)
    // addService returning false means the callback will not run, so the server is closed here.
    if (!server.addService(service)) {
      closeOwnedServer()
      emitStatus(scanId, SOURCE_BLE, "scanning", "Bluetooth advertising is unavailable")
    }
  }

  /**
   * Advertises connectably with only the service UUID and no device name. bleAdvertiseCallback is
   * stored so stopInternal can stop it.
   */
  private fun beginBleAdvertiser(callbackGeneration: Int, scanId: String) {
    val advertiser =
      try { bluetoothManager.adapter.bluetoothLeAdvertiser } catch (_: Throwable) { null }
    if (advertiser == null) {
      emitStatus(scanId, SOURCE_BLE, "scanning", "Bluetooth advertising is unavailable")
      return
    }
    val callback =
      object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
          if (!isCurrent(callbackGeneration, scanId)) return
          emitStatus(scanId, SOURCE_BLE, "scanning", "Bluetooth advertising failed ($errorCode)")
        }

        // An advertiser that started after its scan was replaced stops itself.
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
          if (!isCurrent(callbackGeneration, scanId)) {
            try { bluetoothManager.adapter.bluetoothLeAdvertiser?.stopAdvertising(this) } catch (_: Throwable) {}
          }
        }
      }
    bleAdvertiseCallback = callback
    try {
      advertiser.startAdvertising(
        AdvertiseSettings.Builder()
          .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
          .setConnectable(true)
          .build(),
        AdvertiseData.Builder()
          .setIncludeDeviceName(false)
          .addServiceUuid(ParcelUuid(NearbyTokens.serviceUuid))
          .build(),
        callback,
      )
    } catch (error: Throwable) {
      bleAdvertiseCallback = null
      emitStatus(scanId, SOURCE_BLE, "scanning", error.message ?: "Bluetooth advertising failed")
    }
  }

  /**
   * Opens a discovery GATT connection to read a peer's token, throttled by address and capped in
   * number. A validated connection stays in bleGatts for reuse by a join; any failure closes it.
   */
  private fun connectAndReadBle(
    callbackGeneration: Int,
    scanId: String,
    device: BluetoothDevice,
    rssi: Int,
  ) {
    val address =
      try { device.address } catch (_: Throwable) { null }
    if (address == null) return
    // The name is trimmed and cut to 40 characters; errors give no name.
    val displayName =
      try { device.name?.trim()?.take(40) } catch (_: Throwable) { null }
    val now = System.currentTimeMillis()
    val lastConnectedAt = bleLastConnectAt[address]
    // Example: an attempt at 10 000 ms blocks another at 11 500 ms (1 500 < 2 000) but allows one
    // at 12 000 ms.
    if (lastConnectedAt != null && now - lastConnectedAt < BLE_RECONNECT_THROTTLE_MS) return
    if (bleGatts.containsKey(address)) return
    if (bleGatts.size >= MAX_CONCURRENT_BLE_GATTS) return
    // Recorded before connecting, so failed attempts are throttled too.
    bleLastConnectAt[address] = now

    // closed and ownedByRegistry are guarded by callbackLock; they let callbacks that fire during
    // connectGatt close the connection before it is registered.
    val callbackLock = Any()
    var closed = false
    var ownedByRegistry = false

    // Until the GATT is registered, callbacks only close it and mark it closed.
    fun closeFromCallback(callbackAddress: String, gatt: BluetoothGatt) {
      synchronized(callbackLock) {
        if (!ownedByRegistry) {
          closed = true
          closeUnownedBleGatt(gatt)
        } else {
          closeBleGatt(callbackAddress, gatt)
        }
      }
    }

    val gattCallback =
      object : BluetoothGattCallback() {
        private fun findTransmit(gatt: BluetoothGatt): BluetoothGattCharacteristic? =
          gatt.getService(NearbyTokens.serviceUuid)
            ?.getCharacteristic(NearbyTokens.txCharacteristicUuid)

        override fun onConnectionStateChange(
          gatt: BluetoothGatt,
          status: Int,
          newState: Int,
        ) {
          // Once prepareBleJoin has taken over this connection, connection changes only settle the
          // join attempt and skip discovery handling.
          val pendingJoin = bleJoinIntents[address]
          if (pendingJoin?.gatt === gatt) {
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
              settleBleJoinIntent(address, gatt, false, "connection_failed_$status")
            }
            return
          }

          if (!isCurrent(callbackGeneration, scanId)) {
            closeFromCallback(address, gatt)
            return
          }
          if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            Log.d(LOG_TAG, "discovery=gatt_connected")
            val started =
              try {
                gatt.discoverServices()
              } catch (_: Throwable) {
                false
              }
            if (!started) closeFromCallback(address, gatt)
          } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(LOG_TAG, "discovery=gatt_closed status=$status state=$newState")
            closeFromCallback(address, gatt)
          }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
          if (!isCurrent(callbackGeneration, scanId) || status != BluetoothGatt.GATT_SUCCESS) {
            closeFromCallback(address, gatt)
            return
          }
          val characteristic = findTransmit(gatt)
          val queued =
            characteristic?.let {
              try { gatt.readCharacteristic(it) } catch (_: Throwable) { false }
            } ?: false
          if (!queued) closeFromCallback(address, gatt)
        }

        // Reached when a join reuses this connection; only writes to the join characteristic
        // settle it.
        override fun onCharacteristicWrite(
          gatt: BluetoothGatt,
          characteristic: BluetoothGattCharacteristic,
          status: Int,
        ) {
          if (characteristic.uuid != NearbyTokens.rxCharacteristicUuid) return
          settleBleJoinIntent(
            address,
            gatt,
            status == BluetoothGatt.GATT_SUCCESS,
            if (status == BluetoothGatt.GATT_SUCCESS) "ok" else "write_$status",
          )
        }

        // Both onCharacteristicRead overloads apply the same check; this one reads the value from
        // the characteristic and the other receives it as a parameter.
        override fun onCharacteristicRead(
          gatt: BluetoothGatt,
          characteristic: BluetoothGattCharacteristic,
          status: Int,
        ) {
          val success =
            status == BluetoothGatt.GATT_SUCCESS &&
              characteristic.uuid == NearbyTokens.txCharacteristicUuid &&
              processBleToken(
                callbackGeneration,
                scanId,
                address,
                characteristic.value ?: ByteArray(0),
                rssi,
                displayName,
              )
          // Only an accepted token keeps the connection open; any other result closes it.
          if (success) retainValidatedBleGatt(address, gatt)
          else closeFromCallback(address, gatt)
        }

        override fun onCharacteristicRead(
          gatt: BluetoothGatt,
          characteristic: BluetoothGattCharacteristic,
          value: ByteArray,
          status: Int,
        ) {
          val success =
            status == BluetoothGatt.GATT_SUCCESS &&
              characteristic.uuid == NearbyTokens.txCharacteristicUuid &&
              processBleToken(callbackGeneration, scanId, address, value, rssi, displayName)
          if (success) retainValidatedBleGatt(address, gatt)
          else closeFromCallback(address, gatt)
        }
      }

    val gatt =
      try {
        device.connectGatt(
          reactCtx,
          false,
          gattCallback,
          BluetoothDevice.TRANSPORT_LE,
        )
      } catch (_: Throwable) {
        null
      } ?: return
    // A callback that already closed the connection, or another registration for the address,
    // means this connection is closed instead of registered.
    synchronized(callbackLock) {
      if (closed) {
        closeUnownedBleGatt(gatt)
        return
      }
      val connection = BleGattConnection(gatt)
      if (bleGatts.putIfAbsent(address, connection) != null) {
        closeUnownedBleGatt(gatt)
        return
      }
      ownedByRegistry = true
      // An unvalidated connection is closed after 12 s; if the executor refuses the task, the
      // connection is closed at once rather than left without a timeout.
      connection.timeout =
        try {
          bleTimeoutExecutor.schedule(
            { closeBleGatt(address, gatt) },
            BLE_GATT_TIMEOUT_MS,
            TimeUnit.MILLISECONDS,
          )
        } catch (_: Throwable) {
          null
        }
      if (connection.timeout == null) {
        closeBleGatt(address, gatt)
        return
      }
    }
  }

  /**
   * Decodes the value as US-ASCII, emits the sighting, remembers the target for joins and
   * schedules its expiry; returns false when emitSighting rejects the token.
   */
  private fun processBleToken(
    callbackGeneration: Int,
    scanId: String,
    address: String,
    value: ByteArray,
    rssi: Int,
    displayName: String?,
  ): Boolean {
    val token = value.toString(Charsets.US_ASCII)
    val accepted =
      emitSighting(callbackGeneration, scanId, SOURCE_BLE, address, token, rssi, displayName)
    if (!accepted) return false
    val sightingId = NearbyTokens.buildPeerKey(SOURCE_BLE, scanId, address)
    // The device is looked up again by address for the stored target; if that fails the sighting
    // still counts, but no join target is recorded.
    val device =
      try { bluetoothManager.adapter.getRemoteDevice(address) } catch (_: Throwable) { null }
    if (device != null) {
      bleTargetsBySighting[sightingId] =
        BleSightingTarget(address, device, token, callbackGeneration)
      bleSightingByAddress[address] = sightingId
    }
    Log.i(LOG_TAG, "discovery=token_accepted")
    scheduleBleExpiry(callbackGeneration, scanId, address)
    return true
  }

  /**
   * Only for addresses with a previous accepted sighting, and at most once per second. Example:
   * last scheduled at 5 000 ms, a result at 5 600 ms is skipped and one at 6 100 ms reschedules.
   */
  private fun refreshKnownBleExpiry(
    callbackGeneration: Int,
    scanId: String,
    device: BluetoothDevice,
  ) {
    val address =
      try { device.address } catch (_: Throwable) { null }
        ?: return
    val lastSeenAt = bleLastSightingAt[address] ?: return
    if (System.currentTimeMillis() - lastSeenAt < BLE_EXPIRY_REFRESH_THROTTLE_MS) return
    scheduleBleExpiry(callbackGeneration, scanId, address)
  }

  /**
   * Each call writes a new timestamp and cancels the earlier task. If nothing refreshes it within
   * 7 s, the task clears the address's sighting, join target and discovery connection and emits a
   * lost event.
   */
  private fun scheduleBleExpiry(callbackGeneration: Int, scanId: String, address: String) {
    val expectedSeenAt = System.currentTimeMillis()
    bleLastSightingAt[address] = expectedSeenAt
    bleExpiryTasks.remove(address)?.cancel(false)
    val expiry =
      try {
        bleTimeoutExecutor.schedule({
          if (!isCurrent(callbackGeneration, scanId)) return@schedule
          val current = bleLastSightingAt[address]
          // A later refresh replaced the timestamp, so this task is stale.
          if (current != expectedSeenAt) return@schedule
          bleLastSightingAt.remove(address, expectedSeenAt)
          val sightingId = bleSightingByAddress.remove(address)
          if (sightingId != null) {
            bleTargetsBySighting[sightingId]?.let { target ->
              if (target.address == address) {
                bleTargetsBySighting.remove(sightingId, target)
              }
            }
          }
          // Closes the discovery connection for the address; a connection owned by a join attempt
          // is not in bleGatts and stays open.
          bleGatts[address]?.let { closeBleGatt(address, it.gatt) }
          bleExpiryTasks.remove(address)
          Log.i(LOG_TAG, "discovery=sighting_expired lifetime_ms=$BLE_SIGHTING_LIFETIME_MS")
          emitLost(callbackGeneration, scanId, SOURCE_BLE, address)
        }, BLE_SIGHTING_LIFETIME_MS, TimeUnit.MILLISECONDS)
      } catch (_: Throwable) {
        null
      }
    if (expiry != null) bleExpiryTasks[address] = expiry
  }

  /**
   * Cancelling the timeout keeps the connection open until expiry or stop; a connection no longer
   * registered under this address is closed.
   */
  private fun retainValidatedBleGatt(address: String, gatt: BluetoothGatt) {
    val current = bleGatts[address]
    if (current != null && current.gatt === gatt) {
      current.timeout?.cancel(false)
      // Keep the validated GATT open so a later join intent can reuse it.
      current.timeout = null
    } else {
      closeUnownedBleGatt(gatt)
    }
  }

  /**
   * Always closes the given connection; the registry entry and its timeout are removed only if
   * they still belong to that connection.
   */
  private fun closeBleGatt(address: String, gatt: BluetoothGatt) {
    val current = bleGatts[address]
    if (current != null && current.gatt === gatt && bleGatts.remove(address, current)) {
      current.timeout?.cancel(false)
      closeUnownedBleGatt(gatt)
    } else {
      closeUnownedBleGatt(gatt)
    }
  }

  /**
   * Only the path that removes the matching intent resolves its promise; later callers only close
   * their connection.
   */
  private fun settleBleJoinIntent(
    address: String,
    gatt: BluetoothGatt,
    success: Boolean,
    reason: String,
  ) {
    val pending = bleJoinIntents[address]
    if (pending != null && pending.gatt === gatt && bleJoinIntents.remove(address, pending)) {
      pending.timeout?.cancel(false)
      closeUnownedBleGatt(gatt)
      Log.i(LOG_TAG, "join_intent=${if (success) "acknowledged" else "failed"} reason=$reason")
      pending.promise?.resolve(success)
      return
    }
    closeUnownedBleGatt(gatt)
  }

  /**
   * API 33 and above returns a status code and older versions a boolean; both write the derived
   * key with the default write type, which waits for a response, so onCharacteristicWrite reports
   * the result.
   */
  @Suppress("DEPRECATION")
  private fun writeBleJoinIntent(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    token: String,
  ): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      gatt.writeCharacteristic(
        characteristic,
        NearbyTokens.deriveJoinKey(token),
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
      ) == BluetoothStatusCodes.SUCCESS
    } else {
      characteristic.setValue(NearbyTokens.deriveJoinKey(token))
      gatt.writeCharacteristic(characteristic)
    }

  /**
   * Disconnects and closes, ignoring errors from either call.
   */
  private fun closeUnownedBleGatt(gatt: BluetoothGatt) {
    try { gatt.disconnect() } catch (_: Throwable) {}
    try { gatt.close() } catch (_: Throwable) {}
  }

  /**
   * Ends the current scan: advancing generation makes every pending callback stale, then each
   * radio, connection, join attempt and map is released. A "stopped" status goes out for both
   * sources only if a scan was active.
   */
  @Synchronized
  private fun stopInternal(preservePublicBleGattServer: Boolean = false) {
    if (!preservePublicBleGattServer) preservePublicBleGattOnNextStop = false
    val oldScanId = activeScanId
    generation++
    activeScanId = null
    activeToken = null
    // The client is stopped at once, and again through the queue so an operation already queued
    // cannot leave it running.
    val hadGoogle = nearbyClientDelegate.isInitialized()
    if (hadGoogle) {
      try { nearbyClient.stopAdvertising() } catch (_: Throwable) {}
      try { nearbyClient.stopDiscovery() } catch (_: Throwable) {}
      try { nearbyClient.stopAllEndpoints() } catch (_: Throwable) {}
      enqueueGoogleOperation {
        try { nearbyClient.stopAdvertising() } catch (_: Throwable) {}
        try { nearbyClient.stopDiscovery() } catch (_: Throwable) {}
        try { nearbyClient.stopAllEndpoints() } catch (_: Throwable) {}
        Tasks.forResult(null)
      }
    }
    googleAdvertising = false
    googleDiscovering = false
    try { awarePublish?.close() } catch (_: Throwable) {}
    try { awareSubscribe?.close() } catch (_: Throwable) {}
    try { awareSession?.close() } catch (_: Throwable) {}
    awarePublish = null
    awareSubscribe = null
    awareSession = null

    val adapter = try { bluetoothManager.adapter } catch (_: Throwable) { null }
    bleScanCallback?.let { callback ->
      if (bleScanning && adapter != null) {
        try { adapter.bluetoothLeScanner?.stopScan(callback) } catch (_: Throwable) {}
      }
    }
    bleAdvertiseCallback?.let { callback ->
      if (adapter != null) {
        try { adapter.bluetoothLeAdvertiser?.stopAdvertising(callback) } catch (_: Throwable) {}
      }
    }
    bleScanCallback = null
    bleAdvertiseCallback = null
    bleScanning = false
    // Iterates over a snapshot because closeBleGatt removes entries; the clear afterwards drops
    // anything added during the loop.
    bleGatts.entries.toList().forEach { (address, connection) -> closeBleGatt(address, connection.gatt) }
    bleGatts.clear()
    bleLastConnectAt.clear()
    bleExpiryTasks.values.forEach { it.cancel(false) }
    bleExpiryTasks.clear()
    bleLastSightingAt.clear()
    // Each pending join attempt resolves false, unless its own callback removed it first.
    bleJoinIntents.entries.toList().forEach { (address, pending) ->
      if (bleJoinIntents.remove(address, pending)) {
        pending.timeout?.cancel(false)
        closeUnownedBleGatt(pending.gatt)
        pending.promise?.resolve(false)
      }
    }
    bleTargetsBySighting.clear()
    bleSightingByAddress.clear()
    bleLoggedRejectedAdvertisement = false
    bleLoggedMatchingAdvertisement = false
    // With preservation the server stays open and bleGattServer keeps pointing at it.
    if (!preservePublicBleGattServer) {
      bleGattServer?.let { server ->
        try { server.clearServices() } catch (_: Throwable) {}
        try { server.close() } catch (_: Throwable) {}
      }
      bleGattServer = null
    }

    oldScanId?.let {
      emitStatus(it, SOURCE_DIRECT, "stopped", null)
      emitStatus(it, SOURCE_BLE, "stopped", null)
    }
  }

  /**
   * Rejects every queued caller with the same code and message and reopens the way for a new
   * dialog.
   */
  @Synchronized
  private fun failPermissionRequest(code: String, message: String, error: Throwable? = null) {
    val settlers = pendingPermissionPromises.toList()
    pendingPermissionPromises.clear()
    permissionRequestInFlight = false
    settlers.forEach { (_, promise) ->
      if (error != null) promise?.reject(code, message, error)
      else promise?.reject(code, message)
    }
  }

  /**
   * Each caller receives the capability of the source it asked for, read at completion time.
   */
  @Synchronized
  private fun completePermissionRequest() {
    val settlers = pendingPermissionPromises.toList()
    pendingPermissionPromises.clear()
    permissionRequestInFlight = false
    settlers.forEach { (source, promise) -> promise?.resolve(capabilityFor(source).toMap()) }
  }
}
