/*
 * Stands in for Settings.Secure lookups under Robolectric so that a missing ANDROID_ID reads as
 * the fixed ANDROID_ID constant. Both lookup paths ask the stock shadow first. Any other name, and
 * an ANDROID_ID that already has a value, pass through unchanged.
 */
package com.misatix.android.get2coin;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/** Robolectric's device has no ANDROID_ID; a phone has one, so this host gives it one. */
@Implements(Settings.Secure.class)
public class ShadowDeviceSecure extends ShadowSettings.ShadowSecure {
    static final String ANDROID_ID = "3f2a9c0d51b7e864";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return withAndroidId(name, ShadowSettings.ShadowSecure.getString(resolver, name));
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int user) {
        return withAndroidId(name, ShadowSettings.ShadowSecure.getStringForUser(resolver, name, user));
    }

    private static String withAndroidId(String name, String value) {
        // Only a null value for exactly ANDROID_ID is replaced.
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
    }
}
