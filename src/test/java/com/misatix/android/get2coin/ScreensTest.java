package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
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

    static MoreSettingsActivity openMoreSettings() {
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        home.onSettings(null);
        return Robolectric.buildActivity(MoreSettingsActivity.class, Stubs.started(home, MoreSettingsActivity.class)).setup().get();
    }

    @Test
    public void aQueuedUploadAndDownloadResumeAtStartAndTheQueueMovesOn() throws Exception {
        Stubs.online();
        String hash = XMPPTransfer.getNewIdent();
        File file = new File(App.getContext().getCacheDir(), "report.txt");
        Files.write(file.toPath(), "the report".getBytes());
        TransferJob upload = new TransferJob();
        upload.mTransferType = TransferJob.UPLOAD;
        upload.mDownloadIdHash = hash;
        upload.mUrisToUpload = new ArrayList<>(java.util.List.of(Uri.fromFile(file)));
        upload.mStatus = TransferJob.INTERRUPTED;
        TransferJob download = new TransferJob();
        download.mTransferType = TransferJob.DOWNLOAD;
        download.mDownloadIdHash = hash;
        download.mStatus = TransferJob.QUEUED;
        // the queue as an earlier run left it in the preferences
        upload.save(0);
        download.save(1);
        App.getContext().getSharedPreferences("get2clouds_jobs", 0).edit().putInt("jobCount", 2).apply();
        // the start: App loads the queue and starts its head
        App.mJobPool.load();
        assertEquals(2, App.mJobPool.getJobsSize());
        App.mJobPool.startFirst();
        File downloaded = new File(new File(App.getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), hash), "report.txt");
        Stubs.await("the queue", 20000, () -> App.mJobPool.getJobsSize() == 0 && downloaded.exists());
        assertEquals("the report", new String(Files.readAllBytes(downloaded.toPath())));
        DataAdapter da = new DataAdapter();
        da.open(true);
        assertEquals(2, da.fetchAllBotherMeNotesWhere("ident = '" + hash + "'").getCount());
        da.close();
    }

    @Test
    public void theSettingsRowsOpenTheCloudChoiceDashboardLockAndHelp() throws Exception {
        MoreSettingsActivity more = openMoreSettings();
        more.onListItemClick(null, null, 1, 0);
        CloudPickerActivity clouds = Robolectric.buildActivity(CloudPickerActivity.class, Stubs.started(more, CloudPickerActivity.class)).setup().get();
        ListView list = clouds.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        assertEquals(0, FileTransferActivity.getSharedPreferencesInt("defaultCloudIndex"));

        more.onListItemClick(null, null, 2, 0);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, Stubs.started(more, DashboardActivity.class)).setup().get();
        assertEquals(App.mJobPool.getJobsSize(), ((ListView) dashboard.findViewById(R.id.list)).getAdapter().getCount());

        more.onListItemClick(null, null, 3, 0);
        android.app.AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText password = (android.widget.EditText) ((android.view.ViewGroup) shadowOf(lock).getView()).getChildAt(0);
        password.setText("secret7");
        CashTest.clickPositive();
        assertEquals("secret7", FileTransferActivity.getSharedPreferencesString("masterPassword"));

        more.onListItemClick(null, null, 5, 0);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, Stubs.started(more, HelpActivity.class)).setup().get();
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
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "0049170" + (1000000 + new java.util.Random().nextInt(8999999)));
        long total = App.wallet.getTotal();
        App.wallet.save();
        Stubs.quiesce();
        // a new install: no wallet file
        File wallet = new File(App.getContext().getFilesDir(), "wallet");
        assertTrue(wallet.delete());
        App.wallet = new Wallet();
        Stubs.await("the offer of the backup", 10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("AskForOverwriteWallet", ask.getStringExtra("MSG_TYPE"));
        Robolectric.buildActivity(XMPPAlertActivity.class, ask).setup();
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().performItemClick(null, 1, 1);  // the cloud's wallet
        CashTest.clickPositive();
        assertEquals(total, App.wallet.getTotal());
    }
}
