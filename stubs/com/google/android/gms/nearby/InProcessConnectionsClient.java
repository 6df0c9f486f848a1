// In-process stand-in for the Play services Nearby Connections client: one JVM-wide medium where
// clients advertise, discover, connect and exchange byte payloads. Callbacks run on the main Looper.
package com.google.android.gms.nearby;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.*;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

final class InProcessConnectionsClient implements ConnectionsClient {
    private static final int OK = 0, ERROR = 13, ALREADY_ADVERTISING = 8001, ALREADY_DISCOVERING = 8002,
            ALREADY_CONNECTED = 8003, REJECTED = 8004, ENDPOINT_UNKNOWN = 8011;
    private static final Object LOCK = new Object();
    private static final Map<String, InProcessConnectionsClient> CLIENTS = new HashMap<>();
    private static final Random RANDOM = new Random();

    private static final class Link {
        final InProcessConnectionsClient peer;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean accepted, connected;

        Link(InProcessConnectionsClient peer, ConnectionLifecycleCallback lifecycle) {
            this.peer = peer;
            this.lifecycle = lifecycle;
        }
    }

    private final String id;
    private final Map<String, Link> links = new HashMap<>();
    private String advertisingName, advertisingService, discoveryService;
    private ConnectionLifecycleCallback advertisingCallback;
    private EndpointDiscoveryCallback discoveryCallback;
    private Object discoverySession; // replaced on every startDiscovery, so stale events are dropped

    private InProcessConnectionsClient(String id) {
        this.id = id;
    }

