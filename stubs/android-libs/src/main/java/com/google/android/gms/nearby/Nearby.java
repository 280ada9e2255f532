/*
 * Stand-in for Google Nearby Connections (Play services are not served here, and a device's
 * radio can't be had). Its client advertises and discovers without a radio: no other device is
 * ever found, and a payload for an endpoint that is not connected fails.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private static final ConnectionsClient CLIENT = new ConnectionsClient();

    public static ConnectionsClient getConnectionsClient(Context context) {
        return CLIENT;
    }
}
