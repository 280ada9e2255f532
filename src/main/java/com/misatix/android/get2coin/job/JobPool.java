/*
 * Keeps the in-memory first-in, first-out list of jobs and mirrors it into the get2clouds_jobs
 * preferences as jobCount plus per-index keys that each job's save writes. add starts a job only
 * when it is alone in the list, and a finished job calls removeFirstAndStartNext, which drops the
 * head, persists the list and runs the next job. Every stored job is cast to TransferJob, which
 * matches what BackgroundJob.load returns. Lookups by download hash can also change a job's status
 * and persist it.
 */
package com.misatix.android.get2coin.job;

import android.content.Context;
import android.content.SharedPreferences;

import com.misatix.android.get2coin.App;
import com.misatix.android.get2coin.DataAdapter;
import com.misatix.android.get2coin.FileTransfer;
import com.misatix.android.get2coin.FileTransferActivity;
import com.misatix.android.get2coin.R;
import com.misatix.android.get2coin.ToastActivity;
import com.misatix.android.get2coin.XMPPTransfer;

import java.util.Iterator;
import java.util.LinkedList;

public class JobPool {
	/**
	 * The head is the running or next job, and this order defines the persisted indices 0..n-1.
	 */
	LinkedList<BackgroundJob> jobs = new LinkedList<BackgroundJob>();
	/**
	 * When set, it is refreshed after the head is removed.
	 */
	public FileTransferActivity viewer;

