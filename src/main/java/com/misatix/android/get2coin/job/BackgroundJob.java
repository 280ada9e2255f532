/*
 * Base queue job whose run only advances the shared pool; load delegates to TransferJob.load, so
 * every restored job is a TransferJob.
 */
package com.misatix.android.get2coin.job;

import com.misatix.android.get2coin.App;

public class BackgroundJob {

	public int type = 0;
	public String name = "BaseJob";

	public boolean mManual; // job started manually by user

	public void run() {
		App.mJobPool.removeFirstAndStartNext();
	}

	public static BackgroundJob load(int index) {
		return TransferJob.load(index);
	}
	public void save(int index) {
	}
}
