/* Stand-in for Google Nearby Connections' ConnectionLifecycleCallback. */
package com.google.android.gms.nearby.connection;

/**
 * Unlike Nearby's callback, this stub has no onBandwidthChanged.
 */
public abstract class ConnectionLifecycleCallback {
    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution result);

    public abstract void onDisconnected(String endpointId);
}
