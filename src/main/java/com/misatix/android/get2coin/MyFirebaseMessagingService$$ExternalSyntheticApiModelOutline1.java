package com.misatix.android.get2coin;

public final /* synthetic */ class MyFirebaseMessagingService$$ExternalSyntheticApiModelOutline1 {
    /**
     * Does nothing when called. It has no arguments, no return value and no side effects.
     */
    public static /* synthetic */ void noOp() {
    }
}
