package com.misatix.android.get2coin;

/**
 * Declares no members, so nothing in this class can be called.
 */
public final class MyFirebaseMessagingService$$ExternalSyntheticBackport7 {
}
