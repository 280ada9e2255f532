/* Stand-in for Google Nearby Connections' status codes. */
package com.google.android.gms.nearby.connection;

public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0;
}
