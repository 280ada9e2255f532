/*
 * Drives push handling and calls under Robolectric. A call push on a locked phone rings through a
 * notification whose full-screen intent opens the incoming-call screen, and accepting, hanging up
 * or declining queues outgoing messages. A note push is stored once even when the same message
 * also comes over XMPP. A wallet notice is recorded once in the preferences, and a boot schedules
 * the periodic job that reconnects. Each test starts registered as MY_NUMBER with a caller account
 * stored as a contact, and ends by closing the connection and calling Stubs.quiesce.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages, the notifications they bring, calls, and the jobs after a boot. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The own number is used both to create the account and to become it in setup.
     */
    static final String MY_NUMBER = "00491709990001";
    String[] me, caller;
    String callerNumber;

    @Before
    public void registered() throws Exception {
        Stubs.online();
        me = Stubs.account(MY_NUMBER);
        Stubs.become(me, MY_NUMBER);
        // nextInt(8999999) gives 0 to 8999998, so the suffix runs from 1000000 to 9999998: always
        // seven digits, and most likely a new caller account on each run.
        callerNumber = "0049172" + (1000000 + new java.util.Random().nextInt(8999999));
        caller = Stubs.account(callerNumber);
        // Stores the caller as a contact with the name given here, which the call screen test
        // later reads from the screen.
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact(callerNumber, callerNumber, caller[0], "Carla",
                new String[]{caller[1]}, "", "", false, "", "", false, 0));
        // Granting microphone and camera up front lets accepting a call go straight on without a
        // permission request; the microphone test revokes it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // the phone lies locked on the table
        shadowOf((android.app.KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
    }

    @After
    public void quiesce() throws InterruptedException {
        XMPPTransfer.CloseConnection("");
        Stubs.quiesce();
    }

    /**
     * Reads a posted notification by its id through the shadow NotificationManager; null when none
     * has that id.
     */
    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * Counts queued outgoing bodies starting with "videochat", the code and '#'. For code 2,
     * "videochat2#..." counts but "videochat21#..." does not, because the character after the 2
     * must be '#'.
     */
    static int queuedCalls(int code) {
        int n = 0;
        try (android.database.Cursor c = XMPPTransfer.contactsDb().rawQuery("SELECT body FROM messagestosend", null)) {
            while (c.moveToNext())
                n += c.getString(0).startsWith("videochat" + code + "#") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aCallPushRingsAndTheAcceptedCallIsHungUp() throws Exception {
        // Push data is passed as alternating keys and values; the room name is "room" plus the
        // first six characters of the caller's user id.
        Stubs.push("body", "CALL", "roomname", "room" + caller[0].substring(0, 6), "hasVideo", "1", "sender", caller[0],
                "sender_jid", caller[1], "sender_phonenumber", callerNumber);
        // locked: the call rings from its notification, which opens the call screen
        Notification ringing = notification(23845);
        assertNotNull(ringing);
        // The saved intent behind the notification's full-screen intent is replayed to build the
        // incoming-call screen, as the system would launch it.
        Intent ring = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        // With microphone and camera granted in setup, accepting starts the call screen right
        // away; it is read from the started activities.
        incoming.onAccept(null);
        Intent call = shadowOf(incoming).getNextStartedActivity();
        assertEquals(com.misatix.android.get2coin.webrtc.CallActivity.class.getName(), call.getComponent().getClassName());
        com.misatix.android.get2coin.webrtc.CallActivity screen = Robolectric.buildActivity(
                com.misatix.android.get2coin.webrtc.CallActivity.class, call).setup().get();
        assertEquals("Carla", ((android.widget.TextView) screen.findViewById(R.id.callWith)).getText().toString());
        XMPPTransfer.CloseConnection(MY_NUMBER);  // the hang-up waits in the queue for the connection
        // Counting relative to the value before hang-up keeps messages queued earlier from
        // affecting the check.
        int before = queuedCalls(2);
        screen.onHangUp(null);
        assertEquals(before + 1, queuedCalls(2));
        // Hanging up also resets the static call start time to zero.
        assertEquals(0, com.misatix.android.get2coin.webrtc.CallActivity.callStartedTimeMs);
    }

    @Test
    public void aMutedAndDeclinedCallTellsTheCaller() throws Exception {
        // Builds the ringing intent by hand with the extras the screen reads, without going
        // through a push.
        Intent ring = new Intent(App.getContext(), IncomingCallActivity.class).putExtra("roomName", "room2")
                .putExtra("userId", caller[0]).putExtra("withVideo", false);
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        assertTrue(IncomingCallActivity.keepPlaying);
        incoming.onMute(null);  // the ringing is silenced; the call still waits for an answer
        assertTrue(IncomingCallActivity.keepPlaying);
        // Declining queues one message with code 4, apart from the hang-up's code 2.
        int before = queuedCalls(4);
        incoming.onDecline(null);
        assertEquals(before + 1, queuedCalls(4));
    }

    @Test
    public void aSilencedCallIsAcceptedOnceTheSystemGrantsTheMicrophone() throws Exception {
        // Revokes the microphone granted in setup, so accepting must first ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Intent ring = new Intent(App.getContext(), IncomingCallActivity.class).putExtra("roomName", "room3")
                .putExtra("userId", caller[0]).putExtra("withVideo", false);
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        incoming.onMute(incoming.findViewById(R.id.muteButton));
        incoming.onAccept(incoming.findViewById(R.id.muteButton));
        // the first time, the system asks the user
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(incoming).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Hands back the request code and permissions the activity asked with, as the system does
        // after the user grants them; the activity then starts the call screen.
        incoming.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(com.misatix.android.get2coin.webrtc.CallActivity.class.getName(),
                shadowOf(incoming).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNotePushIsStoredOnceAndNotified() throws Exception {
        // Builds the note body while acting as the caller, then switches back to the own account
        // before receiving it.
        Stubs.become(caller, callerNumber);
        // The note is valid from now for 60000 ms, one minute.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, System.currentTimeMillis(), System.currentTimeMillis() + 60000, -1);
        // The text carries a prefix of the caller id, so the lookup by text below finds only this
        // test's note.
        note.setText("Pushed " + caller[0].substring(0, 6));
        note.setMsgGroup(me[0]);
        note.setIdent(XMPPTransfer.getNewIdent());
        String body = XMPPTransfer.noteToBody(note);
        Stubs.become(me, MY_NUMBER);
        // The note payload is the body with an exclamation mark in front.
        Stubs.push("sender", caller[0], "sender_jid", caller[1], "note", "!" + body);
        // the same message over XMPP too
        new XMPPTransfer(false).handleIncomingMessage(body, caller[1] + "@chat.example/app", false);
        DataAdapter da = new DataAdapter();
        da.open(true);
        android.database.Cursor c = da.fetchAllBotherMeNotesWhere("text = ?", note.getText());
        // One row after two deliveries, the push and the XMPP message, shows the second was not
        // stored again.
        assertEquals(1, c.getCount());
        c.close();
        da.close();

        // The note notification opens the home screen with the caller as chat partner, and the
        // home screen forwards that extra to the chat screen.
        Intent open = shadowOf(Stubs.noteNotification().contentIntent).getSavedIntent();
        assertEquals(caller[0], open.getStringExtra("EXTRA_CHAT_WITH"));
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class, open).setup().get();
        assertEquals(caller[0], Stubs.started(home, ChatViewActivity.class).getStringExtra("EXTRA_CHAT_WITH"));
    }

    @Test
    public void afterABootTheJobReconnects() throws Exception {
        // Delivers boot completion straight to the receiver; the job with id 4 is then expected to
        // be pending, periodic and to target PeriodicService.
        new BootReceiver().onReceive(App.getContext(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) App.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        android.app.job.JobInfo job = scheduler.getPendingJob(4);
        assertNotNull(job);
        assertEquals(PeriodicService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        PeriodicService service = Robolectric.buildService(PeriodicService.class).create().get();
        // Starts the job by hand with null parameters, then polls up to 10000 ms for the XMPP
        // connection.
        service.onStartJob(null);
        Stubs.await("the connection", 10000, App.XMPPGlobals::xmppIsConnected);
    }

    @Test
    public void aWalletNoticeIsMonitoredAndNotified() throws Exception {
        // Two new idents joined make a transaction id unique to this run.
        String txid = XMPPTransfer.getNewIdent() + XMPPTransfer.getNewIdent();
        // The notice body is WALLETNOTIFY, the txid, '#' and the amount 25000.
        Stubs.push("sender", "0", "body", "WALLETNOTIFY" + txid + "#25000");
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(App.getContext())
                .getString("txids2Monitor", "").contains(txid + "#25000"));
        // The wallet notification is posted under id 1 and opens the home screen.
        Intent open = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(FunctionChoiceActivity.class.getName(), open.getComponent().getClassName());
        // the same notice again is monitored once
        Stubs.push("sender", "0", "body", "WALLETNOTIFY" + txid + "#25000");
        // Splitting with limit -1 gives one piece more than there are occurrences; one occurrence
        // gives two pieces, so length minus one counts them, and the repeated notice must leave
        // that count at 1.
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(App.getContext())
                .getString("txids2Monitor", "").split(txid, -1).length - 1);
    }
}
