// In-process stand-in for Nearby Connections' ConnectionsClient interface.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.tasks.Task;

/**
 * Declares a subset; the real interface also has cancelPayload, list sends and overloads.
 */
public interface ConnectionsClient {
    Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
            AdvertisingOptions options);

    Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options);

    Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback);

    Task<Void> acceptConnection(String endpointId, PayloadCallback callback);

    Task<Void> rejectConnection(String endpointId);

    Task<Void> sendPayload(String endpointId, Payload payload);

    void disconnectFromEndpoint(String endpointId);

    void stopAdvertising();

    void stopDiscovery();

    void stopAllEndpoints();
}
