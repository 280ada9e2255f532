package com.misatix.android.get2coin;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The cloud backup of the wallet file and of the cash coins file, kept on the payment server
 * under the own phone number. A backup that could not be uploaded or removed is retried when the
 * network comes back (uploadOrDeleteBackupIfFailed).
 */
public class Backup {

    static final String URL = "https://payserver.example/coinage/backup.php";
    static final String PREFS = "shared_preferences_backup";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Only a registered number has a backup. */
    private static boolean hasAccount() {
        return !XMPPPhonenumber.ReadPhonenumber().isEmpty();
    }

    public boolean hasEverBeenUploaded(String path) {
        return prefs().getBoolean("uploaded_" + new File(path).getName(), false);
    }

    /** Uploads the file in the background. */
    public void upload(final String path, final boolean isWallet, final boolean isCash) {
        final String name = new File(path).getName();
        prefs().edit().putString("pending_" + name, "upload").apply();
        new Thread(new Runnable() {
            public void run() {
                transfer(name, "upload");
            }
        }).start();
    }

    /** Removes the backup of the file in the background. */
    public void remove(final String path) {
        final String name = new File(path).getName();
        if (!hasEverBeenUploaded(path))
            return;
        prefs().edit().putString("pending_" + name, "remove").apply();
        new Thread(new Runnable() {
            public void run() {
                transfer(name, "remove");
            }
        }).start();
    }

    /** Runs a pending upload or removal; on success it is no longer pending. */
    private static boolean transfer(String name, String action) {
        synchronized (App.XMPPGlobals.mBackupLock) {
            if (!hasAccount())
                return false;
            try {
                byte[] body = null;
                if (action.equals("upload")) {
                    File file = new File(App.getContext().getFilesDir(), name);
                    body = java.nio.file.Files.readAllBytes(file.toPath());
                }
                App.HttpsResponse resp = Wallet.SendCoinageHttpsRequest(URL + "?action=" + (action.equals("upload") ? "put" : "del")
                        + "&name=" + name, body == null ? new byte[0] : body);
                if (resp.statusCode != 200)
                    return false;
                XMPPTransfer.writeBackupToLogFile("Backup: " + action + " " + name + " done");
                prefs().edit().remove("pending_" + name).putBoolean("uploaded_" + name, action.equals("upload")).apply();
                return true;
            } catch (Exception e) {
                XMPPTransfer.writeBackupToLogFile("Backup: " + action + " " + name + " failed: " + e);
                return false;
            }
        }
    }

    /**
     * Looks for a backup of the file in the background. A backup that is found is offered to
     * the user, who chooses between it and the local file.
     */
    public void download(final String path, final boolean isWallet, final boolean isCash) {
        if (!hasAccount())
            return;
        final String name = new File(path).getName();
        new Thread(new Runnable() {
            public void run() {
                synchronized (App.XMPPGlobals.mBackupLock) {
                    try {
                        App.HttpsResponse resp = Wallet.SendCoinageHttpsRequest(URL + "?action=get&name=" + name, new byte[0]);
                        // The reply is the time of the upload in ms (8 bytes) and the file.
                        if (resp.statusCode != 200 || resp.retData == null || resp.retData.length <= 8)
                            return;
                        long lastModified = ByteBuffer.wrap(resp.retData, 0, 8).getLong();
                        byte[] data = Arrays.copyOfRange(resp.retData, 8, resp.retData.length);
                        long coins = isWallet ? Math.max(0, (data.length - 64) / Wallet.COINSIZE) : data.length / Wallet.CASHCOINSIZE;
                        prefs().edit().putBoolean("uploaded_" + name, true).apply();
                        XMPPTransfer.writeBackupToLogFile("Backup: download " + name + ": " + coins + " coins");
                        XMPPAlertActivity.ShowAskForOverwriteWalletAlert(isWallet, isCash, path, data,
                                new java.util.Date(lastModified), coins);
                    } catch (Exception e) {
                        XMPPTransfer.writeBackupToLogFile("Backup: download " + name + " failed: " + e);
                    }
                }
            }
        }).start();
    }

    /** Retries the upload or removal of the wallet backup (wallet) or the cash backup (cash) that failed before. */
    public static void uploadOrDeleteBackupIfFailed(boolean wallet, boolean cash) {
        final String name = wallet ? "wallet" : "cashCoins";
        final String action = prefs().getString("pending_" + name, "");
        if (action.isEmpty())
            return;
        new Thread(new Runnable() {
            public void run() {
                transfer(name, action);
            }
        }).start();
    }
}
