/*
 * Shows the app's contacts as a searchable, filterable picker. It returns the chosen contact to
 * the caller as a "contact_data" string array, or several contacts in conference mode, and offers
 * per-contact actions such as block, rename, delete and profile picture. createContactList loads
 * contacts from XMPPTransfer's database into the static contacts list, usually on a worker thread.
 * filterContacts then copies the matching ones on the main thread into filteredContacts, the list
 * behind the shared ContactAdapter, and the static cclRunning and cclAgain flags keep a build and
 * a filter from overlapping. onCreate sets static mode flags from intent extras, and permission
 * prompts, camera, gallery and system contact screens report back through request codes matched in
 * onRequestPermissionsResult and onActivityResult.
 */
package com.misatix.android.get2coin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.misatix.android.get2coin.XMPPTransfer.GroupMember;
import com.misatix.android.get2coin.XMPPTransfer.SharedCloudContact;
import com.misatix.android.get2coin.XMPPTransfer.XMPPContact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Most list state is static, so every instance and every static caller such as updateFromExtern
 * shares one contact list, one adapter and one set of mode flags; each onCreate replaces the
 * adapter and the animation view with its own.
 */
public class ContactPickerActivity extends AppCompatActivity {
	
	/**
	 * Looked up, and given its click listener, on first use by getListView; go through that method
	 * so the listener is always in place.
	 */
	private ListView mListView;
	/**
	 * Set in onPrepareOptionsMenu when availableOnly turns the app-filter button into the confirm
	 * button; onListItemClick swaps its icon.
	 */
	MenuItem conferenceMenuItem;
	/**
	 * Number of rows currently checked in availableOnly mode: each tap adds or removes one, and
	 * zero shows the plain icon. Example: check three rows, uncheck one, and it is 2.
	 */
	int conferenceMarkCount;
	
	/**
	 * The full sorted result of the latest createContactList. It is replaced as a whole and never
	 * edited, so a filter iterating it is not disturbed by a rebuild on another thread.
	 */
	static ArrayList<Contact> contacts;
	/**
	 * Backing list of contactAdapter; filterContacts clears and refills this same object, so the
	 * adapter keeps seeing it as long as it is not reassigned.
	 */
	static ArrayList<Contact> filteredContacts;
	static ContactAdapter contactAdapter;
	/**
	 * Current search box text, kept static so a later instance puts it back into the search field
	 * in continueOnCreate.
	 */
	static String searchText = "";
	/**
	 * Toggled from the menu; when true, filterContacts keeps only contacts with a 32-character
	 * user id.
	 */
	static boolean onlyShowAppUsers;
	/**
	 * These mode flags are read by createContactList and the click handlers; being static, they
	 * hold the values from the most recent onCreate.
	 */
	static boolean allowGroups, allowMyself;
	static boolean availableOnly;
	static boolean multiSelect;
	/**
	 * When either of these is set, the build takes its entries from the shared cloud list instead
	 * of the full database list; the second flag alone keeps only entries in state 2.
	 */
	static boolean sharedCloudContactsOnly;
	static boolean sharedCloudContactsWithStateAcceptedOnly;
	
	/**
	 * True while this screen is in front: cleared in onPause and before handing off to a system
	 * contact screen, set in onResume and after the delayed relaunch in onActivityResult.
	 */
	static boolean contactPickerIsActive;	
	
	/**
	 * The animation view of the latest onCreate, drawn by updateSyncAnimation.
	 */
	static ImageView syncAnim;
	/**
	 * Bound to the main looper, so anything posted here may touch views and the adapter whichever
	 * thread posts it.
	 */
	static Handler myHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only read here, in updateSyncAnimation; each onCreate resets it to 0.
	 */
	public static int syncAnimMode = 0; // 0: no anim, 1: b/w, 2: color
	
