/*
 * Runs one queued upload or download against the transfer server, each on its own thread, and
 * reports progress through ProgressActivity. A job's outcome is written to a small SQLite table
 * keyed by hash and transfer type. finish is the single end point: an interrupted job is saved
 * back to the queue, while a finished one gets a chat note and the queue moves to its next job.
 * StartFiletransferFromRegistry uses the table to skip jobs this phone already completed.
 */
package com.misatix.android.get2coin;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.misatix.android.get2coin.job.TransferJob;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One file transfer of the transfer queue (job/JobPool): an upload of files to the transfer
 * server or a download of a transfer that was sent to us, with its chat note.
 */
public class FileTransfer {

    /** The transfers, by the hash that identifies them. */
    public static class TransferDatabaseHelper extends SQLiteOpenHelper {
        public TransferDatabaseHelper(Context context) {
            super(context, "transfers.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The key pairs the hash with the type, so an upload and a download sharing a hash
            // occupy separate rows; record replaces the row on conflict.
            db.execSQL("CREATE TABLE transfers (downloadIdHash TEXT NOT NULL, type INTEGER NOT NULL, status INTEGER NOT NULL,"
                    + " names TEXT NOT NULL DEFAULT '', size INTEGER NOT NULL DEFAULT 0, time INTEGER NOT NULL DEFAULT 0,"
                    + " PRIMARY KEY (downloadIdHash, type))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * finish sets this just before createFiletransferNote, which reads the job from here.
     */
    public TransferJob mTransferJob;
    private final int mSelectedProfile;

    public FileTransfer(int selectedProfile) {
        mSelectedProfile = selectedProfile;
    }

    /** The transfer server's address for a request about the transfer with this hash. */
    static String transferUrl(String script, String hash) {
        // The hash is appended as a query parameter; callers add "&name=" for per-file requests.
        return "https://www.get2clouds.com/transfer/" + script + "?hash=" + hash;
    }

    /** GET, or POST with the body; the reply, or null when the server did not answer 200. */
    static byte[] request(String url, byte[] body) throws java.io.IOException {
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        if (body != null) {
            // Enabling output turns the request into a POST carrying the body; without a body it
            // stays a GET.
            c.setDoOutput(true);
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Every non-200 reply becomes null, which each caller treats as a failed step.
        if (c.getResponseCode() != 200)
            return null;
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The transfer's state in the transfers database. */
    static void record(TransferJob job, int status) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("downloadIdHash", job.mDownloadIdHash);
        v.put("type", job.mTransferType);
        v.put("status", status);
        v.put("names", job.mNamesToUpload);
        // The size column holds the bytes transferred so far, so an interrupted job records its
        // partial count.
        v.put("size", job.mProgress);
        // Stored in seconds, not milliseconds.
        v.put("time", System.currentTimeMillis() / 1000);
        App.getTransferDatabaseHelper().getWritableDatabase().insertWithOnConflict("transfers", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The chat note of this transfer (a file transfer note, its ident the transfer's hash), kept here. */
    public void createFiletransferNote(String text) {
        TransferJob job = mTransferJob;
        // The other party is the receiver for an upload and the sender for a download.
        String partner = job.mTransferType == TransferJob.UPLOAD ? job.mReceiverId : job.mSenderId;
        // The server offset is kept in seconds, hence the factor 1000 to shift the local
        // millisecond clock.
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
        // The note expires seven days later: 7 × 86,400,000 ms = 604,800,000 ms after now.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(512, now, now + 7 * 86400000L, -1);
        // File names are appended after a colon, e.g. "text: a.jpg,b.png"; with no names the text
        // stands alone.
        note.setText(text + (job.mNamesToUpload.isEmpty() ? "" : ": " + job.mNamesToUpload));
        note.setMsgFrom(job.mTransferType == TransferJob.UPLOAD ? App.XMPPGlobals.getMyXmppUserid() : partner);
        note.setMsgTo(partner);
        note.setMsgGroup(partner);
        // The transfer's hash becomes the note's ident, tying the note to the table row.
        note.setIdent(job.mDownloadIdHash);
        note.setSendState(4);
        DataAdapter da = new DataAdapter();
        da.open(false);
        da.createBotherMeNote(note);
        da.close();
        // The job keeps the id that the note has after createBotherMeNote.
        job.mNoteIdParent = note.getId();
        App.updateCurrentActivity();
    }

    /** An upload or download that this phone finished before leaves the queue; false when it must run. */
    public boolean StartFiletransferFromRegistry(TransferJob job) {
        try (android.database.Cursor c = App.getTransferDatabaseHelper().getReadableDatabase().query("transfers",
                new String[]{"status"}, "downloadIdHash = ? AND type = ?", new String[]{job.mDownloadIdHash,
                        String.valueOf(job.mTransferType)}, null, null, null)) {
            // No row, or a row whose status is not FINISHED, means the caller must still run the
            // job.
            if (!c.moveToFirst() || c.getInt(0) != TransferJob.FINISHED)
                return false;
        }
        // Runs after the cursor is closed; a completed job leaves the queue and the next one
        // starts.
        App.mJobPool.removeFirstAndStartNext();
        return true;
    }

    /** Ends the job: finished, the queue moves on; else interrupted, it stays queued for the next start. */
    void finish(TransferJob job, boolean done, String note) {
        ProgressActivity.stopProgress();
        job.mStatus = done ? TransferJob.FINISHED : TransferJob.INTERRUPTED;
        // Recorded for both outcomes, so the table always holds the latest status.
        record(job, job.mStatus);
        if (!done) {
            // An interrupted job stays queued and gets no note; saving the pool keeps it for the
            // next start.
            App.mJobPool.save();
            return;
        }
        mTransferJob = job;
        createFiletransferNote(note);
        // The queue advances only after the note exists.
        App.mJobPool.removeFirstAndStartNext();
    }

    /** Uploads the job's files to the transfer server under its hash. */
    public void StartFiletransferUpload(final TransferJob job) {
        new Thread(new Runnable() {
            public void run() {
                if (job.mDownloadIdHash.length() != 32)
                    job.mDownloadIdHash = XMPPTransfer.getNewIdent();
                job.mStatus = TransferJob.LOADING;
                List<String> names = new ArrayList<>();
                boolean done = true;
                try {
                    for (Uri uri : job.mUrisToUpload) {
                        // the progress window counts the files; its cancel stops the upload
                        ProgressActivity.showProgress(names.size(), job.mUrisToUpload.size());
                        if (ProgressActivity.mProgressCanceled)
                            throw new java.io.IOException("canceled");
                        byte[] file;
                        try (java.io.InputStream in = App.getContext().getContentResolver().openInputStream(uri)) {
                            file = in.readAllBytes();
                        }
                        String name = uri.getLastPathSegment();
                        // A failed file does not stop the loop: later files are still sent, but
                        // the job ends interrupted, and the name is still listed.
                        done &= request(transferUrl("upload.php", job.mDownloadIdHash) + "&name=" + Uri.encode(name), file) != null;
                        names.add(name);
                        job.mProgress += file.length;
                    }
                } catch (Exception e) {
                    XMPPTransfer.writeCloudTransferToLogFile("upload: " + e);
                    done = false;
                }
                job.mNamesToUpload = String.join(",", names);
                // finish runs on this worker thread, not the UI thread.
                finish(job, done, App.getContext().getString(R.string.newFiletransferUpload));
            }
        }, "upload").start();
    }

    /** Downloads the files of the transfer with the job's hash into the app's download folder. */
    public void StartFiletransferDownload(final TransferJob job) {
        new Thread(new Runnable() {
            public void run() {
                job.mStatus = TransferJob.LOADING;
                boolean done = false;
                try {
                    // The server answers with the transfer's file names, one per line.
                    byte[] list = request(transferUrl("list.php", job.mDownloadIdHash), null);
                    // A missing list leaves done false, so the job ends interrupted.
                    if (list != null) {
                        // Each transfer gets its own subfolder named after its hash in the app's
                        // external downloads folder.
                        File folder = new File(App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), job.mDownloadIdHash);
                        folder.mkdirs();
                        done = true;
                        List<String> names = new ArrayList<>();
                        String[] files = new String(list, StandardCharsets.UTF_8).split("\n");
                        for (String name : files) {
                            // Skips empty lines and any name that has path parts, e.g. "a/b.txt"
                            // or "../x", so files land directly in the folder.
                            if (name.isEmpty() || !new File(name).getName().equals(name))
                                continue;
                            // The total counts every line, including skipped ones.
                            ProgressActivity.showProgress(names.size(), files.length);
                            if (ProgressActivity.mProgressCanceled) {
                                done = false;
                                break;
                            }
                            byte[] file = request(transferUrl("download.php", job.mDownloadIdHash) + "&name=" + Uri.encode(name), null);
                            // A failed file stops the download; files already written stay in the
                            // folder.
                            if (file == null) {
                                done = false;
                                break;
                            }
                            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                                out.write(file);
                            }
                            names.add(name);
                            job.mProgress += file.length;
                        }
                        // Lists only the files actually written.
                        job.mNamesToUpload = String.join(",", names);
                    }
                } catch (Exception e) {
                    XMPPTransfer.writeCloudTransferToLogFile("download: " + e);
                    done = false;
                }
                finish(job, done, App.getContext().getString(R.string.newFiletransferDownload));
            }
        }, "download").start();
    }
}
