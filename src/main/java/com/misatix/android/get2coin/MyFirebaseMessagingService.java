/*
 * Receives Firebase Cloud Messaging pushes and turns their data payload into app actions: incoming
 * call offers, chat messages handed to XMPPTransfer, wallet transaction notices and presence
 * pings. onMessageReceived first logs the push and starts XMPP if the connection is down, then
 * branches on the body. "CALL" stores the call as a note and either rings through a full-screen
 * notification or opens IncomingCallActivity; any other payload with a note is decoded and passed
 * to handleIncomingMessage. Call state is shared with the rest of the app through
 * App.mVideoChatIsActive and App.mCurrentRoomName, which the ringing path sets and a timer clears.
 * showNotification is the public static helper for ordinary alerts, and onNewToken keeps the
 * latest push token.
 */
package com.misatix.android.get2coin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = MyFirebaseMessagingService.class.getName();

  /**
   * Server-corrected local seconds of the last presence check; as an instance field, the 30 second
   * throttle holds only for this service object.
   */
  long lastFCMOnlineSendTime = 0;

  @Override
  public void onMessageSent(String msg) {
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String,String> data = remoteMessage.getData();

    // Empty defaults keep the log line readable when the push has no data; the map lookups below
    // can still yield null for absent keys.
    String sender_jid = "";
    String sender = "";
    String note = "";
    String msgIdent = "";
    if (data.size() > 0) {
      sender_jid = data.get("sender_jid");
      sender = data.get("sender");
      note = data.get("note");
      if (note != null) {
        // The note may embed an identifier between <msgid> tags, which is extracted only for the
        // log line, e.g. "a<msgid>42</msgid>" gives "42".
        int posBeginXMLNode = note.indexOf("<msgid>");
        int posEndXMLNode = note.indexOf("</msgid>");
        if ((posBeginXMLNode != -1) && (posEndXMLNode != -1)) {
          msgIdent = note.substring(posBeginXMLNode + "<msgid>".length(), posEndXMLNode);
        }
      }
    }
    XMPPTransfer.writeFCMToLogFile("FCM_onMessageReceived_From: "+remoteMessage.getFrom()+
      ", sender_jid="+sender_jid+", senderuserid="+sender+", msgIdent="+msgIdent);

    // check xmpp connection
    if ((App.XMPPGlobals.mXmppConnection == null)
      || (!App.XMPPGlobals.mXmppConnection.isConnected())
      || (!App.XMPPGlobals.mXmppConnection.isAuthenticated())) {
      XMPPTransfer.StartXmpp(false, true);
    }

    // Check if message contains a data payload.
    if (data.size() > 0) {
      String body = data.get("body");
      if ((body != null) && body.equals("CALL")) {
        String roomName = data.get("roomname");
        String hasVideo = data.get("hasVideo");
        String senderPhoneNumber = data.get("sender_phonenumber");
        // Without a room name or video flag a call offer can't be answered, so it is dropped
        // before any contact or database work.
        if ((roomName == null) || (hasVideo == null)) {
          return;
        }
        String senderTimeStr = data.get("senderTime");
        // senderTime stays 0 when missing or unparsable, and 0 disables both the contact update
        // and the outdated-call check below.
        long senderTime = 0;
        if (senderTimeStr != null) {
          try {
            senderTime = Long.parseLong(senderTimeStr.trim());
          } catch (NumberFormatException e) {
            senderTime = 0;
          }
        }

        // check local contact list
        String name = XMPPTransfer.getStringFromContactDBbyUserid(sender, 3);
        // A sender with no value in field 3 or field 6 is added from the pushed phone number with
        // empty JIDs and then synced; a known sender only gets field 24 raised to senderTime when
        // it is newer, never lowered.
        if ((name == null) || (name.length() == 0)
            || (XMPPTransfer.getStringFromContactDBbyUserid(sender, 6) == null)) {
          String[] jids = new String[2];
          Arrays.fill(jids, "");
          XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact(
              XMPPTransfer.NormalizePhonenumber(senderPhoneNumber), senderPhoneNumber, sender, "", jids, "",
              "", false, "", "", false, 0));
          XMPPTransfer.SyncContact(true, true, false, XMPPTransfer.NormalizePhonenumber(senderPhoneNumber));

        } else { // contact in local contact list!
          if (senderTime > 0) {
            if (senderTime > XMPPTransfer.getIntFromContactDBbyUserid(sender, 24)) {
              XMPPTransfer.updateXMPPContactInDBbyUserid(sender, (int) senderTime, 24);
            }
          }
        }

        // Server-corrected time in seconds: the offset is in seconds here and is multiplied by
        // 1000 wherever milliseconds are needed below.
        long localTime =  System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
        // While a call in another room is active, the new caller gets a reply through
        // sendVideoChatMsgToContact instead of ringing; a repeated offer for the room already
        // active is ignored.
        if (App.mVideoChatIsActive && !roomName.equals(App.mCurrentRoomName)) {
          XMPPTransfer.sendVideoChatMsgToContact(sender, 3, roomName, hasVideo.equals("0"), false);
        } else {
          if (App.mVideoChatIsActive && roomName.equals(App.mCurrentRoomName)) {
            return;
          }

          // Offers more than 20 seconds old are logged and dropped, but only when both sender time
          // and server time are known; e.g. localTime 1000 and senderTime 975 gives 1000 > 995, so
          // it is discarded, while senderTime 985 rings.
          if ((senderTime != 0) && (App.mNosServerTime != 0) && (localTime > senderTime+20)) {
            ToastActivity.SendLogToNos(
                "outdated video call note discarded. senderTime=" + senderTime +
                    " ,localTime=" + localTime + ", nosTime=" + App.mNosServerTime + ", diff=" + App.mDiffNosServerTimeVsLocalTime, 777);
          } else {

            String timeStr = new SimpleDateFormat("HH:mm:ss").format(
                new Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000));
            String noteHeader = (hasVideo.equals("0") ? App.getContext().getResources().getString(R.string.voiceChat) :
                App.getContext().getResources().getString(R.string.videoChat)) +
                "\n" + timeStr + ": " + App.getContext().getResources().getString(R.string.called);

            Calendar calendar = Calendar.getInstance();
            // Sets the expiry seven calendar days ahead, shifted by the server offset like the other
            // times.
            calendar.add(Calendar.DAY_OF_YEAR, 7);
            long expireTime = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime*1000;
            long sent = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000;
            // Records the call as a note from the sender to the own user id, grouped under the
            // sender; the database is opened just for this insert and closed right after.
            DataAdapter.BotherMeNoteInfo botherMeNoteInfo = new DataAdapter.BotherMeNoteInfo(256, sent, expireTime, -1, roomName);
            botherMeNoteInfo.setText(noteHeader);
            botherMeNoteInfo.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
            botherMeNoteInfo.setMsgFrom(sender);
            botherMeNoteInfo.setMsgGroup(sender);
            botherMeNoteInfo.setBugMeMode(2);
            botherMeNoteInfo.setSelfieCheck(false);
            botherMeNoteInfo.setSendState(0);
            botherMeNoteInfo.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000);
            botherMeNoteInfo.setReceiveTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000);
            DataAdapter dataSource = new DataAdapter();
            dataSource.open(false);
            dataSource.createBotherMeNote(botherMeNoteInfo);
            dataSource.close();

            // The call details travel as extras: the room, the caller and whether video is on
            // ("1").
            Intent notificationIntent = new Intent(App.getContext(), IncomingCallActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("roomName", roomName);
            notificationIntent.putExtra("userId", sender);
            notificationIntent.putExtra("withVideo", hasVideo.equals("1"));

            // Only on API 26+ and when the device is locked or the app is in the background does
            // the call go through a full-screen notification; otherwise the activity is started
            // directly from the service context.
            if ((App.isLocked() || !App.isForeground()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

              notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

              // show the call as a full screen notification on top of the lock screen
              NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(NOTIFICATION_SERVICE);
              // Created only once, because an existing channel keeps its settings; the silent,
              // vibrating, high-importance setup here applies on first creation.
              if (notificationManager.getNotificationChannel("infrontOfLockscreen") == null) {
                NotificationChannel channel = new NotificationChannel("infrontOfLockscreen", "ALARMO!", NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(null, null);
                channel.enableLights(true);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
              }

              // find displayname
              String displayName = XMPPTransfer.getStringFromContactDBbyUserid(sender, 30);
              if (displayName == null || (displayName.length() == 0)) {
                displayName = XMPPTransfer.getStringFromContactDBbyUserid(sender, 3);
              }
              // Both PendingIntents use request code 0 with the same intent, so they resolve to
              // one PendingIntent whose extras FLAG_UPDATE_CURRENT replaces with the latest call;
              // the 40 second timeout matches the ringing timer below.
              Notification notification = new Notification.Builder(App.getContext(), "infrontOfLockscreen")
                  .setContentTitle(App.getContext().getString(R.string.app_name))
                  .setContentText("CALLING: "+displayName)
                  .setSmallIcon(R.drawable.g2c_shapeable)
                  .setFullScreenIntent(
                      PendingIntent.getActivity(App.getContext(), 0, notificationIntent,
                          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true)
                  .setCategory(Notification.CATEGORY_CALL)
                  .setVisibility(Notification.VISIBILITY_PUBLIC)
                  .setTimeoutAfter(40000)
                  .setContentIntent(
                      PendingIntent.getActivity(App.getContext(), 0,
                          notificationIntent, PendingIntent.FLAG_IMMUTABLE)).build();
              notification.flags |= Notification.FLAG_INSISTENT;
              try {
                notificationManager.notify(23845, notification);
                // Marking the room active only after notify succeeds makes later offers for it be
                // ignored and sends offers for other rooms down the busy path; if notify throws,
                // the flags stay unset.
                App.mVideoChatIsActive = true;
                App.mCurrentRoomName = roomName;
                // After 40 seconds the task clears both flags without checking which room is
                // current at that time.
                final Timer ringingTimer = new Timer();
                ringingTimer.schedule(
                    new TimerTask() {
                      @Override
                      public void run() {
                        App.mCurrentRoomName = null;
                        App.mVideoChatIsActive = false;
                        // its one task is done: the timer's thread ends
                        ringingTimer.cancel();
                      }
                    },
                    40000
                );
              } catch (Exception e) {
              }

            } else {
              App.getContext().startActivity(notificationIntent);
            }
          }
        }
      }

      else { // No Video Call

        if ((note != null) && (note.length() > 0)) {
          // A note starting with "!" carries plain text after that mark; any other note is Base64
          // text decoded as UTF-8.
          String msg = note.substring(1);
          if (!note.startsWith("!")) {
            byte[] decoded = Base64.decode(note, Base64.DEFAULT);
            try {msg = new String(decoded, "UTF-8");} catch (Exception e) {}
          }
          XMPPTransfer xmppTransfer = new XMPPTransfer(false);
          XMPPTransfer.writeXmppMsgToLogFile(TAG+": onMessageReceived: call handleIncomingMessage for msg \""+msg+"\"");
          // The bare sender_jid from the payload is completed with the domain before the text goes
          // to handleIncomingMessage.
          xmppTransfer.handleIncomingMessage(msg, sender_jid + "@xmpp.example", true);
        }
      }

      // notification from the server about newly received bitcoins
      if ((sender != null) && (sender.equals("0"))) {
        // Both prefixes are 12 characters, so substring(12) leaves "txid#suffix"; e.g.
        // "WALLETNOTIFYab12#3" gives txid "ab12" and stores "ab12#3".
        if ((body != null) && !body.equals("CLEARANCE") && (body.startsWith("WALLETNOTIFY") || (body.startsWith("BTCOUTNOTIFY")))) {
          String txid = "";
          boolean newTx = true;
          String[] parts = body.substring(12).split("#");
          if (parts.length > 0) txid = parts[0];
          // entries whose suffix after '#' is not numeric are not stored
          if (parts.length > 1) {
            try {
              Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
              newTx = false;
            }
          }

          SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
          // txids2Monitor holds entries separated by ";", and an entry counts as present when it
          // starts with txid, so a repeated push adds nothing; with an empty txid every stored
          // entry matches, so nothing is added once the list has entries.
          String oldValue = sharedPrefs.getString("txids2Monitor", "");
          String[] sentdata = (oldValue.length() > 0) ? oldValue.split(";") : new String[0];

          for (int i=0; i<sentdata.length; i++) {
            if (sentdata[i].startsWith(txid)) {
              newTx = false;
              break;
            }
          }
          if (newTx) {
            // Appends after a ";" joiner, e.g. stored "aa#1" plus "bb#2" becomes "aa#1;bb#2";
            // apply() writes asynchronously.
            String newValue = (sentdata.length > 0) ? (String.join(";", sentdata)+";") : "";
            newValue += body.substring(12);
            sharedPrefs.edit().putString("txids2Monitor", newValue).apply();
          }
        }
        // Shown for every push from sender "0", whether or not the body matched, always with ID 1,
        // so a newer alert replaces the previous one.
        showNotification("", getString(R.string.newBitcoins), 1);
      }
      long localTime =  System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
      // At most one presence check per 30 seconds per instance, and an online message goes out
      // only if both the last global online send and the contact's lastSeen are at least 600
      // seconds old; e.g. lastSeen 1000 at localTime 1500 sends nothing.
      if (lastFCMOnlineSendTime + 30 <= localTime) {
        lastFCMOnlineSendTime = localTime;
        if ((sender != null) && (sender.length() > 0)) {
          XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(sender, 1);
          if (contact != null) {
            if ((XMPPTransfer.mLastSendTime_OnlineMessages + 600 <= localTime) && ((contact.lastSeen + 600 <= localTime))) {
              XMPPTransfer.sendOnlineMsgToContact(contact);
            }
          }
        }
      }
    }
  }

  @Override
  public void onNewToken(String s) {
    XMPPTransfer.writeFCMToLogFile("FCM_onNewToken: " + s);
    // Each refreshed token overwrites the previous one under "firebaseToken".
    FileTransferActivity.putSharedPreferencesString("firebaseToken", s);
  }

  public static void showNotification(String NotificationTitle, String NotificationText, int notID) {
    Intent notificationIntent = new Intent(App.getContext(), FunctionChoiceActivity.class);

    // IDs from 13372344 up pass the title as EXTRA_CHAT_WITH and the offset as EXTRA_ID, e.g.
    // notID 13372349 sends 5.
    if (notID >= 13372344) {
      notificationIntent.putExtra("EXTRA_CHAT_WITH", NotificationTitle);
      notificationIntent.putExtra("EXTRA_ID", notID - 13372344);
    }
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Using notID as request code gives each ID its own PendingIntent, and FLAG_CANCEL_CURRENT
    // replaces an older one for the same ID so fresh extras are used.
    PendingIntent actionintent = PendingIntent.getActivity(App.getContext(), notID, notificationIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

    Bitmap bm = null;
    try {
      // The large icon is the first emoji in the text, or the app icon when there is none (ID 0);
      // any failure leaves bm null and the notification goes without a large icon.
      int resId = EmojiSupport.getFirstEmoId(NotificationText);
      bm = BitmapFactory.decodeResource(App.getContext().getResources(), (resId == 0) ? R.drawable.g2c_shapeable : resId);
    } catch (Throwable t) {}

    NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(NOTIFICATION_SERVICE);
    // Multi-line text shows the first line as title and the second as content; further lines are
    // dropped, and single-line text stays the content with no title.
    String[] txtLines = NotificationText.split("\n");

    Notification notification;
    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String id = "Notes channel";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(id, App.getContext().getResources().getString(R.string.app_name), importance);
      // Creating a channel that already exists does not change its settings, so repeating this on
      // each call keeps the first setup.
      notificationManager.createNotificationChannel(channel);

      Notification.Builder builder = new Notification.Builder(App.getContext(), channel.getId());
      builder.setContentIntent(actionintent).setSmallIcon(R.drawable.g2c_shapeable).setWhen(System.currentTimeMillis())
          .setAutoCancel(true).setNumber(1).setSound(sound).setContentText(NotificationText);

      if (txtLines.length > 1) builder.setContentTitle(txtLines[0]).setContentText(txtLines[1]);
      if (bm != null) builder.setLargeIcon(bm);

      builder.setVisibility(Notification.VISIBILITY_PUBLIC);

      notification = builder.build();

    } else {
      // Below API 26 the compat builder is used without a channel, with the same content, icon and
      // sound.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext());
      builder.setContentIntent(actionintent).setSmallIcon(R.drawable.g2c_shapeable).setWhen(System.currentTimeMillis())
          .setAutoCancel(true).setNumber(1).setSound(sound).setContentText(NotificationText);

      if (txtLines.length > 1) builder.setContentTitle(txtLines[0]).setContentText(txtLines[1]);
      if (bm != null) builder.setLargeIcon(bm);

      builder.setVisibility(Notification.VISIBILITY_PUBLIC);

      notification = builder.build();
    }
    // Errors from notify are swallowed, so the caller gets no sign that posting failed.
    try {
      notificationManager.notify(notID, notification);
    } catch (Exception e) {
    }
  }

  public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  public static void noOp() {
  }
}
