/*
 * Shows an incoming voice or video call over the lock screen, rings the default ringtone on a
 * background task for at most 40 seconds, and on accept joins the call either as a Jitsi
 * conference or through a direct WebRTC CallActivity. State is shared through the static fields
 * keepPlaying, hangupMsgReceived and roomName and through App's static call fields, which the
 * ringing task polls and the handlers clear. Declining, timing out and a received hangup each stop
 * the ringing, send a message to the contact through XMPPTransfer and finish the screen.
 * Permission answers and the return from system settings re-enter onAccept with a null view, so
 * accepting may take several rounds.
 */
package com.misatix.android.get2coin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.misatix.android.get2coin.webrtc.CallActivity;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.URL;
import java.util.ArrayList;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

@SuppressWarnings({"WeakerAccess", "deprecation", "RedundantSuppression"})
public class IncomingCallActivity extends AppCompatActivity {

    // Loop condition of the MakeNoise task; set true in onCreate and cleared by accepting,
    // declining, the 40 second timeout or a hangup. onAccept also reads it to ignore taps once
    // ringing has stopped.
    public static boolean keepPlaying;

    // Polled by the ringing task every 100 ms while the ringtone plays and once per ring cycle;
    // when it is true the task ends the call and shows the hung-up toast.
    public static boolean hangupMsgReceived;

    // Taken from the "withVideo" extra, defaulting to true; decides whether the camera permission
    // is needed and fills the video extras for CallActivity.
    private boolean withVideo;

    /** The ringing is silenced; the call still rings out, times out or is hung up. */
    private volatile boolean muted;

    // Room currently shown; onCreate drops an intent for the same room, and decline and onDestroy
    // reset it to "" so the same room can ring again later.
    public static String roomName = "";

