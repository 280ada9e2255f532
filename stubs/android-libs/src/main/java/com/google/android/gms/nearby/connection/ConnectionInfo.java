/* Stand-in for Google Nearby Connections' ConnectionInfo. */
package com.google.android.gms.nearby.connection;

/**
 * Unlike Nearby's ConnectionInfo, this stub has no isIncomingConnection().
 */
public class ConnectionInfo {
    private final String endpointName;
    private final String authenticationDigits;

    public ConnectionInfo(String endpointName, String authenticationDigits) {
        this.endpointName = endpointName;
        this.authenticationDigits = authenticationDigits;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getAuthenticationDigits() {
        return authenticationDigits;
    }
}