	/**
	 * Scans the persisted slots, not the in-memory list, and compares uri with each stored
	 * mOpenUri string; slots saved as uploads keep the default mOpenUri.
	 */
	public boolean isUriAlreadyInQueue(String uri) {
		SharedPreferences jobSettings = App.getContext().getSharedPreferences("get2clouds_jobs", Context.MODE_PRIVATE);
		int jobCount = jobSettings.getInt("jobCount", 0);
		int n;
		TransferJob job;
		for(n = 0; n < jobCount; n++)
		{
			job = (TransferJob) BackgroundJob.load(n);
			if(job.mOpenUri.toString().equals(uri)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Appends and saves first, so the stored list holds the new job before it may start. For a
	 * 32-character download hash with no matching database note, the job is marked QUEUED and a
	 * queued note is created.
	 */
	public void add(BackgroundJob job) {
		XMPPTransfer.writeCloudTransferToLogFile("JobPool: add " + job.name);
		jobs.add(job);
		App.mJobPool.save();

		// The cast holds for jobs built by BackgroundJob.load; any other subclass would throw
		// ClassCastException here.
		TransferJob tjob = (TransferJob) job;
		if (jobs.size() == 1) {
			if((tjob.mStatus == TransferJob.CREATED) || (tjob.mStatus == TransferJob.INTERRUPTED)) {
				job.run();
			}
		} else {

			String downloadIdHash = tjob.mDownloadIdHash;
			if((downloadIdHash != null) && (downloadIdHash.length() == 32)) {
				DataAdapter myDataAdapter = new DataAdapter();
				myDataAdapter.open(false);
				DataAdapter.BotherMeNoteInfo botherMeNoteInfo = myDataAdapter.fetchBotherMeNote("ident = \"" + tjob.mDownloadIdHash + "\"");
				myDataAdapter.close();
				if(botherMeNoteInfo == null) {
					//file transfer is not known yet. Queue download!
					ToastActivity.ShowToast(App.getContext().getString(R.string.jobQueued), 0, "");
					FileTransfer filetransfer = new FileTransfer(-1);
					tjob.mStatus = TransferJob.QUEUED;
					filetransfer.mTransferJob = tjob;
					filetransfer.createFiletransferNote(App.getContext().getString(R.string.filetransferQueued));
					// The list was saved before mStatus changed, so this re-saves it with QUEUED;
					// only the first job carrying this hash is updated.
					setStatus(tjob.mDownloadIdHash, TransferJob.QUEUED);
				}
			}
		}
	}

	/**
	 * Each job writes its keys under its position, then jobCount is set. If the list shrank from 3
	 * to 2, slot 2's keys stay in the file, but load stops at jobCount=2.
	 */
	public void save() {
		BackgroundJob job;
		int n = 0;
		SharedPreferences jobSettings;
		for(Iterator<BackgroundJob> itr = jobs.iterator(); itr.hasNext();)
		{
			job=itr.next();
			job.save(n);
			n++;
		}
		jobSettings = App.getContext().getSharedPreferences("get2clouds_jobs", Context.MODE_PRIVATE);
		jobSettings.edit().putInt("jobCount", n).apply();
	}

	/**
	 * Rebuilds the list from slots 0..jobCount-1; with no stored count the list ends empty.
	 */
	public void load() {		
		BackgroundJob job;
		jobs.clear();
		SharedPreferences jobSettings = App.getContext().getSharedPreferences("get2clouds_jobs", Context.MODE_PRIVATE);
		int n, jobCount = jobSettings.getInt("jobCount", 0);
		for(n = 0; n < jobCount; n++)
		{
			job = BackgroundJob.load(n);
			jobs.add(job);
		}
	}

	public int getJobsSize() {
		return jobs.size();
	}



	/**
	 * Resumes the head only if it is CREATED or INTERRUPTED; a QUEUED, PAUSED or ended head is
	 * left alone.
	 */
	public void startFirst() {
		if(jobs.size() > 0) {
			BackgroundJob job = jobs.getFirst();
			TransferJob tjob = (TransferJob)job;
			if((tjob.mStatus == TransferJob.CREATED) || (tjob.mStatus == TransferJob.INTERRUPTED)) {
				job.run();
			}
		}
	}
	/**
	 * Runs the given job directly, whatever its position or status.
	 */
	public void startJob(BackgroundJob job, boolean manual) {
		XMPPTransfer.writeCloudTransferToLogFile("startJob, name=" + job.name);
		job.mManual = manual;
		job.run();
	}

	/**
	 * Runs the new head regardless of its status. Because BackgroundJob.run and TransferJob.run
	 * can call back here, a chain of such jobs recurses through this method.
	 */
	public void removeFirstAndStartNext() {
		XMPPTransfer.writeCloudTransferToLogFile("JobPool: removeFirstAndStartNext");

		try {
			if (jobs.size() > 0) {
				jobs.removeFirst();
			}
		} catch (Exception e) {

		}
		if(viewer != null) {
			viewer.updateJobPool();
		}
		App.mJobPool.save();
		XMPPTransfer.writeCloudTransferToLogFile("JobPool: removeFirstAndStartNext, size=" + jobs.size());
		if(jobs.size() > 0) {
			jobs.getFirst().run();
		}
	}

	/**
	 * LinkedList.remove matches by equals, which neither job class overrides, so only this exact
	 * object is removed; no other job is started.
	 */
	public void removeJob(BackgroundJob job) {
		XMPPTransfer.writeCloudTransferToLogFile("JobPool: removeJob " + job.name);

		try {
			if (jobs.size() > 0) {
				jobs.remove(job);
			}
		} catch (Exception e) {

		}
		App.mJobPool.save();
	}

	/**
	 * Returns null only when the list is empty; otherwise i must lie in 0..size-1 or
	 * LinkedList.get throws.
	 */
	public TransferJob getJob(int i) {
		if(jobs.size() != 0) {
			TransferJob job = (TransferJob)jobs.get(i);
			return job;
		}
		return null;
	}

	/**
	 * Returns the first job whose hash equals downloadIdHash, or null; a null argument throws
	 * NullPointerException.
	 */
	public TransferJob getJobViaDownloadIdHash(String downloadIdHash) {
		TransferJob job;
		int i;
		for (i=0; i<jobs.size();i++) {
			job = (TransferJob)jobs.get(i);
			if(downloadIdHash.equals(job.mDownloadIdHash)) {
				return job;
			}
		}
		return null;
	}
	/**
	 * Changes only the first matching job and then persists the whole list; with no match nothing
	 * is saved.
	 */
	public void setStatus(String downloadIdHash, int status) {
		TransferJob job;
		int i;
		for (i=0; i<jobs.size();i++) {
			job = (TransferJob)jobs.get(i);
			if(downloadIdHash.equals(job.mDownloadIdHash)) {
				job.mStatus = status;
				save();
				return;
			}
		}
	}


}
