/*
 * Stand-in for Google Nearby Connections (play-services-nearby is not served here, and a device's
 * radio can't be had). Its client stands for the air between the phones of one run: a phone
 * (the context that advertises or discovers) finds the others that advertise the same service,
 * connections are made when both sides accept, and payloads go to the other side.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private static final ConnectionsClient AIR = new ConnectionsClient(null);

    /** The client of the phone whose context this is; all clients share the air. */
    public static ConnectionsClient getConnectionsClient(Context context) {
        return context == null ? AIR : new ConnectionsClient(context);
    }
}
