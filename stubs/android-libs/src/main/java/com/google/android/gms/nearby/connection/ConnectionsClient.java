/* Stand-in for Google Nearby Connections' client: see com.google.android.gms.nearby.Nearby. */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.tasks.Task;

public class ConnectionsClient {

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        return Task.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        return Task.forResult(null);
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        return Task.forException(new Exception("ENDPOINT_UNKNOWN"));
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        return Task.forException(new Exception("ENDPOINT_UNKNOWN"));
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        return Task.forException(new Exception("ENDPOINT_UNKNOWN"));
    }
}
