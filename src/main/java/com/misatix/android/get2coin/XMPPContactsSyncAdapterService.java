/*
 * Bound service that hands the system sync framework one shared sync adapter. Each sync request
 * writes a log line and then calls XMPPTransfer.SyncContacts(true, true), without using the
 * account, extras, authority or provider it receives.
 */
package com.misatix.android.get2coin;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class XMPPContactsSyncAdapterService extends Service {
	/**
	 * Created on the first bind and reused for later binds while the process lives.
	 */
	private static SyncAdapterImpl sSyncAdapter = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}
	
	private SyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new SyncAdapterImpl(this);
		}
		return sSyncAdapter;
	}
	
	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;
		
		public SyncAdapterImpl(Context context) {
			// The true argument is autoInitialize in the AbstractThreadedSyncAdapter constructor.
			super(context, true);
			mContext = context;
		}
		
		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			// A cancellation is caught and ignored, so onPerformSync returns normally.
			try { 
				performSync(mContext, account, extras, authority, provider, syncResult);
			} catch (OperationCanceledException e) {};
		}
	}
	
	private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
		XMPPTransfer.writeToLogFile("XMPPContactsSyncAdapter performSync: XMPPTransfer.SyncContacts\n");
		XMPPTransfer.SyncContacts(true, true);
	}
}
