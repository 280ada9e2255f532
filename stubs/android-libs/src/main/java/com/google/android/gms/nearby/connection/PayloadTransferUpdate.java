/* Stand-in for Google Nearby Connections' PayloadTransferUpdate. */
package com.google.android.gms.nearby.connection;

public class PayloadTransferUpdate {
}