	/**
	 * Taken under the class lock by both createContactList and filterContacts; volatile so the
	 * worker thread and the main thread see each other's writes.
	 */
	static volatile boolean cclRunning = false;
	/** A rebuild was asked for while another ran; it runs once that one has ended. */
	static volatile boolean cclAgain = false;
	/**
	 * Target of the profile picture actions, kept as a field because camera and gallery results
	 * arrive later in onActivityResult, after the long-click handler has returned.
	 */
	private Contact mCurrentlySelectedContact = null;
	/**
	 * Builds the full, sorted contact list, usually on a worker thread. While the shared
	 * cclRunning flag is taken, by another build or a filter, a call is noted in cclAgain and made
	 * by filterContacts once the flag is free; a filterContacts call that arrives meanwhile is
	 * dropped. The flag is only cleared by the runnable posted at the end, on the main thread,
	 * which then filters once with the final list.
	 */
	static void createContactList(final int deleteMessagesOnContactsOlderInDays){
		// The test and the set happen under one lock, so two threads can never both see the flag
		// free and start together.
		synchronized (ContactPickerActivity.class) {
			if (cclRunning) {
				cclAgain = true;
				return;
			}
			cclRunning = true;
		}
		
		// The list is filled on its own and only then takes the place of the old one, so the
		// filter only ever sees a complete list.
		final ArrayList<Contact> contacts = new ArrayList<Contact>();
		// The method's argument is only passed through to this database read.
		List<XMPPContact> Vc = XMPPTransfer.getAllContactsFromDB(deleteMessagesOnContactsOlderInDays, true);
		
		if (sharedCloudContactsOnly || sharedCloudContactsWithStateAcceptedOnly){
			List<SharedCloudContact> shContactsList = XMPPTransfer.getSharedCloudContacts();
			if (shContactsList != null){
				// Each shared entry is looked up in the contact database, and entries with no
				// matching contact are left out.
				for (int i = 0; i < shContactsList.size(); i++) {
					SharedCloudContact shContact = shContactsList.get(i);
					XMPPContact kontakt = XMPPTransfer.getXMPPContactFromDB(shContact.userid, 1);
					if (kontakt != null){
						// With sharedCloudContactsOnly every found entry is taken, otherwise only
						// those in state 2; the entry's state is copied onto the new Contact.
						if (sharedCloudContactsOnly || (sharedCloudContactsWithStateAcceptedOnly && shContact.state == 2)){
							boolean blocked = XMPPTransfer.getBoolFromContactDBbyUserid(kontakt.userid, 10);
							boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(kontakt.userid, 19);
				
							long sumSeconds = XMPPTransfer.getIntFromContactDBbyUserid(kontakt.userid, 25);
							long numSeconds = XMPPTransfer.getIntFromContactDBbyUserid(kontakt.userid, 26);
							// Ratio of the two stored counters, guarded against division by zero:
							// 50 over 200 gives 0.25, and a zero denominator gives 0.0.
							float secondsRating = sumSeconds == 0 ? 0.0f : (float)numSeconds / (float)sumSeconds;
							
							Contact neuerKontakt = new Contact(kontakt.name,kontakt.orgPhonenumber,kontakt.userid,blocked,isGroup,secondsRating);
							neuerKontakt.sharedCloudState = shContact.state;
							contacts.add(neuerKontakt);
						}
					}
				}
			}
		}
		else{
			for (int i = 0; i < Vc.size(); i++) {
				XMPPContact kontakt = Vc.get(i);
				boolean blocked = XMPPTransfer.getBoolFromContactDBbyUserid(kontakt.userid, 10);
				boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(kontakt.userid, 19);
				
				String pubKey = XMPPTransfer.getStringFromContactDBbyUserid(kontakt.userid, 6);
				GroupMember[] gVc = XMPPTransfer.getChatGroupUsers(kontakt.userid);
				
				// A contact counts as reachable when it is a group with at least one member, or a
				// single contact with a non-empty public key; availableOnly drops the rest.
				boolean hasValidGroupMembers = isGroup && gVc.length > 0;
				boolean hasValidPubKey = !isGroup && pubKey != null && pubKey.length() > 0;
				
				long sumSeconds = XMPPTransfer.getIntFromContactDBbyUserid(kontakt.userid, 25);
				long numSeconds = XMPPTransfer.getIntFromContactDBbyUserid(kontakt.userid, 26);
				float secondsRating = sumSeconds == 0 ? 0.0f :
					(float)numSeconds / (float)sumSeconds;
				
				String phone = kontakt.regPhonenumber;
				// A contact is the user's own entry when its registered number equals either of
				// the two stored own numbers; an empty or missing number never matches.
				boolean myself = phone != null &&
						phone.length() > 0 &&
						(phone.equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr")) ||
						 phone.equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd")));
				
				// Two fixed registered numbers are matched here, and multiSelect mode leaves them
				// out.
				boolean testnumber = "55566727777877678".equals(kontakt.regPhonenumber) || "55515021502".equals(kontakt.regPhonenumber);
				
				// Each clause lets a contact through when its mode is off or the contact passes
				// that test. Example: a group passes only with allowGroups, and in availableOnly
				// mode a single contact without a key is dropped.
				if ((!isGroup || allowGroups) &&
					(allowMyself || !myself) &&
					(!availableOnly || hasValidGroupMembers || hasValidPubKey) &&
					(!multiSelect || !testnumber)) {
					Contact neuerKontakt = new Contact(kontakt.name,kontakt.orgPhonenumber,kontakt.userid,blocked,isGroup, secondsRating);					
					contacts.add(neuerKontakt);
				}
			}
		}
		
		// Sorted by Contact's own ordering before publishing, so the published list is always in
		// order.
		Collections.sort(contacts);
		// Published only once complete and sorted, so a filter never sees a partial list.
		ContactPickerActivity.contacts = contacts;
		// The flag stays taken until this runs on the main thread, so no filter can start between
		// publishing and this one; clearing it just before filterContacts lets that call take it.
		myHandler.post(new Runnable() {
	        @Override
	        public void run()
	        {
	        	cclRunning = false;
	        	filterContacts();
			}
		});
	}
	
	/**
	 * Can be called from any thread: it hops to the main thread only to start a worker, which
	 * rebuilds the list and then queues an animation refresh.
	 */
	static void 	 updateFromExtern(){
		myHandler.post(new Runnable() {
	        @Override
	        public void run()
	        {
	        	Thread th = new Thread(new Runnable() { 
					@Override 
					public void run() 
					{
						createContactList(0);
						updateAnimOnly();
					}
				},"CPupFromEx");
				th.start();
	        }
	    });
	}
	
	/**
	 * Posts the refresh to the main thread, because updateSyncAnimation changes a view.
	 */
	static void 	 updateAnimOnly(){
		myHandler.post(new Runnable() {
	        @Override
	        public void run()
	        {
	        	updateSyncAnimation();
			}
		});
	}
	
	/**
	 * Must run on the main thread because it edits the adapter's list and notifies the adapter.
	 * While a build holds the flag it returns at once; that build's closing runnable filters again
	 * with the new list.
	 */
	static void 	 filterContacts(){
		synchronized (ContactPickerActivity.class) {
			if (cclRunning)
				return;
			cclRunning = true;
		}
		
		// Refilled in place, because the adapter holds this very list object.
		filteredContacts.clear();
		for (Contact c : contacts) {
			// && binds before ||, so a contact passes when it has a 32-character user id or when
			// onlyShowAppUsers is off; a null id passes only with the filter off.
			if (c.userId != null && c.userId.length() == 32 || !onlyShowAppUsers) {
				// An empty search matches everything. Otherwise names are compared in lower case
				// with US rules and numbers as typed: "ann" matches "Joanna", and "+49" matches
				// only numbers containing it.
				boolean searchMatches = (searchText.length() == 0);
				
				if ((c.displayName != null && c.displayName.toLowerCase(Locale.US).contains(searchText.toLowerCase(Locale.US))) ||
					(c.phoneNumber != null && c.phoneNumber.contains(searchText))) {
					searchMatches = true;
				}
				
				if (searchMatches) {
					filteredContacts.add(c);
				}
			}
		}
		
		contactAdapter.notifyDataSetChanged();
		// Cleared before the cclAgain check, so the build started below can take the flag.
		cclRunning = false;
		// a rebuild held off meanwhile runs now
		if (cclAgain) {
			cclAgain = false;
			// The held-off build runs on a new thread, keeping its database work off the main
			// thread; its own closing runnable filters again.
			new Thread(new Runnable() {
				@Override
				public void run() {
					createContactList(0);
				}
			}, "CPagain").start();
		}
	}

	/**
	 * Lazy lookup: the first call finds the view and forwards item clicks to onListItemClick, and
	 * later calls return the cached view.
	 */
	protected ListView getListView() {
		if (mListView == null) {
			mListView = findViewById(R.id.list);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onListItemClick((ListView)parent, v, position, id);
				}
			});
		}
		return mListView;
	}

	/**
	 * Returns whatever adapter is set on the list, which after onCreate is contactAdapter.
	 */
	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
        return adapter;
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.contact_picker);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// syncAnim is static, so this instance's view replaces any earlier one, and mode 0 keeps
		// it hidden.
		syncAnim = findViewById(R.id.sync_anim);
		syncAnimMode = 0;
		
		Intent intent = getIntent();
		// Caller options and their defaults: groups and the own entry shown, no reachability
		// filter, single selection, full database list.
		allowGroups = intent.getBooleanExtra("allow_groups", true);
		allowMyself = intent.getBooleanExtra("allow_myself", true);
		availableOnly = intent.getBooleanExtra("available_only", false);
		multiSelect = intent.getBooleanExtra("multiselect", false);
		sharedCloudContactsOnly = intent.getBooleanExtra("shared_cloud", false);
		sharedCloudContactsWithStateAcceptedOnly = intent.getBooleanExtra("shared_cloud_accepted", false);
		
		
		// The list and adapter must exist before reinit, because the build it starts ends in
		// filterContacts, which uses both.
		filteredContacts = new ArrayList<Contact>();
		contactAdapter = new ContactAdapter(this, R.layout.contact_picker, filteredContacts);
		getListView().setAdapter(contactAdapter);
		reinit();
    }
    
    /**
     * Shows the private-address-book hint when contacts may not be read, then either continues at
     * once or asks for contacts permissions. The answer arrives under 48236 in
     * onRequestPermissionsResult, which calls continueOnCreate.
     */
    void reinit(){
    	int buildVersion = Build.VERSION.SDK_INT;    	
    	boolean readPermissionDenied = checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
    	
    	LinearLayout privateHint = findViewById(R.id.privateHint);
    	privateHint.setVisibility(readPermissionDenied ? View.VISIBLE : View.GONE);
    	
    	// Without read access the screen carries on with the app's own database only.
    	if (readPermissionDenied){
    		continueOnCreate();
    	}
    	else if (buildVersion >= Build.VERSION_CODES.N_MR1 &&
    			(checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
    			 checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)){
    		// Read access is already granted here, and on API 25 and later write access is
    		// requested as well.
    		requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 48236);
    	}
    	else if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
    		requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 48236);
    	}
    	else{
    		continueOnCreate();
    	}
    }
    
    /**
     * Starts the first build on the calling thread, with 50 as
     * deleteMessagesOnContactsOlderInDays, and wires up long-click and search handling. It can run
     * more than once per instance, from reinit and from permission results.
     */
    void continueOnCreate(){
    	mCurrentlySelectedContact = null;
    	createContactList(50);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
				// Rows without a tag are ignored, but the long press is still consumed.
				if (view == null || view.getTag() == null) {
					return true;
				}
				
				final Contact contact = (Contact)parent.getAdapter().getItem(position);
				// Remembered for the profile picture actions, whose results come back through
				// onActivityResult.
				mCurrentlySelectedContact = contact;
				
				final IconContextMenu iconContextMenu = new IconContextMenu(ContactPickerActivity.this);
				
				// Block and unblock are offered only for contacts with a 32-character user id, and
				// only one of the two, depending on the current state.
				if (!contact.blocked && contact.userId != null && contact.userId.length() == 32) {
					iconContextMenu.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2375001, false);
				}
				if (contact.blocked && contact.userId != null && contact.userId.length() == 32) {
					iconContextMenu.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2375002, false);
				}
				XMPPContact kontaktData = XMPPTransfer.getXMPPContactFromDB(contact.userId, 1);
				// 0 when the contact has no database row or no linked system contact. Only then is
				// delete offered, and for non-groups outside private-address-book mode, adding to
				// the system contacts.
				long raw_contact_id = kontaktData != null ? kontaktData.rawContactID : 0;
				if (raw_contact_id == 0){
					if (!contact.isGroup && !XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook")){
						iconContextMenu.addItem(R.string.addToContacts, R.drawable.contact_book_add, 2375005, false);
					}
					iconContextMenu.addItem(R.string.delete, R.drawable.delete, 2375003, false);
				}
				// Editing needs a key to write to, a user id or a phone number; the picture entry
				// additionally requires a non-group.
				if (contact.userId != null && contact.userId.length() > 0 || contact.phoneNumber != null && contact.phoneNumber.length() > 0){
					iconContextMenu.addItem(R.string.editContact, R.drawable.edit, 2375004, false);
					
					if (!contact.isGroup){ // change profile pic
						iconContextMenu.addItem(R.string.changeProfilePic, R.drawable.user_profile, 2375006, false);
					}
				}
				
				// Copied into a final local so the click listener below can read it.
				final long final_raw_contact_id = raw_contact_id;
				
				iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					@Override
					public void onClick(int menuId) {
						// Changes the in-memory Contact and the stored flag together, then
						// redraws; no rebuild is needed.
						if (menuId == 2375001){ // block user
							contact.blocked = true;
							XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, true, 10);
							((ContactAdapter)getListAdapter()).notifyDataSetChanged();
						}
						else if (menuId == 2375002){ // unblock user
							contact.blocked = false;
							XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, false, 10);
							((ContactAdapter)getListAdapter()).notifyDataSetChanged();
						}
						else if (menuId == 2375003){ // delete contact
							// Deleting asks first. On OK a group's members are removed, then the
							// contact row and its number in the sent list, and the list is rebuilt
							// on the main thread.
							AlertDialog.Builder dialog = new AlertDialog.Builder(ContactPickerActivity.this);			
							dialog.setTitle(R.string.deleteIt);
							dialog.setMessage(contact.displayName + " (" + contact.phoneNumber + ")");
							
							dialog.setNegativeButton(android.R.string.cancel, null);
							dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (contact.isGroup){
										XMPPTransfer.deleteChatGroupUsers(contact.userId);
									}
									XMPPTransfer.deleteContactFromDB(contact.userId, contact.phoneNumber);
									XMPPTransfer.RemovePhonenumberFromPhonenumbersSentList(contact.phoneNumber);
									
									createContactList(0);
								}
							});
							Dialog d = dialog.create();
							d.show();
							App.fixDlgStyle(d);
						}
						else if (menuId == 2375004){ // edit contact
							// A contact linked to a system entry is edited in the system editor
							// unless the app is in private-address-book mode; the result returns
							// as 48234.
							if (final_raw_contact_id != 0 && XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook") == false){
								Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, final_raw_contact_id);
						        Intent intentEdit = new Intent(Intent.ACTION_EDIT);
						        intentEdit.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						        intentEdit.putExtra("finishActivityOnSaveCompleted", true);
						        contactPickerIsActive = false;
						        startActivityForResult(intentEdit, 48234);
							}
							else{
								// Groups open their own settings screen, whose result returns as
								// 2212; other contacts get an inline rename dialog.
								if (contact.isGroup) { // edit chat group
									Intent i = new Intent(ContactPickerActivity.this, GroupPreferencesActivity.class);
									i.putExtra("groupId", contact.userId);
									startActivityForResult(i, 2212);
								} else { // edit name for private account									
									AlertDialog.Builder menuDlg = new AlertDialog.Builder(ContactPickerActivity.this);
									menuDlg.setTitle(R.string.editContact);
									menuDlg.setIcon(R.mipmap.ic_launcher);
									
									LinearLayout linear = new LinearLayout(ContactPickerActivity.this);
									linear.setOrientation(LinearLayout.VERTICAL);
									linear.setLayoutParams(new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.FILL_PARENT,
												LinearLayout.LayoutParams.WRAP_CONTENT
									));
									
									final EditText edittext = new EditText(ContactPickerActivity.this);
									edittext.setText(contact.displayName);
									edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
									edittext.setHint(R.string.name);
									
									// The number is shown read-only but selectable, so it can be
									// copied.
									final TextView editPhoneNumberText = new TextView(ContactPickerActivity.this);
									editPhoneNumberText.setText(contact.phoneNumber);
									editPhoneNumberText.setTextIsSelectable(true);
									
									linear.setPadding(6,6,6,6);
									linear.addView(edittext);
									linear.addView(editPhoneNumberText);
									
									menuDlg.setView(linear);
									menuDlg.setNegativeButton(android.R.string.cancel,  null);
									menuDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {							
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String newName = edittext.getText().toString();
											// Only a changed name is written, by user id when
											// present and otherwise by phone number, followed by a
											// rebuild on this thread.
											if (!newName.equals(contact.displayName)){
												if (contact.userId != null && contact.userId.length() > 0){
													XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, newName, 2, 0x01);
												}
												else if (contact.phoneNumber != null && contact.phoneNumber.length() > 0){
													XMPPTransfer.updateXMPPContactInDBbyPhonenumber(contact.phoneNumber, newName, 2, 0x01);
												}
												createContactList(0);
											}
										}
									});
									
									final AlertDialog alert = menuDlg.create();	
									
									// After each edit, OK is enabled only while the typed name
									// differs from the current one.
									edittext.addTextChangedListener(new TextWatcher() {
										
										@Override
										public void onTextChanged(CharSequence s, int start, int before, int count) {}
										
										@Override
										public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
										
										@Override
										public void afterTextChanged(Editable s) {
											String newName = edittext.getText().toString();
											
											alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!newName.equals(contact.displayName));
										}
									});
									
									// Would enable OK for a number longer than five characters
									// whose normalized form differs from the contact's current
									// number.
									editPhoneNumberText.addTextChangedListener(new TextWatcher() {
										
										@Override
										public void onTextChanged(CharSequence s, int start, int before, int count) {}
										
										@Override
										public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
										
										@Override
										public void afterTextChanged(Editable s) {
											String phoneNr = editPhoneNumberText.getText().toString();
											
											alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0 && phoneNr.length() > 5 && !XMPPTransfer.NormalizePhonenumber(phoneNr).equals(XMPPTransfer.NormalizePhonenumber(contact.phoneNumber)));
										}
									});
									
									alert.show();
									App.fixDlgStyle(alert);
								}									
							}
						}
						else if (menuId == 2375005){ // add to system contacts
							// Opens the system insert-or-edit screen prefilled with name and
							// number; the result returns as 48235.
							Intent intentInsert = new Intent(Intent.ACTION_INSERT_OR_EDIT);
							intentInsert.putExtra("phone", contact.phoneNumber);
							intentInsert.putExtra("name", contact.displayName);
							intentInsert.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
							contactPickerIsActive = false;
							startActivityForResult(intentInsert, 48235);
						}
						else if (menuId == 2375006){ // change profile image
							// A second menu picks the picture source: camera, gallery, or removal.
							IconContextMenu iconContextMenu = new IconContextMenu(ContactPickerActivity.this);
							iconContextMenu.addItem(R.string.createPhoto, R.drawable.camera, 2375007, false);
							iconContextMenu.addItem(R.string.chooseImage, R.drawable.imageedit, 2375008, false);
							iconContextMenu.addItem(R.string.delete, R.drawable.delete, 2375009, false);
				    	
							iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
								@Override
								public void onClick(int menuId) 
								{
									if (menuId == 2375008){ // choose image
										actuallyPickImage();
									}
									else if (menuId == 2375007){ // take photo
										// Without camera permission it asks when
										// App.mayRequestPermission allows it, and the grant is
										// handled under 78946123; otherwise it offers the system
										// settings page.
										boolean cameraPermissionGranted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
										if (!cameraPermissionGranted){
											if (App.mayRequestPermission(ContactPickerActivity.this, Manifest.permission.CAMERA)){
												requestPermissions(new String[]{Manifest.permission.CAMERA}, 78946123);
												return;
											}
									    	
											openSystemSettings(78946123);
										}
										else{
											actuallyShootPicture();
										}
									}
									else if (menuId == 2375009){ // delete photo
										// Removal writes an empty name into the picture field. The
										// old name is kept only if the update reported a change,
										// and only then is the old file deleted and the list
										// rebuilt.
										String oldProfileImage = null;
										String newProfileImage = "";
											
										if (mCurrentlySelectedContact.userId != null && mCurrentlySelectedContact.userId.length() > 0){
											oldProfileImage = XMPPTransfer.getStringFromContactDBbyUserid(mCurrentlySelectedContact.userId, 9);
											
											boolean ok = XMPPTransfer.updateXMPPContactInDBbyUserid(mCurrentlySelectedContact.userId, newProfileImage, 9, 0x02) != 0;				
											if (!ok)
												oldProfileImage = null;
										}
										else{
											oldProfileImage = XMPPTransfer.getStringFromContactDBbyPhonenumber(mCurrentlySelectedContact.phoneNumber, 9);
											
											boolean ok = (XMPPTransfer.updateXMPPContactInDBbyPhonenumber(mCurrentlySelectedContact.phoneNumber, newProfileImage, 9, 0x02) != 0);
											
											if (!ok){
												oldProfileImage = null;
											}
										}
										if (oldProfileImage != null && oldProfileImage.length() > 0){
											
											// Stored names may end in .enc while the file on disk
											// ends in .jpg: "u_12.enc" maps to <files
											// dir>/u_12.jpg.
											String destinationPath = App.getContext().getFilesDir().getPath() + File.separator + oldProfileImage;
											destinationPath = destinationPath.replace(".enc", ".jpg");
											
											File f = new File(destinationPath);
											
											if (f.exists()){
												f.delete();
											}
											
											createContactList(0);
										}
									}
								}		
							});
							
							Dialog menuDlg = iconContextMenu.createMenu(getString(R.string.changeProfilePic), 0);
							menuDlg.show();
							App.fixDlgStyle(menuDlg);
							
						}
					}
				});
				
				// The menu is titled with the contact's name, and returning true keeps the long
				// press from also counting as a click.
				Dialog menu = iconContextMenu.createMenu(contact.displayName, 0);
				menu.show();
				App.fixDlgStyle(menu);
				
				return true;
			}
		});
		
		// Puts back the earlier search text, then refilters on every change; exceptions from the
		// filter are caught and ignored.
		final EditText inputSearch = findViewById(R.id.searchInput);
		
		// Set before the watcher is added, so putting back the text does not trigger a filter.
		inputSearch.setText(searchText);
		
		inputSearch.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
		        // When user changed the Text
		    	EditText et = findViewById(R.id.searchInput);
		    	searchText = et.getText().toString();
		    	
		    	try{
		    		ContactPickerActivity.filterContacts();
		    	}catch(Exception e){
		    	}
		    }

		    @Override
		    public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
		            int arg3) {
		    }

		    @Override
		    public void afterTextChanged(Editable arg0) {
		    }
		});
    }
    
    /**
     * Opens the gallery picker for images, with the result returning as 1901; if no picker can be
     * started, the exception is caught and nothing happens.
     */
    void actuallyPickImage(){
		 Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
         photoPickerIntent.setType("image/*");
         
         try {
         	startActivityForResult(photoPickerIntent, 1901);
			} catch (Exception e) {
			}
    }
    
    /**
     * Points the camera app at a fixed image.jpg through a FileProvider URI, so each photo
     * overwrites the previous one; the result returns as 1905.
     */
    void actuallyShootPicture(){
		Intent actionCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Falls back to internal storage when external app storage is unavailable.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = getFilesDir();
        }
        
        if (!storageDir.exists()) {
        	storageDir.mkdirs();
        }
        
        File chosenFile = new File(storageDir.getPath() + File.separator + "image.jpg");

       // The authority must match a provider declared as <package>.fileprovider, or getUriForFile
       // throws.
       App.mCameraTempUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider",
    		   chosenFile);
	   // The URI is also written to default shared preferences under mCameraTempUri.
	   PreferenceManager.getDefaultSharedPreferences(this).edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
	   // Grants the camera app read and write access to the URI it will write into.
	   actionCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	   if (App.mCameraTempUri != null){
		   actionCapture.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
		   
		   try {
		   	startActivityForResult(actionCapture, 1905);
		   } catch (Exception e) {
		   }
       }
    }
    
    
    /**
     * Crops the image to a centred square and saves it as JPEG in internal storage under a new
     * timestamped name. It then stores that name for the contact, deletes the previous picture
     * file and rebuilds the list. Does nothing without a selected contact or an image.
     */
    public void handleNewProfileImage(Bitmap image){
    	if (mCurrentlySelectedContact == null)
    		return;
    	
    	if (image != null){		
			// Centred crop: for 1280×720 the x offset is 640-360 = 280, giving 720×720; a portrait
			// 720×1280 gets a y offset of 280 instead.
			if (image.getWidth() > image.getHeight()){ // cut out
				image = Bitmap.createBitmap(image, image.getWidth()/2-image.getHeight()/2, 0, image.getHeight(), image.getHeight());
			}
			else if (image.getWidth() < image.getHeight()){ // cut out
				image = Bitmap.createBitmap(image, 0, image.getHeight()/2-image.getWidth()/2, image.getWidth(), image.getWidth());	
			}
		}
		
		if (image != null){
			String filename;
			
			// The name joins the contact key with the current time in whole seconds, e.g.
			// "abc_1234.jpg"; any existing file of that name is deleted below before writing.
			if (mCurrentlySelectedContact.userId != null && mCurrentlySelectedContact.userId.length() > 0)
				filename = mCurrentlySelectedContact.userId+"_"+System.currentTimeMillis() /1000+".jpg";
			else // no user id -> phone number
				filename = mCurrentlySelectedContact.phoneNumber+"_"+System.currentTimeMillis() /1000+".jpg";
			
			String profileImageFilePath = App.getContext().getFilesDir().getPath()+File.separator+filename;
			
			if (filename.length() > 0){
				File f = new File(profileImageFilePath);
				if (f.exists()){ // delete old file first
					f.delete();
				}
			}
			
			File profileImageFile = new File(profileImageFilePath);
			   
			try{
			   FileOutputStream fos =new  FileOutputStream(profileImageFile);
			   // Quality 90. On any write error the method returns before touching the database,
			   // so the stored picture name stays as it was.
			   image.setDensity(android.util.DisplayMetrics.DENSITY_HIGH);
			   image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			   fos.flush();
			   fos.close();
			}
			catch(Exception e){
				e.printStackTrace();
				return;
			}
			
			String oldProfileImage = null;
			String newProfileImage = filename;
			
			// Same update pattern as removal: by user id when present, else by phone number, and
			// the old name only counts if the update reported a change.
			if (mCurrentlySelectedContact.userId != null && mCurrentlySelectedContact.userId.length() > 0){
				oldProfileImage = XMPPTransfer.getStringFromContactDBbyUserid(mCurrentlySelectedContact.userId, 9);
				
				boolean ok = XMPPTransfer.updateXMPPContactInDBbyUserid(mCurrentlySelectedContact.userId, newProfileImage, 9, 0x02) != 0;				
				if (!ok)
					oldProfileImage = null;
			}
			else{
				oldProfileImage = XMPPTransfer.getStringFromContactDBbyPhonenumber(mCurrentlySelectedContact.phoneNumber, 9);
				
				boolean ok = (XMPPTransfer.updateXMPPContactInDBbyPhonenumber(mCurrentlySelectedContact.phoneNumber, newProfileImage, 9, 0x02) != 0);
				
				if (!ok){
					oldProfileImage = null;
				}
			}
							
			// The old file is deleted only when the name really changed, so re-saving under the
			// same name never deletes the file just written.
			if (oldProfileImage != null && oldProfileImage.length() > 0 && !oldProfileImage.equals(newProfileImage)){
				String destinationPath = App.getContext().getFilesDir().getPath()+File.separator+oldProfileImage;
				destinationPath = destinationPath.replace(".enc", ".jpg");
				
				File f = new File(destinationPath);
				
				if (f.exists()){
					f.delete();
				}
			}
			// Runs on the main thread when called from onActivityResult, so the rebuild runs there
			// too.
			createContactList(0);
		}
    }
    
    /**
     * Asks the user to open this app's system details page, starting it with request_type as the
     * request code.
     */
    public void openSystemSettings(final int request_type){
    	AlertDialog.Builder menuDlg = new AlertDialog.Builder(ContactPickerActivity.this);
    	int alertResultText = R.string.allowInSystemSettings;
    	menuDlg.setTitle(alertResultText);		
		menuDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
    	
    	menuDlg.setNegativeButton(android.R.string.cancel,  null);
    	menuDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", ContactPickerActivity.this.getPackageName(), null));
				startActivityForResult(intent, request_type);
			}
		});

    	Dialog alert = menuDlg.create();
		alert.show();
		App.fixDlgStyle(alert);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Registers this screen with App as the current activity.
    	App.setCurrentActivity(this);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// After 250 ms a worker runs XMPPContactsObserver.tryUpdate, rebuilds the list and posts
		// an animation refresh, keeping this database work off the main thread.
		myHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						XMPPContactsObserver.tryUpdate();
						
						ContactPickerActivity.createContactList(0);
						ContactPickerActivity.myHandler.post(new Runnable() {
					        @Override
					        public void run()
					        {
					        	updateSyncAnimation();
							}
						});
					}
				},"ConP50+pt");
				t.start();
			}
		}, 250);
		
		// Set at once, without waiting for the delayed refresh.
		contactPickerIsActive = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		contactPickerIsActive = false;
	}
	    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contacts_menu, menu);
		// sz is read before adding, so the two added items are reached as the entries after the
		// inflated ones: invite at sz, sync at sz+1. Their ids, 1803 and 1802, are handled in
		// onOptionsItemSelected.
		int sz = menu.size();		
		menu.add(0, 1803, 0, getString(R.string.inviteContacts));
				menu.getItem(sz+0).setIcon(R.drawable.invite_contacts );
		menu.add(0, 1802, 1, getString(R.string.syncContacts));
				menu.getItem(sz+1).setIcon(R.drawable.sync );
		return true;
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Toggle Phone/App-Filter button
		MenuItem appFilterButton = menu.findItem(R.id.contacts_appUser);
		// The icon shows whether the app-user filter is on.
		appFilterButton.setIcon(onlyShowAppUsers ? R.drawable.cloud_g2c : R.drawable.cloud_g2c_unregistered);
		
		// In availableOnly mode the same button becomes the confirm button for the checked rows,
		// handled in onOptionsItemSelected, and the count starts at zero.
		if (availableOnly) {
			MenuItem doneButton = menu.findItem(R.id.contacts_appUser);
			doneButton.setIcon(R.drawable.conference_b);
			doneButton.setTitle("Conference");
			conferenceMenuItem = doneButton;
			conferenceMarkCount = 0;
		}
		
		// Multi-select hides the keypad entry.
		if (multiSelect)
			menu.removeItem(R.id.keypad);
		
    	return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * Dialog that adds a contact to the app's own database only. OK stays disabled until a name
     * and a number of at least six characters are entered; on OK the number is normalized, given
     * the user's own prefix, saved with the typed name and synced.
     */
    void AddPrivateContact() {
    	AlertDialog.Builder menuDlg = new AlertDialog.Builder(ContactPickerActivity.this);
		menuDlg.setTitle(R.string.addContact);
		menuDlg.setIcon(R.mipmap.ic_launcher);
		
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		));
		
		final EditText editName = new EditText(ContactPickerActivity.this);
		final EditText editPhoneNumberText = new EditText(ContactPickerActivity.this);
		
		editName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		editName.setHint(R.string.name);
		editPhoneNumberText.setInputType(InputType.TYPE_CLASS_PHONE);
		editPhoneNumberText.setHint(R.string.number);
		
		linear.setPadding(6,6,6,6);
		linear.addView(editName);
		linear.addView(editPhoneNumberText);
		
		menuDlg.setView(linear);
		menuDlg.setNegativeButton(android.R.string.cancel,  null);
		menuDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String phoneNumber = editPhoneNumberText.getText().toString();
				
				String myPhoneNumber = XMPPPhonenumber.ReadPhonenumber();
				String myPhoneNumberPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(myPhoneNumber);
				// The normalized, prefixed number becomes the contact's key, while the raw text is
				// passed as the second field.
				phoneNumber = XMPPTransfer.NormalizePhonenumber(phoneNumber);
				phoneNumber = XMPPTransfer.AddPrefixToPhonenumber(phoneNumber, myPhoneNumberPrefix);
				
				XMPPTransfer.XMPPContact contact = new XMPPContact(phoneNumber,editPhoneNumberText.getText().toString(),null/*pubKey*/,editName.getText().toString(),null/*uri*/,null/*profilePicPath*/,"",false,"","",false,0);
				
				@SuppressWarnings("unused")
				XMPPTransfer trans = new XMPPTransfer(false);
				XMPPTransfer.saveUserDataInDB(contact);
				XMPPTransfer.SyncContact(true/*addContactIfNotExistent*/, true/*donotAskIfPrivateContactStringInDB*/, false, phoneNumber);
			}
		});
		
		final AlertDialog alert = menuDlg.create();	
		
		editName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String newName = editName.getText().toString();
				String phoneNr = editPhoneNumberText.getText().toString();
				
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(newName.length() > 0 && phoneNr.length() >= 6);
			}
		});
		
		editPhoneNumberText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String newName = editName.getText().toString();
				
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() >= 6 && newName.length() > 0);
			}
		});
		
		alert.show();
		// Disabled only after show, because an AlertDialog has its buttons only once it is shown.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		App.fixDlgStyle(alert);
    }
    
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem itemMenu) {
		int itemId = itemMenu.getItemId();
		
		if (itemId == android.R.id.home){
			ContactPickerActivity.this.finish();
			return true;
		}
		else if (itemId == R.id.contacts_appUser) {
			// Confirm in availableOnly mode: returns the user ids of all checked rows among those
			// currently shown as contact_data, so rows hidden by the search are not included.
			if (availableOnly) {				
				Bundle b = new Bundle();
				List<String> results = new ArrayList<String>();
				for (int i = 0 ; i < getListView().getAdapter().getCount(); i++) {
					Contact con = (Contact)getListView().getAdapter().getItem(i);
					if (con.checked) {
						results.add(con.userId);
					}
				}
				b.putStringArray("contact_data", results.toArray(new String[0]));
				
				Intent i = new Intent();
				i.putExtras(b);
				setResult(RESULT_OK, i);
				ContactPickerActivity.this.finish();
				return true;
			}
			
			// Otherwise the button toggles the app-user filter, and invalidateOptionsMenu makes
			// onPrepareOptionsMenu redraw its icon.
			onlyShowAppUsers = !onlyShowAppUsers;
			invalidateOptionsMenu();
			filterContacts();
			return true;
		}		
		else if (itemId == R.id.contacts_add) {
			// With read access the system insert screen is tried first, with the result returning
			// as 48235; without it, or if no app handles the insert, the private add dialog is
			// shown.
			boolean readPermissionDenied = checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
			
			boolean startedActivity = false;
	    	
	    	if (!readPermissionDenied){
				if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 48237);
					return true;
				}
				try {
					Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);			
					startActivityForResult(i, 48235);
					startedActivity = true;
		    	} catch (ActivityNotFoundException ex) {
		    		startedActivity = false;
		    	}
	    	}
	    	
	    	if (!startedActivity){	    		
	    		AddPrivateContact();
			}
			
			return true;
		}
		else if (itemId == R.id.keypad) {
			// The keypad's result returns as 48239.
			Intent i = new Intent(this, KeypadActivity.class);
			startActivityForResult(i, 48239);
			return true;
		}
		else if (itemId == 1802){ // sync contacts
			XMPPTransfer.writeToLogFile("ContactPickerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
			XMPPTransfer.SyncContacts(true, false);
			return true;
		}
		else if (itemId == 1803){ // invite contacts
			InviteContacts(this);
			return true;
		}
		
		return super.onOptionsItemSelected(itemMenu);
	}
	
	/**
	 * In availableOnly mode a tap only toggles the row's checked mark and updates the count and
	 * the confirm icon. Otherwise it returns the contact, asks first, or invites.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	if (availableOnly) {
    		Contact contact = (Contact)l.getAdapter().getItem(position);
			contact.checked = !contact.checked;
			
			((ContactAdapter)getListAdapter()).notifyDataSetChanged();
			conferenceMarkCount = conferenceMarkCount + (contact.checked ? 1 : -1);
			conferenceMenuItem.setIcon(conferenceMarkCount == 0 ? R.drawable.conference_b : R.drawable.conference_g);
			return;
		}
		
		
		Intent i = new Intent();
		Contact contact = (Contact)l.getItemAtPosition(position);
		// Contacts with the stored blocked flag cannot be picked.
		if (XMPPTransfer.getBoolFromContactDBbyUserid(contact.userId, 10)){
			Toast.makeText(this, getString(R.string.contactBlocked), Toast.LENGTH_LONG).show();
		}
		else if (contact.userId != null && contact.userId.length() >= 32){
			
			// A user id of at least 32 characters marks an app user; reachability is tested the
			// same way as in createContactList.
			boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(contact.userId, 19);
			String pubKey = XMPPTransfer.getStringFromContactDBbyUserid(contact.userId, 6);
			GroupMember[] gVc = XMPPTransfer.getChatGroupUsers(contact.userId);
			
			boolean hasValidGroupMembers = isGroup && gVc.length > 0;
			boolean hasValidPubKey = !isGroup && pubKey != null && pubKey.length() > 0;
			
			if (hasValidGroupMembers || hasValidPubKey){
				// The result is a three-element array: user id, display name, phone number.
				Bundle b = new Bundle();
				String[] s = new String[3];
				s[0] = contact.userId;
				s[1] = contact.displayName;
				s[2] = contact.phoneNumber;
				b.putStringArray("contact_data", s);
				i.putExtras(b);
				setResult(RESULT_OK, i);
				ContactPickerActivity.this.finish();
			}
			else{
				// An unreachable contact can still be picked after the user confirms the warning.
				AlertDialog.Builder adb=new AlertDialog.Builder(this);
				AlertDialog d = adb.setMessage(getString(R.string.contactUnavailable))
				  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog, int which) {
				    	Bundle b = new Bundle();
						String[] s = new String[3];
						s[0] = contact.userId;
						s[1] = contact.displayName;
						s[2] = contact.phoneNumber;
						b.putStringArray("contact_data", s);
						i.putExtras(b);
						setResult(RESULT_OK, i);
						ContactPickerActivity.this.finish();
				     }
				  }).setNegativeButton(android.R.string.cancel, null).create();
				d.show();
				App.fixDlgStyle(d);
			}			
	    }
		else{
			// not an app user yet: invite
			InviteContact(this, contact.displayName, contact.phoneNumber);
		}
	}    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode){
			case 48234: // system contact edited
			case 48235: // system contact added
			case 2212: // group preferences
				// When the system contacts changed at or after the last lookup began, the screen
				// goes to the back and is started again 2 ms later. CLEAR_TOP with SINGLE_TOP
				// brings the existing instance back to the front instead of stacking a new one.
				if (App.mLastExternSystemContactChange >= App.mLastSystemContactFindStart){
					// bring this activity back to the front after a short delay
					moveTaskToBack(true);
					
					// Handler() binds to the looper of the calling thread, which is the main
					// thread here.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
				        @Override
				        public void run() {
				        	Intent i = new Intent(ContactPickerActivity.this, ContactPickerActivity.this.getClass());
				        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							
				        	startActivity(i);
				        	
				        	contactPickerIsActive = true;
				        }
				    }, 2);
				}
				
				break;
			case 48239: // keypad
				// The keypad returns a user id. The list is refreshed in the background, and if
				// that contact has a public key its data is returned to the caller at once.
				if (data != null){
					String toUser = data.getStringExtra("userid");
					if (toUser != null && toUser.length() > 0){
						updateFromExtern();
						
						String pubKey = XMPPTransfer.getStringFromContactDBbyUserid(toUser, 6);
										
						if (pubKey != null && pubKey.length() > 0){
							Bundle b = new Bundle();
							String[] s = new String[3];
							s[0] = toUser;
							s[1] = XMPPTransfer.getStringFromContactDBbyUserid(toUser, 30);
							s[2] = XMPPTransfer.getStringFromContactDBbyUserid(toUser, 3);
							b.putStringArray("contact_data", s);
							
							Intent i = new Intent(ContactPickerActivity.this, KeypadActivity.class);
							i.putExtras(b);
							
							setResult(RESULT_OK, i);
							ContactPickerActivity.this.finish();
							
							return;
						}
					}
				}
				
				// Reached for a cancelled keypad, a missing id, or a contact without a key.
				Toast.makeText(ContactPickerActivity.this, getString(R.string.contactUnavailable), Toast.LENGTH_SHORT).show();
				 
				break;
			case 1901: // profile image chosen
				// Gallery result: decoded through App.decodeFile with 720, rotated by the
				// orientation the media store reports, then saved as the profile picture.
				if (   resultCode == RESULT_OK 
					&& data != null && data.getData() != null)
				{  
					Uri uri = data.getData();
					Bitmap image = App.decodeFile(uri, 720);
					
					// -1 means no orientation was found, and only values above zero rotate; for
					// example 90 turns the bitmap a quarter turn and swaps width and height.
					int rotate = -1;
					if (image != null){
						// rotation handling
						String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
						Cursor cur = getContentResolver().query(uri, orientationColumn, null, null, null);
						if (cur != null) {
						    if (cur.moveToFirst()) {
					        int orientationColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
					        	if (orientationColumnIndex >= 0)
					            	rotate = cur.getInt(orientationColumnIndex);
						    }
						    cur.close();
						}
						
						if (rotate > 0) {
					        // Getting width & height of the given image.
					        int w = image.getWidth();
					        int h = image.getHeight();
					        // Setting pre rotate
					        Matrix mtx = new Matrix();
					        mtx.postRotate(rotate);
					        // Rotating Bitmap
					        image = Bitmap.createBitmap(image, 0, 0, w, h, mtx, true);
					    }
					}
					
					handleNewProfileImage(image);				
				} 
				
				break;
			case 1905: { // profile photo taken
				  // Camera result: the photo is read back from the URI handed to the camera and
				  // turned by its EXIF orientation tag before saving.
				  if(resultCode == RESULT_OK) {
					if (App.mCameraTempUri != null){
						Uri selectedImage = App.mCameraTempUri;
						Bitmap image = App.decodeFile(selectedImage, 720);
						
						int rotate = -1;
						if (image != null){
							InputStream in;
							try {
								in = getContentResolver().openInputStream(App.mCameraTempUri);
								ExifInterface ei = new ExifInterface(in);
								int orientation = ei.getAttributeInt (
							            ExifInterface.TAG_ORIENTATION,
							            -1);

								// The four plain rotations map to degrees. Any other value,
								// including -1 for a missing tag, is used as it stands, and only
								// values above zero rotate.
								switch (orientation) {
							        case ExifInterface.ORIENTATION_NORMAL:
							            rotate = 0;
							            break;
	
							        case ExifInterface.ORIENTATION_ROTATE_90:
							            rotate = 90;
							            break;
	
							        case ExifInterface.ORIENTATION_ROTATE_180:
							            rotate = 180;
							            break;
	
							        case ExifInterface.ORIENTATION_ROTATE_270:
							            rotate = 270;
							            break;
							            
							        default:
							            rotate = orientation;
							            break;
							    }
							} catch (Exception e) {
								// no rotation handling...
							}
							
							if (rotate > 0) {
						        // Setting pre rotate
						        Matrix mtx = new Matrix();
						        mtx.postRotate(rotate);
						        // Rotating Bitmap
						        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mtx, true);
						    }
							handleNewProfileImage(image);
						}
					}
				  }
				break;
				}
		}
	}
        
	/**
	 * Click handler for the grant button in the private hint. When the platform says a rationale
	 * is due, the permission is requested again and answered under 48238. Otherwise, for instance
	 * after the user chose not to be asked again, a dialog leads to the app's settings page.
	 */
	public void onGrantAccess(View v){
		boolean readPermissionGranted = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		if (!readPermissionGranted){
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 48238);
				return;
			}
	    	
			AlertDialog.Builder menuDlg = new AlertDialog.Builder(ContactPickerActivity.this);
			menuDlg.setTitle(R.string.allowInSystemSettings);
			menuDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			
			menuDlg.setNegativeButton(android.R.string.cancel,  null);
			menuDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", ContactPickerActivity.this.getPackageName(), null));
					startActivity(intent);
				}
			});

			Dialog alert = menuDlg.create();
			alert.show();
			App.fixDlgStyle(alert);
		}	
	}
	    	
    /**
     * Builds the invite message for one channel from localized resource text, a link, the user's
     * own number and the user's name.
     */
    public static String GetInviteText(InviteMode inviteMode) {
		String PackageName = App.getContext().getPackageName();
		final boolean IsGet2c = PackageName.contains("com.misatix.android.bothermenotes");
		final boolean IsLoveNotes = PackageName.contains("com.misatix.android.lovenotes");
		final boolean IsSelfieCheckr = PackageName.contains("com.misatix.android.selfiecheckr");
			
		final String EmailURL = "https://app.example/invite";
		final String SmsURL = "http://is.gd/XmzWVp";
		final String TwitterURL = "https://is.gd/XmzWVp";
		
		
		// The user's number comes from stored preferences, then the SIM line number, then the
		// owner's profile entry, each tried only while the earlier one is empty.
		String line1PhoneNumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
		
		if (line1PhoneNumber.equals("")){
			line1PhoneNumber = App.XMPPGlobals.getLine1Number();
			
			if (line1PhoneNumber.equals("")){
				String numberFromProfile = XMPPPhonenumber.ReadPhonenumberFromMeProfile();
				
				if (numberFromProfile != null && numberFromProfile.length() > 0)
					line1PhoneNumber = numberFromProfile;
			}
		}

		String MyName = XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName");  
		String NiceMyName = MyName;
		if (NiceMyName.equals(""))
			NiceMyName = XMPPTransfer.getSharedPreferencesString_Cached("MyName");	
		// Outside email, a number longer than 20 characters is cut to 17 plus "...", giving 20; a
		// 25-character number keeps its first 17.
		if (inviteMode != InviteMode.EMAIL) {
			if (line1PhoneNumber.length() > 20)
				line1PhoneNumber = line1PhoneNumber.substring(0, 17) + "...";
		}
		 
		String InviteText = "";
		// Email text: body, blank line, link, then the 'add me' line with the number, and the name
		// on its own line.
		if (inviteMode == InviteMode.EMAIL) {			
			String EmailInviteText = App.getContext().getResources().getString(R.string.inviteTextEmailg2c);
			EmailInviteText.replaceAll("\\n", "\n");
			EmailInviteText += "\n\n";

			InviteText = EmailInviteText + EmailURL;

			String SmsInviteText2 = App.getContext().getResources().getString(R.string.addMeOn);
			if (SmsInviteText2.length() > 0 && line1PhoneNumber.length() > 0) {
				InviteText += "\n\n";
				InviteText += SmsInviteText2+" "+line1PhoneNumber+".\n";
			}
			if (NiceMyName.length() > 0)
				InviteText += "\n" + NiceMyName + ".";
		} else if (inviteMode == InviteMode.SMS) {
			// SMS text: body and link, with three characters replaced by plain ones before the
			// encoding check.
			String SmsInviteText = App.getContext().getResources().getString(R.string.inviteTextSMSg2c) + " ";
			SmsInviteText += SmsURL;
			SmsInviteText = SmsInviteText.replace("®", "(R)");
			SmsInviteText = SmsInviteText.replace("©", "(C)");
			SmsInviteText = SmsInviteText.replace("í", "i");
			
			// check if the invite text is valid for a single GSM-SMS or if we need to split it 
			boolean isGSMCompatible = true;
			int specialCharacters = 0; // the GSM 03.38 'extended' set counts as 2 characters		
			final String charsGSM338Normal = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
			final String charsGSM338Extended = "{}\\~[]|^€";			
			// Each extended-table character costs two septets, so it is counted. A character in
			// neither table means 16-bit encoding: the count is dropped and the scan stops.
			for (int i = 0; i < SmsInviteText.length(); i++)  {
				if (charsGSM338Extended.indexOf(SmsInviteText.charAt(i)) >= 0)
					specialCharacters++;
				else if (charsGSM338Normal.indexOf(SmsInviteText.charAt(i)) < 0) {
					isGSMCompatible = false;
					specialCharacters = 0;
					break;
				}				
			}			

			// use different text limits depending on text being GSM compatible or not
			int maxLength = isGSMCompatible ? 160 : 70;			

			// The 'add me' line and the name are appended after the check, so they are not
			// scanned.
			String SmsInviteText2 = App.getContext().getResources().getString(R.string.addMeOn);
			if (SmsInviteText2.length() > 0 && line1PhoneNumber.length() > 0) {
				SmsInviteText += " "+SmsInviteText2+" "+line1PhoneNumber;
			}
			if (NiceMyName.length() > 0)
				SmsInviteText += " " + NiceMyName;

			// The whole text is cut to the limit minus the extended count; plain GSM text with two
			// '€' is cut to 158 characters, and 16-bit text to 70.
			if (SmsInviteText.length() > maxLength-specialCharacters) {
				// cut off message
				SmsInviteText = SmsInviteText.substring(0, maxLength-specialCharacters);				
			}
			
			InviteText = SmsInviteText;			
		} else if (inviteMode == InviteMode.TWITTER) {						
			// TWITTER text is capped at 116 characters, and then a space and the short link are
			// added.
			String TwitterInviteText = App.getContext().getResources().getString(R.string.inviteTextTwitterg2c);
			// leave room for the appended URL
			if (TwitterInviteText.length() > 116) {
				TwitterInviteText = TwitterInviteText.substring(0, 116);
			}
			InviteText = TwitterInviteText + " " + TwitterURL;
		}
    	
    	return InviteText;
    }
    
    /**
     * Needs READ_CONTACTS, and without it the list is empty. For each raw contact of the queried
     * account type, it reads that contact's matching profile data rows and collects their third
     * data column, normalized.
     */
    @SuppressLint("NewApi")
	public static List<String> getWhatsAppNumbers() {
		List<String> phones = new ArrayList<String>();
	
		boolean contactPermissionGranted = App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    	
    	if (contactPermissionGranted){
		    final Cursor curIds = App.getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
		            new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?", new String[]{"com.whatsapp"}, null);
		    if (curIds != null){
			    while (curIds.moveToNext()) {
			        final String whatsappContactId = curIds.getString(curIds.getColumnIndex(ContactsContract.RawContacts._ID));
			        
			        String[] args = new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", whatsappContactId};
			        final Cursor cursor = App.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			                new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
			                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? ", args, null);
			        
			        if (cursor != null) {
			            while (cursor.moveToNext()) {
			                // Index 2 is DATA3 in the projection above.
			                String phone = cursor.getString(2);
			                String phoneCompare = XMPPTransfer.NormalizePhonenumber(phone);
			                
			                phones.add(phoneCompare);
			            }
			            cursor.close();
			        }
			    }
			    curIds.close();
		    }
		}
    	return phones;
	}
    	
 	/**
 	 * Invites one person. With no registered contacts at all it falls back to the general invite.
 	 * Otherwise the number must be longer than five characters and start with 0 or +, e.g.
 	 * "0171..." or "+44...", or a toast asks for a valid contact.
 	 */
 	public static void InviteContact(Context context, final String displayName, final String phone) {
 		int contactCount = XMPPTransfer.getNumberOfRegisteredContacts();
 		if (contactCount == 0) {
 			InviteContacts(context);
 			return;
 		}

		if (phone == null || phone.length() <= 5 || (!phone.startsWith("0") && !phone.startsWith("+"))) {
			XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
            return;
		}
    	
    	String subjectInvite = App.getContext().getResources().getString(R.string.inviteSubjectg2c);

    	PackageManager pm = context.getPackageManager();
	
	    // Create (invite) app selection dialog    
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("text/plain");    
	
		// Determine whether the contact uses WhatsApp
		boolean hasWhatsApp = false;
		// Checks whether the number is among those collected by getWhatsAppNumbers, using
		// PhonenumbersMatch.
		List<String> whatsappNumbers = getWhatsAppNumbers();
    	for (int i = 0; i < whatsappNumbers.size(); i++) {
    		boolean isEqual = XMPPTransfer.PhonenumbersMatch(whatsappNumbers.get(i), phone);
    		
    		if (isEqual){
    			hasWhatsApp = true;
    			break;
    		}
    	}
	    
	    Intent firstIntent = null;
	    List<LabeledIntent> extraIntents = new ArrayList<LabeledIntent>();
	
	    // Every app that accepts a plain-text ACTION_SEND is checked, and only package names
	    // containing one of the listed words get an entry, each with its own text.
	    List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
	    for(int i = 0; i < resInfo.size(); i++) {
	        ResolveInfo ri = resInfo.get(i);
	        String packageName = ri.activityInfo.packageName;
	        if (packageName.contains("twitter") || packageName.contains("tweet") ||packageName.contains("facebook") ||
	        	packageName.contains("mms") || packageName.contains("messaging") ||
                packageName.contains("sonyericsson.conversations") || packageName.contains("whatsapp"))
	        {
	        	Intent sendIntent;
	        	if (packageName.contains("twitter") || packageName.contains("tweet")) {        		
	        		sendIntent = new Intent();
					sendIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));    	    
					String TwitterInviteText = GetInviteText(InviteMode.TWITTER);
					sendIntent.setAction(android.content.Intent.ACTION_SEND);			        
				    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, TwitterInviteText); 
				    sendIntent.setType("text/plain");
	        	} 
	        	else if (packageName.contains("facebook")) {
			        sendIntent = new Intent();
			        sendIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
			        sendIntent.setAction(android.content.Intent.ACTION_SEND);
			        sendIntent.setType("text/plain");
	        	} 
	        	else if (phone.length() > 0 && hasWhatsApp && packageName.contains("whatsapp")) {
	        		// This entry is built only when the number was found above; the jid extra is
	        		// the number without + or spaces, e.g. "+12 345" becomes "12345", followed by
	        		// the fixed suffix.
	        		String whatsAppInviteText = GetInviteText(InviteMode.EMAIL);
			        sendIntent = new Intent();
			        sendIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
			        sendIntent.setAction(android.content.Intent.ACTION_SEND);
			        sendIntent.putExtra("jid", phone.replace("+","").replace(" ", "")+"@s.whatsapp.net"); //phone number without "+" prefix
			        sendIntent.putExtra(Intent.EXTRA_TEXT, whatsAppInviteText);
			        sendIntent.setType("text/plain");            
	        	}
	        	else if (phone.length() > 0 && (packageName.contains("mms") || packageName.contains("messaging") || packageName.contains("sonyericsson.conversations"))) {
		        	// Messaging apps get SENDTO with an smsto: URI for the number and the SMS-mode
		        	// text as sms_body.
		        	sendIntent = new Intent();
		        	sendIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
		        	String basicInviteText = GetInviteText(InviteMode.SMS);
					sendIntent.setAction(android.content.Intent.ACTION_SENDTO);
					sendIntent.putExtra("sms_body", basicInviteText);
					sendIntent.setData(Uri.parse("smsto:"+phone));
	        	}
	            else
	            	sendIntent = null;
	            if (sendIntent != null) { // first app is the chooser target, the others are extra entries
	    			if (firstIntent != null)
	    				extraIntents.add(new LabeledIntent(sendIntent, packageName, ri.loadLabel(pm), ri.icon));
	    			else
	    				firstIntent = sendIntent;
	    		}
	        }
	    }
	    
	    // With no matching app there is nothing to offer, so a toast is shown.
	    if (firstIntent == null) {
	    	XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
	    }
	    else {
		    Intent openInChooser = Intent.createChooser(firstIntent, App.getContext().getResources().getString(R.string.selectInviteApp));
		    if (extraIntents.size() > 0) {
		    	openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new LabeledIntent[extraIntents.size()]));
		    }
		    // NEW_TASK is added because the given context may not be an activity.
		    openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(openInChooser);
	    }	    
	}
	
    /**
     * Opens a plain share chooser with the SMS-mode text and returns false if starting it throws.
     */
    public static boolean InviteContacts(Context context) {
		// default sharing is: SMS
		String basicInviteText = GetInviteText(InviteMode.SMS);
 	
		// Create (invite) app selection dialog    
		Intent emailIntent = new Intent();    
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_TEXT, basicInviteText);
		emailIntent.setType("text/plain");
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			Intent openInChooser = Intent.createChooser(emailIntent, App.getContext().getResources().getString(R.string.selectInviteApp));
			openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(openInChooser);
			return true;
		} catch (Exception ex) {
			return false;
		}	    	
    }
    
    /**
     * Must run on the main thread. Modes 1 and 2 pick one of two frame animations and start it,
     * which needs those drawables to be AnimationDrawable; mode 0 clears and hides the view.
     */
    static void updateSyncAnimation(){
		if (syncAnimMode != 0){ // sync
			syncAnim.setImageResource(syncAnimMode == 1 ? R.drawable.sync_bw : R.drawable.sync_g);
			syncAnim.setVisibility(View.VISIBLE);
			AnimationDrawable frameAnimation = (AnimationDrawable) syncAnim.getDrawable();
			frameAnimation.start();
		}
		else{
			syncAnim.setImageDrawable(null);
			syncAnim.setVisibility(View.GONE);
		}
		syncAnim.invalidate();
	}
    
    /**
     * Channels for GetInviteText, each with its own text and length rules.
     */
    enum InviteMode {SMS, EMAIL, TWITTER};
    
	/**
	 * Handles the answers to this class's permission requests. Each contacts answer also stores
	 * privateAddressBook as true when read access was denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode){
			// From the add button: with access the system insert screen opens. If access was
			// denied or no app handles insert, private mode is stored and the private add dialog
			// is shown.
			case 48237: // read contacts for adding a contact
				boolean readPermissionDenied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
				XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", readPermissionDenied);
					
				if (!readPermissionDenied){
					try {
						Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);			
						startActivityForResult(i, 48235);
			    	} catch (ActivityNotFoundException ex) {
			    		XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", true);
			    		readPermissionDenied = true;
			    	}
				}
				
				if (readPermissionDenied){
					AddPrivateContact();
				}
				break;
			// When the camera is granted, the picture is taken now; a denial does nothing.
			case 78946123: // camera
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					actuallyShootPicture();
				break;
			// From the grant button: reinit redraws the hint and continues, and a granted
			// permission also starts a full sync.
			case 48238: // first access
				boolean firstPermissionDenied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;					
				XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", firstPermissionDenied);
				
				reinit();
				
				if (!firstPermissionDenied){
					XMPPTransfer.SyncContacts(true, false);
				}
				break;
			// From reinit: only the first result, READ_CONTACTS, decides private mode, and the
			// screen continues either way.
			case 48236: // read/write contacts
				boolean readPermissionDenied2 = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
				XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", readPermissionDenied2);
				
				continueOnCreate();
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
}
