/*
 * Describes one upload or download and the settings a FileTransfer needs to carry it out. run
 * hands the job to a FileTransfer, trying StartFiletransferFromRegistry first and falling back to
 * an upload or download start chosen by mTransferType. save and load map the fields to keys
 * suffixed with the slot index in the get2clouds_jobs preferences: common fields for every type,
 * plus type-specific ones only for UPLOAD or DOWNLOAD. JobPool relies on these two methods to
 * persist its ordered list.
 */
package com.misatix.android.get2coin.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.misatix.android.get2coin.App;
import com.misatix.android.get2coin.FileTransfer;
import com.misatix.android.get2coin.XMPPTransfer;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TransferJob extends BackgroundJob {

	public static int UPLOAD = 1, DOWNLOAD = 2; // transfertype. Once changed the numbers, the 'load' function won't load persisted jobs correctly anymore (after update of the app)
	/**
	 * Status values are held in mStatus and persisted as ints; JobPool's add and startFirst start
	 * a job only from CREATED or INTERRUPTED.
	 */
	public static int QUEUED = 1, LOADING = 2, PAUSED = 3, INTERRUPTED = 4, CANCELED = 5, FAILED = 6, FINISHED = 7;
	/**
	 * This is the initial mStatus, so a new job that was never saved counts as not yet started.
	 */
	public static int CREATED = 0; //used for status
	public long mID = 0;
	public int mTransferType = 0; // 1 = upload, 2 = download

	public String mSenderName = "", mReceiverName = "", mSenderEmail = "", mReceiverEmail = "", mReceiverId = "", mSenderId = "", mComment = "";
	/**
	 * For uploads, save iterates this list, so it must be non-null then; it is stored as a set, so
	 * order and duplicates are not kept across a reload.
	 */
	public List<Uri> mUrisToUpload = null;
	public boolean mPersistUris = false;
	public String mSizesToUpload = "";
	public long mAllSizesToUpload = 0;
	public String mNamesToUpload = "";
	public boolean mAutoGenEncPW = true;
	public int mSelectedProfile = -1;
	public boolean mRequestSelfie = false;
	public boolean mUseMessenger = true;
	/**
	 * Persisted only for downloads; JobPool.isUriAlreadyInQueue compares against its string form.
	 */
	public Uri mOpenUri = Uri.parse("");
	public long mNoteIdParent = 0;
	/**
	 * JobPool.add treats a 32-character value as a download that may need queuing in the database.
	 */
	public String mDownloadIdHash = ""; //identify a filetransfer for download-managing etc.
	public boolean mRestartedByUser = false; //job was restarted by the user
	public boolean mUseAdditionalSubdir = false; //shall uris be put in a subfolder of the root folder?
	/**
	 * These values are never saved, so a reloaded job starts with 0 in both.
	 */
	public long mProgress = 0, mProgressMax = 0; // progressbar in jobPool

	public boolean mIsOmegaFiletransfer = false;
	public boolean mAutoLoad = false; //loading of file after download

	/**
	 * Holds one of the status constants and is persisted under "status" plus the slot index.
	 */
	public int mStatus = 0;



	/**
	 * Sets only name; all other fields keep their initializers, so mStatus starts at CREATED.
	 */
	public TransferJob() {
		name = "Transfer";
	};
	/**
	 * The list and Uri references are shared, not cloned. name, mManual, mUseAdditionalSubdir,
	 * mAutoLoad and the progress values are not copied, so name keeps the base default.
	 */
	public TransferJob(TransferJob job) {
		this.mID = job.mID;
		this.mTransferType = job.mTransferType;
		this.mSenderName = job.mSenderName;
		this.mReceiverName = job.mReceiverName;
		this.mSenderEmail = job.mSenderEmail;
		this.mReceiverEmail = job.mReceiverEmail;
		this.mReceiverId = job.mReceiverId;
		this.mSenderId = job.mSenderId;
		this.mComment = job.mComment;
		this.mUrisToUpload = job.mUrisToUpload;
		this.mPersistUris = job.mPersistUris;
		this.mSizesToUpload = job.mSizesToUpload;
		this.mAllSizesToUpload = job.mAllSizesToUpload;
		this.mNamesToUpload = job.mNamesToUpload;
		this.mAutoGenEncPW = job.mAutoGenEncPW;
		this.mSelectedProfile = job.mSelectedProfile;
		this.mRequestSelfie = job.mRequestSelfie;
		this.mUseMessenger = job.mUseMessenger;
		this.mOpenUri = job.mOpenUri;
		this.mNoteIdParent = job.mNoteIdParent;
		this.mDownloadIdHash = job.mDownloadIdHash;
		this.mRestartedByUser = job.mRestartedByUser;
		this.mIsOmegaFiletransfer = job.mIsOmegaFiletransfer;
		this.mStatus = job.mStatus;
	}

	/**
	 * When StartFiletransferFromRegistry returns false, the start is chosen by type. A type that
	 * is neither UPLOAD nor DOWNLOAD ends the job at once by advancing the pool, unless
	 * mRestartedByUser is set; in that case nothing happens and the list is left as is.
	 */
	@Override
	public void run () {
		XMPPTransfer.writeCloudTransferToLogFile("TransferJob.run(), mComment=" + mComment + ", mUrisToUpload=" + mUrisToUpload + ", mDownloadIdHash=" + mDownloadIdHash);

		// The profile is passed before the type is checked; a download restored by load still has
		// -1 here, because load reads selectedProfile only for uploads.
		FileTransfer filetransfer = new FileTransfer(mSelectedProfile);
		if (!filetransfer.StartFiletransferFromRegistry(this)) {
			if(mTransferType == UPLOAD) {
				filetransfer.StartFiletransferUpload(this);
			} else if(mTransferType == DOWNLOAD) {
				filetransfer.StartFiletransferDownload(this);
			} else {
				if (!mRestartedByUser) {
					XMPPTransfer.writeCloudTransferToLogFile("TransferJob.run(): removeFirstAndStartNext");

					App.mJobPool.removeFirstAndStartNext();
				}
			}
		}
	}

	/**
	 * Keys are a name plus the slot index: slot 2, for example, gets TransferType2, jobid2 and
	 * status2. mRestartedByUser, mIsOmegaFiletransfer, mAutoLoad and the progress fields are never
	 * written, so they revert to defaults on reload.
	 */
	@Override
	public void save(int i) {
		SharedPreferences jobSettings = App.getContext().getSharedPreferences("get2clouds_jobs", Context.MODE_PRIVATE);
		SharedPreferences.Editor jobSettingsEditor = jobSettings.edit();
		jobSettingsEditor.putInt("TransferType" + i, mTransferType);
		jobSettingsEditor.putLong("jobid" + i, mID);
		jobSettingsEditor.putString("downloadIdHash" + i, mDownloadIdHash);
		jobSettingsEditor.putBoolean("useMessenger" + i, mUseMessenger);
		jobSettingsEditor.putLong("noteId" + i, mNoteIdParent);
		jobSettingsEditor.putInt("status" + i, mStatus);
		if(mTransferType == UPLOAD) {
			// A HashSet keeps one copy of a repeated URI and loses the list order; two identical
			// URIs come back as one.
			Set<String> uriLasts = new HashSet<String>();
			for(Uri uri : mUrisToUpload) {
				uriLasts.add(uri.toString());
			}
			jobSettingsEditor.putStringSet("UrisToUpload" + i, uriLasts);
			jobSettingsEditor.putString("SenderName" + i, mSenderName);
			jobSettingsEditor.putString("ReceiverName" + i, mReceiverName);
			jobSettingsEditor.putString("SenderEmail" + i, mSenderEmail);
			jobSettingsEditor.putString("ReceiverEmail" + i, mReceiverEmail);
			jobSettingsEditor.putString("ReceiverId" + i, mReceiverId);
			jobSettingsEditor.putString("Comment" + i, mComment);
			jobSettingsEditor.putBoolean("PersistUris" + i, mPersistUris);
			jobSettingsEditor.putString("SizesToUpload" + i, mSizesToUpload);
			jobSettingsEditor.putLong("AllSizesToUpload" + i, mAllSizesToUpload);
			jobSettingsEditor.putString("NamesToUpload" + i, mNamesToUpload);
			jobSettingsEditor.putBoolean("AutoGenEncPW" + i, mAutoGenEncPW);
			jobSettingsEditor.putBoolean("requestSelfie" + i, mRequestSelfie);
			jobSettingsEditor.putInt("selectedProfile" + i, mSelectedProfile);
		} else if(mTransferType == DOWNLOAD) {
			jobSettingsEditor.putString("OpenUri" + i, mOpenUri.toString());
			jobSettingsEditor.putString("SenderId" + i, mSenderId);
			jobSettingsEditor.putString("Comment" + i, mComment);
		}
		// apply updates the in-memory preferences at once and writes to disk asynchronously, so a
		// load right after save sees the new values.
		jobSettingsEditor.apply();
	}

	/**
	 * Reads slot i into a fresh TransferJob. Absent keys give defaults that differ from the field
	 * initializers: useMessenger false instead of true, AutoGenEncPW false instead of true, and
	 * selectedProfile 0 instead of -1. A TransferType of 0 or any other unknown value fills only
	 * the common fields.
	 */
	public static BackgroundJob load(int i) {
		TransferJob job = new TransferJob();
		SharedPreferences jobSettings = App.getContext().getSharedPreferences("get2clouds_jobs", Context.MODE_PRIVATE);
		job.mTransferType = jobSettings.getInt("TransferType" + i, 0);
		job.mID = jobSettings.getLong("jobid" + i, 0);
		job.mDownloadIdHash = jobSettings.getString("downloadIdHash" + i, "");
		job.mUseMessenger = jobSettings.getBoolean("useMessenger" + i, false);
		job.mNoteIdParent = jobSettings.getLong("noteId" + i, 0);
		job.mStatus = jobSettings.getInt("status" + i, 0);

		if(job.mTransferType == UPLOAD) {
			job.mSenderName = jobSettings.getString("SenderName" + i, "");
			job.mReceiverName = jobSettings.getString("ReceiverName" + i, "");
			job.mSenderEmail = jobSettings.getString("SenderEmail" + i, "");
			job.mReceiverEmail = jobSettings.getString("ReceiverEmail" + i, "");
			job.mReceiverId = jobSettings.getString("ReceiverId" + i, "");
			job.mComment = jobSettings.getString("Comment" + i, "");
			// The set comes back in hash iteration order, so mUrisToUpload may be ordered
			// differently than before save; null entries are skipped.
			Set<String> uriLasts = jobSettings.getStringSet("UrisToUpload" + i, Collections.<String>emptySet());
			job.mUrisToUpload = new LinkedList<Uri>();
			for(String uriString : uriLasts) {
				if(uriString != null) {
					job.mUrisToUpload.add(Uri.parse(uriString));
				}
			}
			job.mPersistUris = jobSettings.getBoolean("PersistUris" + i, false);
			job.mSizesToUpload = jobSettings.getString("SizesToUpload" + i, "");
			job.mAllSizesToUpload = jobSettings.getLong("AllSizesToUpload" + i, 0);
			job.mNamesToUpload = jobSettings.getString("NamesToUpload" + i, "");
			job.mAutoGenEncPW = jobSettings.getBoolean("AutoGenEncPW" + i, false);
			job.mRequestSelfie = jobSettings.getBoolean("requestSelfie" + i, false);
			job.mSelectedProfile = jobSettings.getInt("selectedProfile" + i, 0);
		} else if(job.mTransferType == DOWNLOAD) {
			// A missing OpenUri key is parsed from the default empty string rather than left
			// unset.
			job.mOpenUri = Uri.parse(jobSettings.getString("OpenUri" + i, ""));
			job.mSenderId = jobSettings.getString("SenderId" + i, "");
			job.mComment = jobSettings.getString("Comment" + i, "");
		}
		return job;
	}

}
