/*
 * Exposes an SMB client to React Native. connect opens a client, connection, authenticated session
 * and disk share, stores them in a shared map and returns a string id; every other call except
 * cancelTransfer looks that bundle up by the id. Blocking work runs on a cached pool of daemon
 * threads and answers through the call's promise. Transfers resolve their promise once the
 * connection is found, then stream bytes and report through smb:progress and smb:transferDone
 * events. cancelTransfer flags a transfer id and closes its open remote handle; the worker's check
 * or catch turns that into a cancelled event, and its finally clears both transfer maps.
 */
package net.dravivel.smb

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.ProgressListener
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.io.FileByteChunkProvider
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.io.File
import java.io.FileOutputStream
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bridge for SMB file sharing via smbj.
 *
 * Transfers stream between the local file and the remote file. Progress
 * flows back as `smb:progress` events (`{ transferId, bytesDone, bytesTotal? }`,
 * `bytesTotal` on downloads only) and completion as
 * `smb:transferDone` (`{ transferId, ok, error?, cancelled? }`).
 */
class SmbModule(private val reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx) {

    /**
     * JavaScript reaches this module under this name in the native modules registry.
     */
    override fun getName() = "DraviVelSmb"

    /**
     * Keeps everything one successful connect opened, so disconnect can close the share, session,
     * connection and client in turn.
     */
    private data class ConnectionHolder(
        val client: SMBClient,
        val connection: Connection,
        val session: Session,
        val share: DiskShare,
    )

    /**
     * Keyed by the id connect returns. Connect and disconnect write it and invalidate clears it,
     * while the worker threads read it, so it must be a concurrent map.
     */
    private val connections = ConcurrentHashMap<String, ConnectionHolder>()
    /**
     * Transfer id to open remote handle, so cancelTransfer, running on the caller's thread, can
     * close a handle that a worker is blocked reading or writing.
     */
    private val activeTransfers = ConcurrentHashMap<String, com.hierynomus.smbj.share.File>()
    /**
     * Per-transfer flag set by cancelTransfer before it closes the handle, so the worker can tell
     * a cancellation from a real failure. An entry exists only from the moment the remote file
     * opens until the transfer's finally block.
     */
    private val cancelledTransfers = ConcurrentHashMap<String, AtomicBoolean>()

