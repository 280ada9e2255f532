/* Stand-in for Google Nearby Connections' DiscoveredEndpointInfo. */
package com.google.android.gms.nearby.connection;

public class DiscoveredEndpointInfo {
}
