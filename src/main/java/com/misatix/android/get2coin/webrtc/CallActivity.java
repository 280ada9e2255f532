package com.misatix.android.get2coin.webrtc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misatix.android.get2coin.App;
import com.misatix.android.get2coin.R;
import com.misatix.android.get2coin.XMPPTransfer;

/**
 * The direct (WebRTC) call screen of a call that was accepted (extras ROOMID, SENDERID,
 * VIDEO_CALL): whom the call is with, how long it lasts, and hanging up, which tells the caller.
 * The media themselves (WebRTC's camera, microphone and peer connection) are not part of this app.
 */
public class CallActivity extends AppCompatActivity {

    /** When the call started, in ms. */
    public static long callStartedTimeMs = 0;
    /** When the call started, in s, server time. */
    public static long callStartTime = 0;

    final Handler mTimer = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call);
        callStartedTimeMs = System.currentTimeMillis();
        callStartTime = callStartedTimeMs / 1000 + App.mDiffNosServerTimeVsLocalTime;
        App.mVideoChatIsActive = true;
        App.mCurrentRoomName = getIntent().getStringExtra("ROOMID");
        String name = XMPPTransfer.getStringFromContactDBbyUserid(getIntent().getStringExtra("SENDERID"), 2);
        ((TextView) findViewById(R.id.callWith)).setText(name == null ? "" : name);
        showDuration();
    }

    /** The call's duration, every second until it ends (here, or by the caller's hang-up). */
    void showDuration() {
        if (callStartedTimeMs == 0) {
            finish();
            return;
        }
        long s = (System.currentTimeMillis() - callStartedTimeMs) / 1000;
        ((TextView) findViewById(R.id.duration)).setText(String.format("%d:%02d", s / 60, s % 60));
        mTimer.postDelayed(this::showDuration, 1000);
    }

    public void onHangUp(View v) {
        XMPPTransfer.sendVideoChatMsgToContact(getIntent().getStringExtra("SENDERID"), 2, getIntent().getStringExtra("ROOMID"),
                !getIntent().getBooleanExtra("VIDEO_CALL", true), false);
        callStartedTimeMs = 0;
        callStartTime = 0;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimer.removeCallbacksAndMessages(null);
        App.mVideoChatIsActive = false;
    }
}
