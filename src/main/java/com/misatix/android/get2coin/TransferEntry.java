/*
 * Plain record of one transfer: partner, timestamp and a files string.
 */
package com.misatix.android.get2coin;

public class TransferEntry {
    String partner;
    long timestamp;
    String files;
}