    static ConnectionsClient create() {
        synchronized (LOCK) {
            String id;
            do {
                id = String.format("%04X", RANDOM.nextInt(0x10000));
            } while (CLIENTS.containsKey(id));
            InProcessConnectionsClient client = new InProcessConnectionsClient(id);
            CLIENTS.put(id, client);
            return client;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Posts a discovery callback, dropped if the discoverer stopped or restarted discovery meanwhile. */
    private static void postDiscovery(InProcessConnectionsClient discoverer, Runnable r) {
        Object session = discoverer.discoverySession;
        post(() -> {
            synchronized (LOCK) {
                if (discoverer.discoverySession != session) return;
            }
            r.run();
        });
    }

    private static Task<Void> fail(int code) {
        return Tasks.forException(new ApiException(new Status(code)));
    }

    private static ConnectionResolution result(int code) {
        return new ConnectionResolution(new Status(code));
    }

    /**
     * Both the options argument here and the one given to startDiscovery are ignored, so any
     * advertiser and discoverer on the same service find each other; Nearby Connections only
     * matches endpoints that use the same strategy.
     */
    @Override
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
            AdvertisingOptions options) {
        synchronized (LOCK) {
            if (advertisingService != null) return fail(ALREADY_ADVERTISING);
            advertisingName = name;
            advertisingService = serviceId;
            advertisingCallback = callback;
            DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(name);
            for (InProcessConnectionsClient other : CLIENTS.values()) {
                EndpointDiscoveryCallback cb = other.discoveryCallback;
                if (other != this && serviceId.equals(other.discoveryService)) {
                    postDiscovery(other, () -> cb.onEndpointFound(id, info));
                }
            }
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (LOCK) {
            if (discoveryService != null) return fail(ALREADY_DISCOVERING);
            discoveryService = serviceId;
            discoveryCallback = callback;
            discoverySession = new Object();
            for (InProcessConnectionsClient other : CLIENTS.values()) {
                if (other != this && serviceId.equals(other.advertisingService)) {
                    DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(other.advertisingName);
                    postDiscovery(this, () -> callback.onEndpointFound(other.id, info));
                }
            }
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (LOCK) {
            InProcessConnectionsClient target = CLIENTS.get(endpointId);
            if (target == null || target == this || target.advertisingService == null) return fail(ENDPOINT_UNKNOWN);
            if (links.containsKey(endpointId)) return fail(ALREADY_CONNECTED);
            Link mine = new Link(target, callback), theirs = new Link(this, target.advertisingCallback);
            links.put(endpointId, mine);
            target.links.put(id, theirs);
            ConnectionInfo toMe = new ConnectionInfo(target.advertisingName);
            ConnectionInfo toThem = new ConnectionInfo(name);
            post(() -> mine.lifecycle.onConnectionInitiated(endpointId, toMe));
            post(() -> theirs.lifecycle.onConnectionInitiated(id, toThem));
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        synchronized (LOCK) {
            Link mine = links.get(endpointId);
            if (mine == null || mine.accepted) return fail(ENDPOINT_UNKNOWN);
            mine.accepted = true;
            mine.payloads = callback;
            Link theirs = mine.peer.links.get(id);
            if (theirs.accepted) {
                mine.connected = theirs.connected = true;
                post(() -> mine.lifecycle.onConnectionResult(endpointId, result(OK)));
                post(() -> theirs.lifecycle.onConnectionResult(id, result(OK)));
            }
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> rejectConnection(String endpointId) {
        synchronized (LOCK) {
            Link mine = links.get(endpointId);
            if (mine == null || mine.connected) return fail(ENDPOINT_UNKNOWN);
            Link theirs = unlink(endpointId, mine);
            post(() -> mine.lifecycle.onConnectionResult(endpointId, result(REJECTED)));
            post(() -> theirs.lifecycle.onConnectionResult(id, result(REJECTED)));
        }
        return Tasks.forResult(null);
    }

    /**
     * Only the byte content is forwarded, and the receiver gets onPayloadReceived alone; Nearby
     * Connections also calls onPayloadTransferUpdate to report how the transfer went, and this
     * stub never does.
     */
    @Override
    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (LOCK) {
            Link mine = links.get(endpointId);
            if (mine == null || !mine.connected) return fail(ENDPOINT_UNKNOWN);
            PayloadCallback receiver = mine.peer.links.get(id).payloads;
            byte[] bytes = payload.asBytes();
            Payload copy = Payload.fromBytes(bytes == null ? null : bytes.clone());
            post(() -> receiver.onPayloadReceived(id, copy));
        }
        return Tasks.forResult(null);
    }

    /** Drops the connection on both sides; returns the peer's side. Caller holds LOCK. */
    private Link unlink(String endpointId, Link mine) {
        links.remove(endpointId);
        return mine.peer.links.remove(id);
    }

    @Override
    public void disconnectFromEndpoint(String endpointId) {
        synchronized (LOCK) {
            Link mine = links.get(endpointId);
            if (mine == null) return;
            Link theirs = unlink(endpointId, mine);
            if (mine.connected) {
                post(() -> theirs.lifecycle.onDisconnected(id));
            } else {
                // An abandoned pending connection fails on the peer's side.
                post(() -> theirs.lifecycle.onConnectionResult(id, result(ERROR)));
            }
        }
    }

    @Override
    public void stopAdvertising() {
        synchronized (LOCK) {
            String service = advertisingService;
            if (service == null) return;
            advertisingName = advertisingService = null;
            advertisingCallback = null;
            for (InProcessConnectionsClient other : CLIENTS.values()) {
                EndpointDiscoveryCallback cb = other.discoveryCallback;
                if (other != this && service.equals(other.discoveryService)) {
                    postDiscovery(other, () -> cb.onEndpointLost(id));
                }
            }
        }
    }

    @Override
    public void stopDiscovery() {
        synchronized (LOCK) {
            discoveryService = null;
            discoveryCallback = null;
            discoverySession = null;
        }
    }

    @Override
    public void stopAllEndpoints() {
        synchronized (LOCK) {
            stopAdvertising();
            stopDiscovery();
            for (String endpointId : new ArrayList<>(links.keySet())) disconnectFromEndpoint(endpointId);
        }
    }
}
