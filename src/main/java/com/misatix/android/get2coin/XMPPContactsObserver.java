package com.misatix.android.get2coin;

import android.database.ContentObserver;
import android.provider.ContactsContract;

/**
 * Watches the system contacts table and starts a resync when it changes from outside the app.
 */
public class XMPPContactsObserver extends ContentObserver {
	/**
	 * Changes that come less than 250 ms after the last one are dropped.
	 */
	private static long threshold_time = 250; // prevent firing too often
	
	public XMPPContactsObserver() {
		// With no handler, onChange is delivered on a binder thread.
		super(null);

		App.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, 
				false, this );
	}
	
	public static void tryUpdate() { // Update system contacts in contact picker and in the XMPP contacts DB
		// Runs only when no insert thread is active and an outside change is newer than the last
		// sync start.
		if ((App.mInsertSystemContactsThreadCount < 1) && (App.mLastExternSystemContactChange >= App.mLastSystemContactFindStart)) {
			if (App.getCurrentActivity().startsWith("ContactPicker")) {
				ContactPickerActivity.syncAnimMode = 1;
				if (ContactPickerActivity.contactPickerIsActive) {
					ContactPickerActivity.updateAnimOnly();
				}
			}
			XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(false);
		}
	}

	@Override
	public void onChange( boolean selfChange ) {
		super.onChange( selfChange );

		// Ignore changes of the contacts database shortly after the app changed contacts itself
		if (App.XMPPGlobals.mContactsSelfChangedTime + 3000 > System.currentTimeMillis()) {
			return;
		}

		long time = System.currentTimeMillis();
		if (time - App.mLastExternSystemContactChange >= threshold_time) { // prevent starting threads too often
			App.mLastExternSystemContactChange = time;
			tryUpdate();
		}
	}
}
