package com.misatix.android.get2coin;

import android.app.Notification;
import android.content.Context;

public final /* synthetic */ class MyFirebaseMessagingService$$ExternalSyntheticApiModelOutline0 {
    /**
     * Builds a Notification.Builder for the given channel ID. Needs API 26 or above.
     */
    public static /* synthetic */ Notification.Builder newNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }
}
