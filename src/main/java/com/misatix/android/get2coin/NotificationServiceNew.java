/*
 * Shows note and clearance notifications, promoting the service to the foreground when allowed.
 * onStartCommand first retries the XMPP start when needed, then handles a stop action, a clearance
 * flag, or a note id that it loads from the database. notificationFromInfo builds the text for a
 * note, and showNotification turns an id and message into a notification that opens
 * FunctionChoiceActivity. Note notifications use the note id plus 13372344 as their notification
 * id, so showNotification can tell them apart from id 1, which is the clearance notification.
 */
package com.misatix.android.get2coin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

// Service that shows note notifications in the foreground
public class NotificationServiceNew extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts from the pushAlert text for the sender. When the group has no stored name and the
     * note has text, the message becomes the note itself (group longer than 32 characters) or
     * "sender: note". A non-empty chatWith is prepended on its own line, and showNotification
     * later uses that first line as the title.
     */
    private void notificationFromInfo(DataAdapter.BotherMeNoteInfo botherNote) {
        String chatWith;
        String sFrom = XMPPTransfer.getStringFromContactDBbyUserid(botherNote.getMsgFrom(), 30);
        // Falls back to contact field 3 when field 30 is missing or empty.
        if (sFrom == null || sFrom.length() == 0) sFrom = XMPPTransfer.getStringFromContactDBbyUserid(botherNote.getMsgFrom(), 3);
        String message = String.format(App.getContext().getResources().
                getString(R.string.pushAlert), sFrom);
        // The first 32 characters of the group string serve as the contact key for all lookups
        // below.
        String groupID = botherNote.getMsgGroup().substring(0,32);
        String groupName = XMPPTransfer.getStringFromContactDBbyUserid(groupID, 16);
        String note = App.textFromNote(botherNote);
        note = EmojiSupport.getEmotifiedText(note,24, true).toString();
        if ((groupName == null || groupName.length() == 0) && note.length() > 0) {
            if (botherNote.getMsgGroup().length() > 32) {
                message = note;
            } else {
                message = String.format("%s: %s", sFrom, note);
            }
        }
        chatWith = null;
        // For example, with chatWith "Team" and message "Bob: hi", the text becomes "Team\nBob:
        // hi", which shows as title "Team" and text "Bob: hi".
        if (botherNote.getMsgGroup().length() > 32) chatWith = XMPPTransfer.getStringFromContactDBbyUserid(groupID, 2);
        if (chatWith != null && chatWith.length() > 0) {
            message = chatWith + "\n" + message;
        }

        // subtract 13372344 to get the BotherMeNote.ID. Below 13372344 is for the clearance note
        showNotification(groupID, message, (int) botherNote.getId()+13372344);
    }

    /**
     * Every path returns START_NOT_STICKY. The XMPP check runs first on each start, and any
     * exception it throws is swallowed so that the notification handling still runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check, if there is a phone number and the account was not connected:
        try {
            if ((!XMPPPhonenumber.ReadPhonenumber().isEmpty() && !App.XMPPGlobals.xmppIsConnected()) ||
                    XMPPTransfer.phonenumbersSentTimestampIsOld()) {
                XMPPTransfer.writeToLogFile("NotificationServiceNew: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
                XMPPTransfer.SyncContactsAndStartXmpp(false,false, false);
            }
        } catch (Throwable ignored) {
        }

        // The stop action removes the foreground notification and clears the shared flag that
        // records foreground state.
        if ("com.misatix.android.get2coin.ACTION_STOP_FOREGROUND".equals(intent.getAction())) {
            stopForeground(true);
            App.mNotificationServiceNewStartedInForeground = false;
            return START_NOT_STICKY;
        }

        boolean clearance = intent.getBooleanExtra("EXTRA_CLEARANCE", false);
        if (clearance) {
            String message = getString(R.string.newBitcoins);
            showNotification("", message, 1);
            return START_NOT_STICKY;
        }

        // A missing EXTRA_ID gives -1. If no note is found for the id, no notification is shown.
        long id = intent.getLongExtra("EXTRA_ID", -1);
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(true);
        DataAdapter.BotherMeNoteInfo botherNote = dataAdapter.fetchBotherMeNote(id);
        dataAdapter.close();
        if (botherNote == null) return START_NOT_STICKY;

        notificationFromInfo(botherNote);

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ids of 13372344 and above carry the chat and the note id back to the activity; id 1 carries
     * the clearance flag. The badge number is the count of notes with sendState 6. startForeground
     * is tried first, and plain notify is used if it throws.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void showNotification(String groupID, String message, int notificationId) {
        Intent mainActIntent = new Intent(App.getContext(), FunctionChoiceActivity.class);
        if (notificationId >= 13372344) {
            mainActIntent.putExtra("EXTRA_CHAT_WITH", groupID);
            mainActIntent.putExtra("EXTRA_ID", notificationId - 13372344);
        } else {
            if (notificationId == 1) mainActIntent.putExtra("clearance", true);
        }
        mainActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code, together with FLAG_CANCEL_CURRENT, gives
        // each note its own pending intent with current extras.
        PendingIntent MainActPendingIntent = PendingIntent.getActivity(App.getContext(), notificationId,
                mainActIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = null;
        try {
            // Uses the first emoji's drawable as the large icon, or the app drawable when the
            // lookup returns 0. A decoding failure leaves no large icon.
            int emo = EmojiSupport.getFirstEmoId(message);
            if (emo == 0) emo = R.drawable.g2c_shapeable;
            icon = BitmapFactory.decodeResource(App.getContext().getResources(), emo);
        } catch (Throwable ignored) {
        }

        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(true);
        android.database.Cursor unsent = dataAdapter.fetchAllBotherMeNotesWhere("sendState = 6");
        int count = unsent.getCount();
        unsent.close();
        dataAdapter.close();

        NotificationManager notificationManager =
                (NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // With two or more lines, line one becomes the title and line two the text; any further
        // lines are not shown.
        String[] msgElements = message.split("\n");

        Notification not;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Notes channel";
            String channelTitle = App.getContext().getResources().getString(R.string.app_name);
            // The channel is created on every call; Android keeps a single channel per id.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelTitle, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder nb = new Notification.Builder(App.getContext(), channel.getId())
                    .setContentIntent(MainActPendingIntent)
                    .setSmallIcon(R.drawable.g2c_shapeable)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true).setNumber(count)
                    .setContentText(message);
            if (msgElements.length > 1) {
                nb.setContentTitle(msgElements[0]).setContentText(msgElements[1]);
            }
            if (icon != null) nb.setLargeIcon(icon);
            not = nb.build();
        } else {
            // Below Android O the compat builder is used without a channel.
            NotificationCompat.Builder nb = new NotificationCompat.Builder(App.getContext());
            nb.setContentIntent(MainActPendingIntent)
                    .setSmallIcon(R.drawable.g2c_shapeable)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true).setNumber(count)
                    .setContentText(message);
            if (msgElements.length > 1) {
                nb.setContentTitle(msgElements[0]).setContentText(msgElements[1]);
            }
            if (icon != null) nb.setLargeIcon(icon);
            not = nb.build();
        }

        try {
            startForeground(notificationId, not);
            // remember, that we started foreground service
            App.mNotificationServiceNewStartedInForeground = true;
        } catch (Exception ex) {
            // not allowed in the foreground: the notification is still shown
            notificationManager.notify(notificationId, not);
        }
    }
}
