package com.misatix.android.get2coin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The messenger settings: the own number (entering and registering it, and verifying it by SMS)
 * for the primary or the secondary profile.
 */
public class MessSettingsActivity extends PreferenceActivity {

    /** The screen edits the secondary profile (the additional number). */
    public static boolean mIsSecondaryProfile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
