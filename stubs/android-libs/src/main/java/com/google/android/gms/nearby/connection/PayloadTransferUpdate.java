/* Stand-in for Google Nearby Connections' PayloadTransferUpdate: where a payload's transfer ended. */
package com.google.android.gms.nearby.connection;

public class PayloadTransferUpdate {
    public static final class Status {
        public static final int SUCCESS = 1;
        public static final int FAILURE = 2;
        public static final int IN_PROGRESS = 3;
    }

    /**
     * Unlike the library, no bytesTransferred or totalBytes counts here.
     */
    private final long payloadId;
    private final int status;

    PayloadTransferUpdate(long payloadId, int status) {
        this.payloadId = payloadId;
        this.status = status;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }
}
