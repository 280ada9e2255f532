package com.misatix.android.get2coin.webrtc;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The direct (WebRTC) call screen of a call that was accepted.
 */
public class CallActivity extends AppCompatActivity {

    /** When the call started, in ms. */
    public static long callStartedTimeMs = 0;
    /** When the call started, in s, server time. */
    public static long callStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 11");
    }
}