    // Blocking SMB I/O runs on daemon worker threads, off the RN bridge thread.
    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "DraviVelSmbIo").apply { isDaemon = true }
    }

    /**
     * Events are dropped when no React instance is active, so a transfer still running after
     * teardown does not throw while reporting.
     */
    private fun emit(event: String, params: WritableMap) {
        if (!reactCtx.hasActiveReactInstance()) return
        reactCtx
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, params)
    }

    // The host tears the module down: open connections close and the io threads end.
    override fun invalidate() {
        // Only the clients are closed here; runCatching keeps one failing close from skipping the
        // rest.
        connections.values.forEach { runCatching { it.client.close() } }
        connections.clear()
        // shutdownNow interrupts workers still blocked in SMB calls and rejects any task queued
        // after this.
        ioExecutor.shutdownNow()
        super.invalidate()
    }

    private fun localPathFrom(uri: String): String =
        when {
            uri.startsWith("file://") -> uri.removePrefix("file://")
            else -> uri
        }

    // ── Connect ──────────────────────────────────────────────────────────────

    @ReactMethod
    fun connect(options: ReadableMap, promise: Promise) {
        ioExecutor.execute {
            // Tracks the client as soon as it exists, so the catch can close it when connecting,
            // authenticating or opening the share fails.
            var opened: SMBClient? = null
            try {
                val host = options.getString("host")
                    ?: throw IllegalArgumentException("host is required")
                // Port falls back to 445 when the key is absent or null.
                val port = if (options.hasKey("port") && !options.isNull("port")) {
                    options.getInt("port")
                } else {
                    445
                }
                val share = options.getString("share")
                    ?: throw IllegalArgumentException("share is required")
                val username = options.getString("username")
                    ?: throw IllegalArgumentException("username is required")
                // A missing password becomes an empty string, and a missing or null domain becomes
                // an empty domain.
                val password = options.getString("password") ?: ""
                val domain = if (options.hasKey("domain") && !options.isNull("domain")) {
                    options.getString("domain") ?: ""
                } else {
                    ""
                }

                // Signing is required on this client's sessions, and several SMB dialects may be
                // offered during negotiation.
                val config = SmbConfig.builder()
                    .withMultiProtocolNegotiate(true)
                    .withSigningRequired(true)
                    .build()
                val client = SMBClient(config)
                opened = client
                val connection = client.connect(host, port)
                val authCtx = AuthenticationContext(username, password.toCharArray(), domain)
                val session = connection.authenticate(authCtx)
                // If the named share is not a disk share, this cast throws and the promise rejects
                // like any other connect failure.
                val diskShare = session.connectShare(share) as DiskShare

                // The id joins the current millis with a random 0..65535 in unpadded hex, e.g. 255
                // gives a suffix of "ff".
                val connectionId = "smb-${System.currentTimeMillis()}-${
                    (0..0xFFFF).random().toString(16)
                }"
                // The id is registered only after the share is open. If any step fails, nothing is
                // stored, the client closes with its connection and session, and the promise rejects.
                connections[connectionId] = ConnectionHolder(client, connection, session, diskShare)
                promise.resolve(connectionId)
            } catch (e: Throwable) {
                runCatching { opened?.close() }
                promise.reject("smb_connect_failed", e.message ?: "Could not connect to the SMB server", e)
            }
        }
    }

    // ── Disconnect ───────────────────────────────────────────────────────────

    @ReactMethod
    fun disconnect(connectionId: String, promise: Promise) {
        ioExecutor.execute {
            // Removing first makes the id invalid for other calls at once. An unknown or already
            // removed id still resolves, so calling disconnect twice is harmless.
            val holder = connections.remove(connectionId)
            if (holder != null) {
                // Each close is wrapped on its own, so a failure closing the share still lets the
                // session, connection and client close.
                runCatching { holder.share.close() }
                runCatching { holder.session.close() }
                runCatching { holder.connection.close() }
                runCatching { holder.client.close() }
            }
            promise.resolve(null)
        }
    }

    /**
     * Turns JS-style paths into share-relative SMB paths: "/docs/a.txt/" becomes "docs\a.txt", and
     * "/" becomes the empty root path.
     */
    private fun normalizePath(path: String): String =
        path.replace('/', '\\').trim('\\')

    // ── List directory ───────────────────────────────────────────────────────

    @ReactMethod
    fun listDirectory(connectionId: String, path: String, promise: Promise) {
        ioExecutor.execute {
            try {
                val holder = connections[connectionId]
                    ?: throw IllegalStateException("Not connected")
                // A blank path lists the root of the share.
                val smbPath = if (path.isBlank()) "" else normalizePath(path)

                val result = holder.share.list(smbPath)

                val array = Arguments.createArray()
                for (info in result) {
                    val name = info.fileName
                    // The server's self and parent entries are skipped, so only real children
                    // reach JS.
                    if (name == "." || name == "..") continue
                    // fileAttributes is a bitmask; the entry is a folder when the directory bit is
                    // set.
                    val isDir = (info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
                    val map = Arguments.createMap()
                    map.putString("name", name)
                    // Paths go back to JS with forward slashes: listing "docs\sub" yields
                    // "docs/sub/a.txt" for a.txt, and a root entry's path is just its name.
                    val entryPath = if (smbPath.isBlank()) name else "$smbPath\\$name".replace('\\', '/')
                    map.putString("path", entryPath)
                    map.putBoolean("isDirectory", isDir)
                    // JS numbers are doubles, so sizes stay exact up to 2^53 bytes.
                    map.putDouble("size", info.endOfFile.toDouble())
                    // If the write time cannot be converted, modifiedAt is sent as null rather
                    // than failing the whole listing.
                    val modifiedMs = runCatching { info.lastWriteTime.toEpochMillis() }.getOrNull()
                    if (modifiedMs != null) {
                        map.putDouble("modifiedAt", modifiedMs.toDouble())
                    } else {
                        map.putNull("modifiedAt")
                    }
                    array.pushMap(map)
                }
                promise.resolve(array)
            } catch (e: Throwable) {
                promise.reject("smb_list_failed", e.message ?: "Could not list that folder", e)
            }
        }
    }

    // ── Stat ─────────────────────────────────────────────────────────────────

    @ReactMethod
    fun stat(connectionId: String, path: String, promise: Promise) {
        ioExecutor.execute {
            try {
                val holder = connections[connectionId]
                    ?: throw IllegalStateException("Not connected")
                val smbPath = normalizePath(path)
                // One query returns both the standard block, for size and folder flag, and the
                // basic block, for timestamps.
                val info = holder.share.getFileInformation(smbPath)
                val fileInfo = info.standardInformation
                val map = Arguments.createMap()
                map.putDouble("size", fileInfo.endOfFile.toDouble())
                map.putBoolean("isDirectory", fileInfo.isDirectory)
                val modifiedMs = runCatching { info.basicInformation.lastWriteTime.toEpochMillis() }.getOrNull()
                if (modifiedMs != null) {
                    map.putDouble("modifiedAt", modifiedMs.toDouble())
                } else {
                    map.putNull("modifiedAt")
                }
                promise.resolve(map)
            } catch (e: SMBApiException) {
                // Only a missing file or folder resolves null; any other server error rejects.
                if (e.status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || e.status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND) promise.resolve(null)
                else promise.reject("smb_stat_failed", e.message ?: "Could not check that file", e)
            } catch (e: Throwable) {
                promise.reject("smb_stat_failed", e.message ?: "Could not check that file", e)
            }
        }
    }

    // ── Create directory ─────────────────────────────────────────────────────

    @ReactMethod
    fun createDirectory(connectionId: String, path: String, promise: Promise) {
        ioExecutor.execute {
            try {
                val holder = connections[connectionId]
                    ?: throw IllegalStateException("Not connected")
                val smbPath = normalizePath(path)
                // Any exception from the server rejects with smb_mkdir_failed.
                holder.share.mkdir(smbPath)
                promise.resolve(null)
            } catch (e: Throwable) {
                promise.reject("smb_mkdir_failed", e.message ?: "Could not create that folder", e)
            }
        }
    }

    // ── Download (streams to disk on the io executor) ────────────────

    @ReactMethod
    fun startDownload(
        connectionId: String,
        transferId: String,
        remotePath: String,
        localUri: String,
        promise: Promise,
    ) {
        ioExecutor.execute {
            val holder = connections[connectionId]
            if (holder == null) {
                promise.reject("smb_not_connected", "Not connected")
                return@execute
            }
            // The promise settles before any file I/O, so only a missing connection rejects. Every
            // later failure, including a remote file that does not exist, arrives only as an
            // smb:transferDone event with ok false.
            promise.resolve(null)

            var remoteFile: com.hierynomus.smbj.share.File? = null
            try {
                val smbPath = normalizePath(remotePath)
                // Opened for reading only, with other readers allowed. FILE_OPEN fails when the
                // file does not exist, and the non-directory option makes a folder path fail.
                remoteFile = holder.share.openFile(
                    smbPath,
                    EnumSet.of(AccessMask.GENERIC_READ),
                    EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                    SMB2CreateDisposition.FILE_OPEN,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
                )
                // The transfer becomes cancellable only from here; a cancelTransfer issued before
                // the open finishes finds no entry and has no effect.
                activeTransfers[transferId] = remoteFile
                cancelledTransfers[transferId] = AtomicBoolean(false)

                // The size is read once and repeated as bytesTotal on every progress event, e.g.
                // bytesDone 65536 of bytesTotal 1048576.
                val remoteFileSize = remoteFile.fileInformation.standardInformation.endOfFile
                val listener = ProgressListener { _, offset ->
                    val progress = Arguments.createMap()
                    progress.putString("transferId", transferId)
                    progress.putDouble("bytesDone", offset.toDouble())
                    progress.putDouble("bytesTotal", remoteFileSize.toDouble())
                    emit("smb:progress", progress)
                }

                val localFile = File(localPathFrom(localUri))
                // Missing parent folders are created first. FileOutputStream then truncates any
                // existing local file, so a failed download leaves a partial file.
                localFile.parentFile?.mkdirs()
                // Stream straight to the local file.
                FileOutputStream(localFile).use { out ->
                    remoteFile.read(out, listener)
                }
                // smbj's read returns quietly when `cancelTransfer` closes the handle mid-way.
                check(cancelledTransfers[transferId]?.get() != true) { "Download cancelled" }
                val done = Arguments.createMap()
                done.putString("transferId", transferId)
                done.putBoolean("ok", true)
                emit("smb:transferDone", done)
            } catch (e: Throwable) {
                // Both outcomes send ok false. The flag decides whether the event carries
                // cancelled true or the exception's message as error.
                val cancelled = cancelledTransfers[transferId]
                val event = Arguments.createMap()
                event.putString("transferId", transferId)
                event.putBoolean("ok", false)
                if (cancelled?.get() == true) {
                    event.putBoolean("cancelled", true)
                } else {
                    event.putString("error", e.message ?: "Download failed")
                }
                emit("smb:transferDone", event)
            } finally {
                // Clearing both maps makes a later cancel with the same id a no-op. Closing a
                // handle that cancelTransfer already closed is swallowed by runCatching.
                activeTransfers.remove(transferId)
                cancelledTransfers.remove(transferId)
                runCatching { remoteFile?.close() }
            }
        }
    }

    // ── Upload (streams from disk on the io executor) ────────────────

    @ReactMethod
    fun startUpload(
        connectionId: String,
        transferId: String,
        localUri: String,
        remotePath: String,
        fileSize: Double,
        promise: Promise,
    ) {
        ioExecutor.execute {
            val holder = connections[connectionId]
            if (holder == null) {
                promise.reject("smb_not_connected", "Not connected")
                return@execute
            }
            // As with downloads, only a missing connection rejects; every other outcome arrives as
            // an smb:transferDone event.
            promise.resolve(null)

            var remoteFile: com.hierynomus.smbj.share.File? = null
            try {
                val localFile = File(localPathFrom(localUri))
                val smbPath = normalizePath(remotePath)

                // FILE_OVERWRITE_IF creates the remote file or truncates an existing one, so the
                // old remote contents are lost as soon as the open succeeds.
                remoteFile = holder.share.openFile(
                    smbPath,
                    EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.GENERIC_READ),
                    EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                    SMB2CreateDisposition.FILE_OVERWRITE_IF,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
                )
                activeTransfers[transferId] = remoteFile
                cancelledTransfers[transferId] = AtomicBoolean(false)

                // Upload progress carries only bytesDone; no bytesTotal is sent.
                val listener = ProgressListener { _, offset ->
                    val progress = Arguments.createMap()
                    progress.putString("transferId", transferId)
                    progress.putDouble("bytesDone", offset.toDouble())
                    emit("smb:progress", progress)
                }

                // Streams the local file to the remote one.
                remoteFile.write(FileByteChunkProvider(localFile), listener)
                val done = Arguments.createMap()
                done.putString("transferId", transferId)
                done.putBoolean("ok", true)
                emit("smb:transferDone", done)
            } catch (e: Throwable) {
                // A cancelled upload reports cancelled true; any other failure reports the
                // exception's message as error.
                val cancelled = cancelledTransfers[transferId]
                val event = Arguments.createMap()
                event.putString("transferId", transferId)
                event.putBoolean("ok", false)
                if (cancelled?.get() == true) {
                    event.putBoolean("cancelled", true)
                } else {
                    event.putString("error", e.message ?: "Upload failed")
                }
                emit("smb:transferDone", event)
            } finally {
                // Cleanup matches the download path: both entries are removed and the handle is
                // closed, with close errors ignored.
                activeTransfers.remove(transferId)
                cancelledTransfers.remove(transferId)
                runCatching { remoteFile?.close() }
            }
        }
    }

    // ── Cancel transfer ──────────────────────────────────────────────────────

    @ReactMethod
    fun cancelTransfer(transferId: String, promise: Promise) {
        // Runs on the calling thread rather than the executor. The flag is set before the handle
        // closes, so the worker sees it when its blocked read or write ends. Unknown or finished
        // ids resolve without effect.
        cancelledTransfers[transferId]?.set(true)
        activeTransfers[transferId]?.let {
            runCatching { it.close() }
        }
        promise.resolve(null)
    }
}