    @Override
    protected void onStart() {
        super.onStart();
        // hangupMsgReceived is static and outlives earlier calls, so it is cleared here before the
        // ringing task starts polling it.
        App.setCurrentActivity(this);
        hangupMsgReceived = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // delete the "infrontOfLockscreen" notification channel
            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel("infrontOfLockscreen");
        }
        // API 27 and later use the activity methods; older versions fall back to window flags, and
        // only that branch keeps the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(IncomingCallActivity.this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Duplicate guard: with roomName already "abc" (or App.mLastIncomingRoomName "abc"), a
        // second intent for "abc" finishes at once without ringing or sending anything; a missing
        // extra is treated the same way.
        String lastRoomName = getIntent().getStringExtra("roomName");
        if (lastRoomName == null || lastRoomName.equals(roomName) || lastRoomName.equals(App.mLastIncomingRoomName)) {
            finish();
            return;
        }
        roomName = lastRoomName;
        App.mLastIncomingRoomName = roomName;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.incoming_call);

        withVideo = getIntent().getBooleanExtra("withVideo", true);

        String videoChatWith = getIntent().getStringExtra("userId");
        // These App statics are what the ringing task, onDecline and the conference-terminated
        // receiver read and clear later.
        App.mVideoChatIsActive = true;
        App.mCurrentRoomName = roomName;
        App.mWithVideo = withVideo;
        App.mVideoChatWith = videoChatWith;

        TextView callerView = findViewById(R.id.caller);
        // Two contact fields are combined: both present gives "Ann (a1)", only the nickname gives
        // "a1", no nickname leaves the first field as is.
        String caller = XMPPTransfer.getStringFromContactDBbyUserid(videoChatWith, 30);
        String nickname = XMPPTransfer.getStringFromContactDBbyUserid(videoChatWith, 4);
        if (nickname != null && !nickname.isEmpty()) {
            if (caller != null && !caller.isEmpty()) {
                caller += " (" + nickname + ")";
            } else {
                caller = nickname;
            }
        }
        callerView.setText(caller);
        ImageView photo = findViewById(R.id.profile_pic);
        // Clips the photo to the outline of the view's background shape.
        photo.setClipToOutline(true);
        photo.setImageURI(XMPPTransfer.getContactImageURIbyUserid(videoChatWith));

        // Must be set before the task starts, since its loop exits at once while keepPlaying is
        // false.
        keepPlaying = true;
        App.startAsyncTask(new MakeNoise());

        // The message to the caller is sent on its own thread so the network work stays off the
        // main thread.
        new Thread(new Runnable() {
            public void run() {
                XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 6, App.mCurrentRoomName, !App.mWithVideo, false);
            }
        }, "sendRinging").start();
    }

    public void onAccept(View view) {
        // a tap on a call that no longer rings does nothing; the answers to the permission
        // requests and settings below come back here without a view
        if (!keepPlaying && view != null) return;
        // Clearing the flag stops the ringing loop before any permission dialog; re-entries with a
        // null view skip the guard above, so they still proceed.
        keepPlaying = false;
        // One permission is asked per round, microphone first, then the camera for video calls;
        // each answer returns through onRequestPermissionsResult, which calls onAccept again to
        // check the next one.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED &&
                App.mayRequestPermission(this, Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9568924);
        } else if (withVideo && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                App.mayRequestPermission(this, Manifest.permission.CAMERA)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 9568924);
        } else if ((withVideo && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(IncomingCallActivity.this);
            builder.setTitle(R.string.allowInSystemSettings);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, 9568924);
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
            App.fixDlgStyle(dialog);
        } else {
            // All permissions are in place here; the ringing screen closes before the call screen
            // is opened.
            finish();
            // upper case room names are Jitsi conferences, all others are direct WebRTC calls
            if (roomName.equals(roomName.toUpperCase())) {
                // For example "ROOM42" equals its upper case and joins Jitsi, while "room42"
                // starts CallActivity; a name of digits only also counts as upper case.
                joinConference(roomName, false);
            } else {
                Uri uri = Uri.parse("");
                // This side answers, so IS_INITIATOR is false, and both VIDEO_CALL and CAMERA2
                // follow withVideo; SENDERID is the caller's userId extra.
                Intent intent = new Intent(this, CallActivity.class);
                intent.setData(uri);
                intent.putExtra("ROOMID", roomName);
                intent.putExtra("IS_INITIATOR", false);
                intent.putExtra("SENDERID", getIntent().getStringExtra("userId"));
                intent.putExtra("LOOPBACK", false);
                intent.putExtra("VIDEO_CALL", withVideo);
                intent.putExtra("CAMERA2", withVideo);
                intent.putExtra("VIDEOCODEC", "");
                intent.putExtra("", true);
                intent.putExtra("CAPTURETOTEXTURE", true);
                intent.putExtra("AUDIOCODEC", "OPUS");
                startActivity(intent);
            }
        }
    }

    // Sets shared Jitsi defaults, signs an HS256 token, registers receivers for the end of the
    // conference and the custom overflow button, then launches JitsiMeetActivity; any exception
    // ends the method silently without launching.
    @SuppressWarnings("SameParameterValue")
    static void joinConference(String roomName, final boolean isModerator) {

        // Counter kept as a read, add one and write back in shared preferences.
        FileTransferActivity.putSharedPreferencesLong("numberOfVCStarts", FileTransferActivity.getSharedPreferencesLong("numberOfVCStarts") + 1);

        try {

            URL jitssiURL = new URL("");
            JitsiMeetConferenceOptions defaultOptions
                    = new JitsiMeetConferenceOptions.Builder()
                    .setServerURL(jitssiURL)
                    .setFeatureFlag("welcomepage.enabled", false)
                    .setFeatureFlag("invite.enabled", false)
                    .setFeatureFlag("add-people.enabled", false)
                    .setFeatureFlag("calendar.enabled", false)
                    .setFeatureFlag("call-integration.enabled", false)
                    .setFeatureFlag("chat.enabled", false)
                    .setFeatureFlag("close-captions.enabled", false)
                    .setFeatureFlag("meeting-name.enabled", false)
                    .setFeatureFlag("kick-out.enabled", false)
                    .setFeatureFlag("conference-timer.enabled", false)
                    .setFeatureFlag("recording.enabled", false)
                    .setFeatureFlag("reactions.enabled", false)
                    .setFeatureFlag("raise-hand.enabled", false)
                    .setFeatureFlag("settings.enabled", false)
                    .setFeatureFlag("server-url-change", false)
                    .setFeatureFlag("security-options.enabled", false)
                    .setFeatureFlag("prejoinpage.hideDisplayName", true)
                    .setFeatureFlag("prejoinpage.enabled", false)
                    .setFeatureFlag("lobby-mode.enabled", false)
                    .setFeatureFlag("speakerstats.enabled", false)
                    .setFeatureFlag("video-mute.enabled", false)
                    .setFeatureFlag("video-share.enabled", false)
                    .setFeatureFlag("android.screensharing.enabled", false)
                    .build();
            // The defaults turn off most Jitsi features for every later launch; the per-call
            // options built below only add room, user info and token.
            JitsiMeet.setDefaultConferenceOptions(defaultOptions);

            JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
            // An empty or null name falls back to a cached preference string.
            String myName = XMPPTransfer.getMyName(false, null, App.mVideoChatWith);
            if (myName == null || myName.length() == 0)
                myName = XMPPTransfer.getSharedPreferencesString_Cached("");
            userInfo.setDisplayName(myName);

            String key = App.xor(new char[]{}, 34, new char[]{});

            // Seconds, shifted by the same server offset that MakeNoise multiplies by 1000; with
            // local 1,000,000 s and offset 5 this gives 1,000,005, so one claim holds 999,995 and
            // exp holds 1,001,805, thirty minutes later.
            long now = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
            // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b without its
            // new backslash being doubled again; the result sits inside a JSON string in the
            // context claim, and a null name is written there as the text null.
            String escapedName = myName == null ? null : myName.replace("\\", "\\\\").replace("\"", "\\\"");
            String jwtToken = Jwts.builder()
                    .setHeaderParam("", "")
                    .claim("", "" + (now - 10))
                    .claim("exp", "" + (now + 30 * 60))
                    .claim("", "jitsi")
                    .claim("", "")
                    .claim("room", "*")
                    .claim("moderator", isModerator)
                    .claim("sub", "")
                    .claim("context", "{ \"user\": { \"name\": \"" + escapedName + "\"} }")
                    .signWith(
                            SignatureAlgorithm.HS256,
                            key.getBytes())
                    .compact();

            Uri uri = Uri.parse("android.resource://com.misatix.android.get2coin/" + R.drawable.ic_iconfinder_arrow_back_352661);
            ArrayList<Bundle> btns = new ArrayList<>();
            Bundle e = new Bundle();
            e.putString("text", "Button one");
            e.putString("icon", uri.toString());
            e.putString("", "btn1");
            btns.add(e);

            JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions.Builder()
                    .setRoom(roomName)
                    .setUserInfo(userInfo)
                    .setToken(jwtToken)
                    .build();

            // When the conference ends, a moderator tells the contact, and every caller clears
            // App's call fields so the next incoming call is not dropped as a duplicate.
            IntentFilter terminateFilter = new IntentFilter();
            terminateFilter.addAction(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction());
            LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
                         @Override
                         public void onReceive(Context context, Intent intent) {
                             if (isModerator) {
                                 XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 2, App.mCurrentRoomName, !App.mWithVideo, false);
                             }
                             App.mVideoChatIsActive = false;
                             App.mCurrentRoomName = null;
                             App.mWithVideo = false;
                             App.mVideoChatWith = null;
                             App.mLastIncomingRoomName = null;
                         }
                     },
                    terminateFilter);

            // Opens the contact picker, limited to available single contacts with multi-select,
            // when the overflow button is pressed; FLAG_ACTIVITY_NEW_TASK is needed because it
            // starts from the application context.
            IntentFilter buttonPressedFilter = new IntentFilter();
            buttonPressedFilter.addAction(BroadcastEvent.Type.CUSTOM_OVERFLOW_MENU_BUTTON_PRESSED.getAction());
            LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
                         @Override
                         public void onReceive(Context context, Intent intent) {
                             Intent contactPickerIntent =
                                     new Intent(App.getContext(), ContactPickerActivity.class);
                             contactPickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                             contactPickerIntent.putExtra("allow_groups", false);
                             contactPickerIntent.putExtra("allow_myself", false);
                             contactPickerIntent.putExtra("available_only", true);
                             contactPickerIntent.putExtra("multiselect", true);

                             App.getContext().startActivity(contactPickerIntent);
                         }
                     },
                    buttonPressedFilter);

            JitsiMeetActivity.launch(App.getContext(), options);
        } catch (Exception e) {
        }
    }

    // muted is volatile, so the ringing task sees the change: the inner wait loop ends, the
    // ringtone is stopped and no new ring starts until unmuted, while the timeout still runs.
    public void onMute(View view) {
        muted = !muted;
        ((ImageButton) findViewById(R.id.muteButton)).setImageResource(muted ? R.drawable.speaker_off : R.drawable.speaker_on);
    }

    // Used by the decline button, the back key and any denied or cancelled permission request;
    // sends the contact a message and finishes.
    public void onDecline(View view) {
        // Clearing both names lets a later call for the same room pass the duplicate guard in
        // onCreate.
        roomName = "";
        App.mLastIncomingRoomName = null;
        App.mVideoChatIsActive = false;
        keepPlaying = false;
        XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 4, App.mCurrentRoomName, !App.mWithVideo, false);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // App.mLastIncomingRoomName is left as is here, so a repeated intent for that room is
        // still dropped after this screen is gone.
        roomName = "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result (request cancelled) or any denied entry declines the call; if everything
        // was granted under this request code, onAccept(null) asks for the next permission or
        // starts the call.
        if (grantResults.length == 0) {
            onDecline(null);
        } else {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    onDecline(null);
                    return;
                }
            }
            if (requestCode == 9568924) onAccept(null);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs on every return from the settings page whatever the result code, and onAccept
        // checks the permissions again.
        if (requestCode == 9568924) onAccept(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back declines the call before the key is passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onDecline(null);
        return super.onKeyDown(keyCode, event);
    }

    // Rings in cycles: play once, poll while playing, stop, pause a second, repeat until
    // keepPlaying is cleared by any path.
    private class MakeNoise extends AsyncTask<Void, Long, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone r = RingtoneManager.getRingtone(App.getContext(), ringtoneUri);
            if (r != null) {
                // The server offset is added on both sides of the comparison, so it cancels and
                // the limit is 40,000 ms of local time.
                long startTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                // ring for at most 40 seconds
                while (IncomingCallActivity.keepPlaying) {
                    // After a timeout keepPlaying is false, so this pass still stops the ringtone
                    // and sleeps one second before the loop exits.
                    if (startTime + 40 * 1000 < System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L) {
                        App.mVideoChatIsActive = false;
                        IncomingCallActivity.keepPlaying = false;
                        XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 5, App.mCurrentRoomName, !App.mWithVideo, false);
                        finish();
                    } else if (!muted)
                        r.play();
                    // Polls every 100 ms; it ends when the ringtone finishes one pass by itself,
                    // ringing is stopped or the user mutes.
                    while (r.isPlaying() && IncomingCallActivity.keepPlaying && !muted) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                        if (IncomingCallActivity.hangupMsgReceived) {
                            IncomingCallActivity.keepPlaying = false;
                            App.mVideoChatIsActive = false;
                            XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 2, App.mCurrentRoomName, !App.mWithVideo, false);
                            App.mCurrentRoomName = null;
                            ToastActivity.ShowToast(getString(R.string.hungUp), Toast.LENGTH_SHORT, null);
                            finish();
                        }
                    }
                    // unless the loop above has handled it already
                    if (IncomingCallActivity.hangupMsgReceived && IncomingCallActivity.keepPlaying) {
                        // Catches a hangup that arrives while muted or between rings, when the
                        // polling loop above did not run.
                        IncomingCallActivity.keepPlaying = false;
                        App.mVideoChatIsActive = false;
                        XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 2, App.mCurrentRoomName, !App.mWithVideo, false);
                        App.mCurrentRoomName = null;
                        ToastActivity.ShowToast(getString(R.string.hungUp), Toast.LENGTH_SHORT, null);
                        finish();
                    }
                    // Stopping and sleeping 1000 ms makes each cycle last about one ringtone pass
                    // plus a second.
                    r.stop();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            return true;
        }
    }
}
