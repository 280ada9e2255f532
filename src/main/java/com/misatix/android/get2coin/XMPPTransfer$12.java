package com.misatix.android.get2coin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;

/**
 * Handles an incoming call: stores it as a note, then opens the call screen or posts a full-screen
 * notification.
 */
class XMPPTransfer$12 implements Runnable {
    final XMPPTransfer this$0;
    final int val$incomingCallNotificationId;
    final boolean val$isAudioCall;
    final String val$roomName;
    final String val$senderUserid;

    XMPPTransfer$12(XMPPTransfer transfer, String roomName, boolean isAudioCall, String senderUserid, int incomingCallNotificationId) {
        this.this$0 = transfer;
        this.val$roomName = roomName;
        this.val$isAudioCall = isAudioCall;
        this.val$senderUserid = senderUserid;
        this.val$incomingCallNotificationId = incomingCallNotificationId;
    }

    @Override
    public void run() {
        try {
            // Waits 2 s before checking; an interruption just ends the wait early.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
        }
        // If this room's call is already active, neither a note nor a second screen is produced.
        if (App.mVideoChatIsActive && this.val$roomName.equals(App.mCurrentRoomName)) {
            return;
        }
        // The server offset is held in seconds, hence the factor 1000.
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L));
        Resources resources = App.getContext().getResources();
        String chatType = resources.getString(this.val$isAudioCall ? R.string.voiceChat : R.string.videoChat);
        String text = chatType + "\n" + time + ": " + App.getContext().getResources().getString(R.string.called);

        // The note expires one week from now
        Calendar calendar = Calendar.getInstance();
        calendar.roll(Calendar.DAY_OF_YEAR, 7);
        long expireTime = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        // The note is stored for every call that gets here, even when another room later takes the
        // screen.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(256, now, expireTime, -1, this.val$roomName);
        note.setText(text);
        note.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
        note.setMsgFrom(this.val$senderUserid);
        note.setMsgGroup(this.val$senderUserid);
        note.setBugMeMode(2);
        note.setSelfieCheck(false);
        note.setSendState(0);
        note.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
        note.setReceiveTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
        DataAdapter adapter = new DataAdapter();
        adapter.open(false);
        adapter.createBotherMeNote(note);
        adapter.close();

        // Only the most recently announced room gets a call screen. Clearing the name makes a
        // second run for the same room stop here.
        if (!this.this$0.mNewCallRoomName.equals(this.val$roomName)) {
            return;
        }
        this.this$0.mNewCallRoomName = "";
        Intent intent = new Intent(App.getContext(), IncomingCallActivity.class);
        intent.addFlags(268435456);
        intent.putExtra("roomName", this.val$roomName);
        intent.putExtra("userId", this.val$senderUserid);
        intent.putExtra("withVideo", !this.val$isAudioCall);
        // The activity is started directly when unlocked and in the foreground, or below API 26,
        // where notification channels don't exist.
        if ((!App.isLocked() && App.isForeground()) || Build.VERSION.SDK_INT < 26) {
            App.getContext().startActivity(intent);
            return;
        }
        intent.addFlags(1409318912);
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService("notification");
        // The channel is created only once; later changes to these settings don't reach an
        // existing channel.
        if (notificationManager.getNotificationChannel("infrontOfLockscreen") == null) {
            NotificationChannel channel = new NotificationChannel("infrontOfLockscreen", "ALARMO!", 4);
            channel.setSound(null, null);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        // If the first contact field is empty, the name comes from another field.
        String callerName = XMPPTransfer.getStringFromContactDBbyUserid(this.val$senderUserid, 30);
        if (callerName == null || callerName.length() == 0) {
            callerName = XMPPTransfer.getStringFromContactDBbyUserid(this.val$senderUserid, 3);
        }
        Notification notification = new Notification.Builder(App.getContext(), "infrontOfLockscreen")
                .setContentTitle(App.getContext().getString(R.string.app_name))
                .setContentText("CALLING: " + callerName)
                .setSmallIcon(R.drawable.g2c_shapeable)
                .setFullScreenIntent(PendingIntent.getActivity(App.getContext(), 0, intent, 201326592), true)
                .setCategory("call")
                .setVisibility(1)
                .setTimeoutAfter(40000L)
                .setContentIntent(PendingIntent.getActivity(App.getContext(), 0, intent, 67108864))
                .build();
        notification.flags |= 4;
        try {
            notificationManager.notify(this.val$incomingCallNotificationId, notification);
            // The call is marked active only after notify succeeds, so a failed notify doesn't
            // block later calls.
            App.mVideoChatIsActive = true;
            App.mCurrentRoomName = this.val$roomName;
            // The state is cleared after 40 s, the same span as the notification timeout.
            new Timer().schedule(new XMPPTransfer$12$1(this), 40000L);
        } catch (Exception e) {
            String error = "showNotification(): " + e;
        }
    }
}
