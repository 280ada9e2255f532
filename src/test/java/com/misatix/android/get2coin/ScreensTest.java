/*
 * Exercises screens and background parts under Robolectric. It covers the settings rows and the
 * screens they open, and a transfer queue restored from the preferences and run until empty. It
 * also covers the wallet restored from its backup after its file is deleted, the progress window,
 * the purchase page, the gallery, the sheet colour wheel, answering a calendar invitation, the web
 * viewer and a Box sign-in redirect. Helpers open the settings screen through the home screen,
 * store a note the way a chat stores it, and search the view tree for a WebView. Each test ends
 * with Stubs.quiesce.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.misatix.android.get2coin.job.TransferJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The settings rows and their screens, the transfer queue, the wallet's backup. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    /**
     * Reaches settings as a user does: the home screen, its settings handler, then the activity
     * the home screen started, built from that intent.
     */
    static MoreSettingsActivity openMoreSettings() {
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        home.onSettings(null);
        return Robolectric.buildActivity(MoreSettingsActivity.class, Stubs.started(home, MoreSettingsActivity.class)).setup().get();
    }

    @Test
    public void aQueuedUploadAndDownloadResumeAtStartAndTheQueueMovesOn() throws Exception {
        Stubs.online();
        // Upload and download share one hash, so the download fetches what the upload stored; the
        // test later expects two notes with this ident.
        String hash = XMPPTransfer.getNewIdent();
        File file = new File(App.getContext().getCacheDir(), "report.txt");
        Files.write(file.toPath(), "the report".getBytes());
        TransferJob upload = new TransferJob();
        upload.mTransferType = TransferJob.UPLOAD;
        upload.mDownloadIdHash = hash;
        upload.mUrisToUpload = new ArrayList<>(java.util.List.of(Uri.fromFile(file)));
        // The upload is saved as interrupted and the download as queued, like a run that stopped
        // during the upload.
        upload.mStatus = TransferJob.INTERRUPTED;
        TransferJob download = new TransferJob();
        download.mTransferType = TransferJob.DOWNLOAD;
        download.mDownloadIdHash = hash;
        download.mStatus = TransferJob.QUEUED;
        // the queue as an earlier run left it in the preferences
        upload.save(0);
        download.save(1);
        // jobCount is set to 2 to match slots 0 and 1 saved above; SharedPreferences apply updates
        // the in-memory values at once and writes to disk later.
        App.getContext().getSharedPreferences("get2clouds_jobs", 0).edit().putInt("jobCount", 2).apply();
        // the start: App loads the queue and starts its head
        App.mJobPool.load();
        assertEquals(2, App.mJobPool.getJobsSize());
        App.mJobPool.startFirst();
        // The download is expected in the app's external Downloads directory, in a folder named
        // after the hash, under the same file name.
        File downloaded = new File(new File(App.getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), hash), "report.txt");
        // Polls up to 20000 ms until both jobs have left the pool and the downloaded file exists.
        Stubs.await("the queue", 20000, () -> App.mJobPool.getJobsSize() == 0 && downloaded.exists());
        assertEquals("the report", new String(Files.readAllBytes(downloaded.toPath())));
        DataAdapter da = new DataAdapter();
        da.open(true);
        assertEquals(2, da.fetchAllBotherMeNotesWhere("ident = ?", hash).getCount());
        da.close();
    }

    @Test
    public void theSettingsRowsOpenTheCloudChoiceDashboardLockAndHelp() throws Exception {
        MoreSettingsActivity more = openMoreSettings();
        // Settings rows by position: 1 opens the cloud picker, 2 the dashboard, 3 the password
        // dialog, 5 help.
        more.onListItemClick(null, null, 1, 0);
        CloudPickerActivity clouds = Robolectric.buildActivity(CloudPickerActivity.class, Stubs.started(more, CloudPickerActivity.class)).setup().get();
        ListView list = clouds.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        // Choosing the first cloud stores index 0 as the default cloud.
        assertEquals(0, FileTransferActivity.getSharedPreferencesInt("defaultCloudIndex"));

        more.onListItemClick(null, null, 2, 0);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, Stubs.started(more, DashboardActivity.class)).setup().get();
        // The dashboard lists one row per job in the pool.
        assertEquals(App.mJobPool.getJobsSize(), ((ListView) dashboard.findViewById(R.id.list)).getAdapter().getCount());

        more.onListItemClick(null, null, 3, 0);
        android.app.AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        // The password field is the first child of the dialog's custom view.
        android.widget.EditText password = (android.widget.EditText) ((android.view.ViewGroup) shadowOf(lock).getView()).getChildAt(0);
        password.setText("secret7");
        CashTest.clickPositive();
        // Confirming the dialog stores the typed text as the master password.
        assertEquals("secret7", FileTransferActivity.getSharedPreferencesString("masterPassword"));

        more.onListItemClick(null, null, 5, 0);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, Stubs.started(more, HelpActivity.class)).setup().get();
        // Help row 0 opens the FAQ page in the web viewer with its address as an extra; row 1
        // shows a dialog.
        help.onListItemClick(null, null, 0, 0);
        assertEquals("https://www.helpdesk.example/faqs",
                Stubs.started(help, WebViewerActivity.class).getStringExtra("EXTRA_OAUTH_URL"));
        help.onListItemClick(null, null, 1, 0);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theWalletComesBackFromItsBackupAfterANewInstall() throws Exception {
        App.btcRate = 50000;
        WalletTest.fundedWallet(100000);
        // A new random own number in the same seven-digit suffix format is stored before the
        // wallet is saved.
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "0049170" + (1000000 + new java.util.Random().nextInt(8999999)));
        long total = App.wallet.getTotal();
        App.wallet.save();
        Stubs.quiesce();
        // a new install: no wallet file
        File wallet = new File(App.getContext().getFilesDir(), "wallet");
        assertTrue(wallet.delete());
        App.wallet = new Wallet();
        // A new Wallet with no file on disk leads to an activity being started that offers the
        // backup; polled for up to 10000 ms.
        Stubs.await("the offer of the backup", 10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("AskForOverwriteWallet", ask.getStringExtra("MSG_TYPE"));
        // the wallet's file can't be written: the user is told, and the wallet in use stays
        assertTrue(wallet.mkdir());
        Wallet inUse = App.wallet;
        XMPPAlertActivity alert = Robolectric.buildActivity(XMPPAlertActivity.class, ask).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);  // the cloud's wallet
        CashTest.clickPositive();
        assertEquals(alert.getString(R.string.walletBackupNotLoaded), ShadowToast.getTextOfLatestToast());
        assertTrue(alert.isFinishing());
        // Reference equality checks that the very same wallet object is still installed, not just
        // an equal one.
        assertTrue(inUse == App.wallet);

        // Removing the directory and starting over lets the backup load this time and bring back
        // the total saved before.
        assertTrue(wallet.delete());
        App.wallet = new Wallet();
        Stubs.await("the offer of the backup", 10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        alert = Robolectric.buildActivity(XMPPAlertActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
                .setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        CashTest.clickPositive();
        assertEquals(total, App.wallet.getTotal());
        assertTrue(alert.isFinishing());
    }

    /** A note of the type in the chat, stored as the chat stores it. */
    static DataAdapter.BotherMeNoteInfo note(int type, String chat, String text) {
        // The note is valid for 86400000 ms, one day, from now.
        long now = System.currentTimeMillis();
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(type, now, now + 86400000L, 1);
        note.setText(text);
        note.setMsgGroup(chat);
        // Group and recipient are both the chat id, as the chat stores its notes.
        note.setMsgTo(chat);
        DataAdapter da = new DataAdapter();
        da.open(false);
        da.createBotherMeNote(note);
        da.close();
        return note;
    }

    @Test
    public void theProgressWindowShowsItsBarsAndEnds() throws Exception {
        // as in a new process: no progress window is on its way (an earlier test's never came up)
        ProgressActivity.reset();
        ProgressActivity.starting = false;
        ProgressActivity.mThisInstance = null;
        // With arguments 1, 4, 20 and 100, the dialog is expected to show a max of 4 and a
        // secondary max of 100.
        ProgressActivity.showProgress(1, 4, 20, 100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), started.getComponent().getClassName());
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, started).setup().get();
        // Running the main looper lets the activity show its dialog before the test fetches it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DoubleProgressDialog dialog = (DoubleProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getMax());
        assertEquals(100, dialog.getSecondaryMax());
        assertTrue(!dialog.isIndeterminate());
        ProgressActivity.stopProgress();
        // stopProgress is expected to finish the activity; polled for up to 5000 ms.
        Stubs.await("the end", 5000, progress::isFinishing);
    }

    @Test
    public void thePurchasePageShowsTheLicenceUntilAccepted() {
        PurchaseActivity page = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        page.onLicense(null);
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.webview).getVisibility());
        page.onAccept(null);
        assertEquals(android.view.View.GONE, page.findViewById(R.id.webview).getVisibility());
        assertEquals(android.view.View.GONE, page.findViewById(R.id.accept).getVisibility());
    }

    @Test
    public void theGalleryShowsTheChatsPictures() throws Exception {
        String chat = XMPPTransfer.getNewIdent();
        // Two notes of type 2 and one of type 0 go into the chat; the gallery is expected to list
        // two items.
        note(2, chat, "photo 1");
        DataAdapter.BotherMeNoteInfo second = note(2, chat, "photo 2");
        note(0, chat, "text");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(App.getContext(), GalleryActivity.class)
                .putExtra("chatWith", chat).putExtra("noteId", second.getId())).setup().get();
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) gallery.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void theSheetColourChosenOnTheWheelColoursTheNote() throws Exception {
        DataAdapter.BotherMeNoteInfo sheet = note(0, XMPPTransfer.getNewIdent(), "a note");
        ChooseSheetColorActivity wheel = Robolectric.buildActivity(ChooseSheetColorActivity.class, new Intent(App.getContext(),
                ChooseSheetColorActivity.class).putExtra("EXTRA_ID", sheet.getId()).putExtra("EXTRA_HUE", 0)).setup().get();
        android.view.SurfaceView view = wheel.findViewById(R.id.colorView);
        // Sizing the surface 800 by 800 before touching gives the wheel a known size for the touch
        // coordinates.
        wheel.surfaceChanged(view.getHolder(), 0, 800, 800);
        // down on the wheel's lower side (100 degrees, in the slice from 90 to 105, drawn in hue
        // 90), up on the preview square, which confirms
        wheel.onTouch(view, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 348, 695, 0));
        wheel.onTouch(view, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 20, 20, 0));
        // The chosen hue comes back as the result code, 90 here, and is also saved on the note in
        // the database.
        assertEquals(90, shadowOf(wheel).getResultCode());
        // The coloured sheet is written in the background as note<id>_sheet.png in the app's
        // files; polled for up to 10000 ms.
        Stubs.await("the coloured sheet", 10000, () -> App.getContext().getFileStreamPath("note" + sheet.getId() + "_sheet.png").exists());
        DataAdapter da = new DataAdapter();
        da.open(true);
        assertEquals(90, da.fetchBotherMeNote(sheet.getId()).getHueValue());
        da.close();
    }

    @Test
    public void anAppointmentIsAnsweredAndTheAnswerCounted() throws Exception {
        // Two new idents are the organizer and guest user ids; the own user id is switched between
        // them to act as each side.
        String organizer = XMPPTransfer.getNewIdent(), guest = XMPPTransfer.getNewIdent();
        App.XMPPGlobals.setMyXmppUserid(organizer);
        ICalendarEvent event = new ICalendarEvent().initNew(guest);
        // The invitation is stored as a note of type 128 in the organizer's chat; the reply is
        // later looked up with the same type.
        DataAdapter.BotherMeNoteInfo invitation = note(128, organizer, event.toText());
        // the guest accepts the invitation
        App.XMPPGlobals.setMyXmppUserid(guest);
        ICalendarEvent received = ICalendarEvent.initFromText(invitation.getText());
        // Accepting is expected to store a reply note of type 128 addressed to the organizer;
        // moveToLast takes the last such row.
        received.setMyAttendStatus("ACCEPTED", invitation.getId());
        DataAdapter da = new DataAdapter();
        da.open(true);
        android.database.Cursor c = da.fetchAllBotherMeNotesWhere("type = 128 AND msgTo = ?", organizer);
        assertTrue(c.moveToLast());
        String reply = DataAdapter.createBotherMeNoteInfoFromCursor(c).getText();
        c.close();
        da.close();
        // the organizer takes the reply into the event
        App.XMPPGlobals.setMyXmppUserid(organizer);
        // updateEventWithReply returns true when the reply changes the event; the attendee line
        // then carries PARTSTAT=ACCEPTED for the guest.
        assertTrue(event.updateEventWithReply(ICalendarEvent.initFromText(reply)));
        assertTrue(event.toText().contains("ATTENDEE;PARTSTAT=ACCEPTED:" + guest + "\n"));
        // the same answer again changes nothing
        assertFalse(event.updateEventWithReply(ICalendarEvent.initFromText(reply)));
    }

    @Test
    public void theWebViewerShowsThePageItIsGiven() {
        WebViewerActivity viewer = Robolectric.buildActivity(WebViewerActivity.class, new Intent(App.getContext(), WebViewerActivity.class)
                .putExtra("EXTRA_OAUTH_URL", "https://www.helpdesk.example/faqs")).setup().get();
        // The WebView is found by its type, searching the window's whole view tree.
        android.webkit.WebView web = (android.webkit.WebView) findWebView(viewer.getWindow().getDecorView());
        assertEquals("https://www.helpdesk.example/faqs", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Depth-first search that checks the view before its children and returns the first WebView
     * met; null when there is none.
     */
    static android.view.View findWebView(android.view.View view) {
        if (view instanceof android.webkit.WebView)
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aBoxSignInIsCompletedFromItsRedirect() throws Exception {
        Stubs.online();
        // a redirect without a code keeps no token
        auth.mAuthIsRunning = true;
        auth.Box_GetAccessToken("https://www.redirect-host.example/empty.txt?error=access_denied", false);
        Stubs.await("the refusal", 10000, () -> !auth.mAuthIsRunning);
        assertEquals("", FileTransferActivity.getSharedPreferencesString("boxAccessToken"));
        auth.mAuthIsRunning = true;
        // With a code parameter, the access token and the refresh token are both stored non-empty.
        auth.Box_GetAccessToken("https://www.redirect-host.example/empty.txt?code=abc123", false);
        Stubs.await("the token", 10000, () -> !auth.mAuthIsRunning);
        assertFalse(FileTransferActivity.getSharedPreferencesString("boxAccessToken").isEmpty());
        assertFalse(FileTransferActivity.getSharedPreferencesString("boxRefreshToken").isEmpty());
    }
}
