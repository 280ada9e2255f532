package com.misatix.android.get2coin;

/**
 * Declares no members, so nothing in this class can be called.
 */
public final /* synthetic */ class MyFirebaseMessagingService$$ExternalSyntheticApiModelOutline3 {
}
