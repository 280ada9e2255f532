package com.misatix.android.get2coin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The file-transfer settings: typed access to the app's own preferences file, and the md5 helper
 * used for file names and message ids.
 */
public class FileTransferActivity {

    static final String PREFS_NAME = "shared_preferences_get2clouds";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** "" when the key is missing. */
    public static String getSharedPreferencesString(String key) {
        return prefs().getString(key, "");
    }

    public static void putSharedPreferencesString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** -1 when the key is missing. */
    public static long getSharedPreferencesLong(String key) {
        return prefs().getLong(key, -1);
    }

    public static void putSharedPreferencesLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** -1 when the key is missing. */
    public static int getSharedPreferencesInt(String key) {
        return prefs().getInt(key, -1);
    }

    public static void putSharedPreferencesInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** null when the key is missing. */
    public static byte[] getSharedPreferences(String key) {
        String value = prefs().getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public static void putSharedPreferences(String key, byte[] value) {
        prefs().edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
    }

    public static void removeSharedPreferences(String key) {
        prefs().edit().remove(key).apply();
    }

    /** The md5 of the data as 32 lower-case hex characters. */
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shows the transfer queue again; the screen that shows it (DashboardActivity) overrides this. */
    public void updateJobPool() {
    }
}
