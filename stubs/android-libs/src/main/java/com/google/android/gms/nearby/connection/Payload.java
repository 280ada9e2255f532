/* Stand-in for Google Nearby Connections' Payload: bytes only. */
package com.google.android.gms.nearby.connection;

public class Payload {
    public static final class Type {
        public static final int BYTES = 1;
    }

    private static long lastId;

    private final byte[] bytes;
    private final long id;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
        synchronized (Payload.class) {
            id = ++lastId;
        }
    }

    public long getId() {
        return id;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    /**
     * Always BYTES here; the library also has FILE and STREAM payloads.
     */
    public int getType() {
        return Type.BYTES;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
