package com.misatix.android.get2coin;

import android.content.pm.PackageManager;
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
        addPreferencesFromResource(R.xml.mess_settings);
    }

    /** Shows the number that is registered now. */
    @Override
    public void onResume() {
        super.onResume();
        String number = mIsSecondaryProfile ? XMPPPhonenumber.ReadAdditionalPhonenumber() : XMPPPhonenumber.ReadPhonenumber();
        findPreference("XMPPEnterPhonenumberPref").setSummary(number.isEmpty() ? getString(R.string.enterPhonenumberSummary)
                : number.startsWith("00") ? "+" + number.substring(2) : number);
    }

    /** The phone-state permission asked for by the number preference goes back to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4879156)
            ((XMPPEnterPhonenumberPref) findPreference("XMPPEnterPhonenumberPref")).onRequestPermissionsResult(requestCode,
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
