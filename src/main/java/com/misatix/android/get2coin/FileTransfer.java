package com.misatix.android.get2coin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.misatix.android.get2coin.job.TransferJob;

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
            db.execSQL("CREATE TABLE transfers (downloadIdHash TEXT PRIMARY KEY, type INTEGER NOT NULL, status INTEGER NOT NULL,"
                    + " names TEXT NOT NULL DEFAULT '', size INTEGER NOT NULL DEFAULT 0, time INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public TransferJob mTransferJob;
    private final int mSelectedProfile;

    public FileTransfer(int selectedProfile) {
        mSelectedProfile = selectedProfile;
    }

    public void createFiletransferNote(String text) {
        throw new UnsupportedOperationException("issue 12");
    }

    /** false when the job is not a known transfer and must be started by its type. */
    public boolean StartFiletransferFromRegistry(TransferJob job) {
        throw new UnsupportedOperationException("issue 12");
    }

    public void StartFiletransferUpload(TransferJob job) {
        throw new UnsupportedOperationException("issue 12");
    }

    public void StartFiletransferDownload(TransferJob job) {
        throw new UnsupportedOperationException("issue 12");
    }
}
