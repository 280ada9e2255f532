/*
 * Shows the members of one group chat as a sectioned list and, when started with "selectMembers",
 * lets the user tick members whose user ids are returned as the activity result. onCreate loads
 * the members from the chat database, labels them from the contact database, puts each into a
 * MemberType section and sorts by section and then name, with an add row kept last. The shared
 * groupUsers list backs the adapter, so list positions are indexes into it. Ticks, taps,
 * long-press deletes and the add dialog all change groupUsers and then refresh the list, the
 * stored group or the result.
 */
package com.misatix.android.get2coin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misatix.android.get2coin.XMPPTransfer.GroupMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity that also listens to every row checkbox in selection mode, so each tick updates the
 * returned ids at once.
 */
@SuppressWarnings("unused")
public class GroupMemberActivity extends AppCompatActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * The values are both section order and sort keys: the comparators subtract them, so
	 * LastSender (0) rows come first and the AddUser (5) row sorts after every member type (0 to
	 * 4).
	 */
	static private class MemberType {
		static protected final int LastSender = 0, LastMsgUser = 1,
				ApprovedActive = 2, OtherActive = 3, OtherInactive = 4,
				AddUser = 5;
	}

	/**
	 * Backing list for MemberAdapter; after each sort its last element is the add row, which
	 * onListItemClick checks by position.
	 */
	private ArrayList<GroupMember> groupUsers;
	private boolean selectMembers;
	private String groupId;
	private ListView mListView;
	/**
	 * Stays null when the intent has no "lastMsgUsers" extra, which the classification below
	 * checks for.
	 */
	private ArrayList<String> messageUserIds;

	/**
	 * Finds the list lazily and attaches the click listener only once, routing taps to
	 * onListItemClick.
	 */
	protected ListView getListView() {
		if (mListView == null) {
			mListView = findViewById(R.id.list);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					onListItemClick((ListView) parent, v, position, id);
				}
			});
		}
		return mListView;
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(GroupMemberActivity.this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_members);

		// add back-arrow to action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// check if members should be selectable
		selectMembers = getIntent().getBooleanExtra("selectMembers", false);
		if (selectMembers == true) {
			setTitle(R.string.sendTo);
		} else
			setTitle(R.string.members);

		// Used for the database lookups and as the prefix of the member string written when users
		// are added.
		groupId = getIntent().getStringExtra("groupId");		
		final String msgSender = getIntent().getStringExtra("msgSender");
		final String[] lastMsgUsers = getIntent().getStringArrayExtra(
				"lastMsgUsers");
		if (lastMsgUsers != null) {
			messageUserIds = new ArrayList<String>(Arrays.asList(lastMsgUsers));
		}

		// check if we should start directly in EncPW edit mode
		if (getIntent().getBooleanExtra("setEncPW", false) == true) {
			// Runs on a separate thread: it reads the group's current value from the contact
			// database, asks for a new one through XMPPAlertActivity, and writes the answer back
			// to the group's contact row.
			Thread askForEncPW = new Thread(new Runnable() {
				public void run() {
					String oldEncPw = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
					String enced = XMPPAlertActivity.AskForEncPW(App.getContext().getString(R.string.enterNewEncPW), oldEncPw);
					XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, enced, 16);
				}
			});
			askForEncPW.start();
		}

		XMPPTransfer xmpptransfer = new XMPPTransfer(false);
		// get users from chat-DB
		GroupMember[] users = XMPPTransfer.getChatGroupUsers(groupId);
		groupUsers = new ArrayList<GroupMember>();
		for (GroupMember u : users) {
			// Label rules: name "Ann" with phone "123" gives "Ann (123)"; an empty name with phone
			// "123" gives "123"; neither gives the undisclosed-member text.
			String nameInContacts = XMPPTransfer.getStringFromContactDBbyUserid(
                    u.userid, 2); // name
			String phoneInContacts = XMPPTransfer.getStringFromContactDBbyUserid(
                    u.userid, 4); // org_phonenumber
			// check if message user is in phonebook
			if ((nameInContacts == null || nameInContacts.length() == 0) && (phoneInContacts == null || phoneInContacts.length() == 0)) { 
				u.name = getString(R.string.undisclosedMember);
			} else {
				if (nameInContacts == null || nameInContacts.length() == 0) { // name
					u.name = phoneInContacts;
				} else {
					u.name = nameInContacts + " (" + phoneInContacts + ")";
				}
			}
			// check if user was last sender
			if (msgSender != null && msgSender.equals(u.userid)) {
				u.checked = !XMPPTransfer.getBoolFromContactDBbyUserid(u.userid, 10);
				u.type = MemberType.LastSender;
				groupUsers.add(u);
			} else
			// check if contact is one of the last message users
			if (messageUserIds != null && messageUserIds.contains(u.userid)) {
				u.checked = !XMPPTransfer.getBoolFromContactDBbyUserid(u.userid, 10);
				u.type = MemberType.LastMsgUser;
				groupUsers.add(u);
			} else
			// check if user was active within the last 30 days, if not show at last
			if (u.lastTime > ((System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime) - 2592000) {
				if (u.state == 1) {
					u.type = MemberType.ApprovedActive;
					groupUsers.add(u);
				} else {
					u.type = MemberType.OtherActive;
					groupUsers.add(u);
				}
			} else {
				u.type = MemberType.OtherInactive;
				groupUsers.add(u);
			}
		}
		// Sentinel row for adding members: it has no userid, and its empty name keeps the name
		// comparison working. Its type puts it at the end of the sorted list.
		GroupMember addUser = new GroupMember();
		addUser.name = "";
		addUser.type = MemberType.AddUser;
		addUser.checked = false;
		groupUsers.add(addUser);
		// Sorts by type first, then by name with case-sensitive String.compareTo, so for example
		// "Bob" comes before "ann" within one section.
		Collections.sort(groupUsers, new Comparator<GroupMember>() {
			public int compare(GroupMember member1, GroupMember member2) {
				if (member1.type != member2.type) {
					return member1.type - member2.type;
				} else {
					return member1.name.compareTo(member2.name);
				}
			}
		});
		
		// Restores the ticks saved in onSaveInstanceState and replaces the preset ones. ":a:b"
		// splits to "", "a", "b", so only members "a" and "b" end up checked; the add row stays
		// unchecked because its userid is null.
		if (savedInstanceState != null) {
			String checkedStr = savedInstanceState.getString("checked");
			if (checkedStr != null) {
				for (GroupMember user : groupUsers) {
					user.checked = ((user.userid != null) && Arrays.asList(checkedStr.split(":"))
							.contains(user.userid));
				}
			}
		}
		
		MemberAdapter adapter = new MemberAdapter();
		getListView().setAdapter(adapter);
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int pos, long id) {
						// Only acts when the list has more than the add row; long-pressing the add
						// row itself opens nothing.
						if (view != null && groupUsers.size() > 1) { // only if
																		// he
																		// is no
																		// lone
																		// user
							final GroupMember gm = groupUsers.get(pos);
							if (gm.type != MemberType.AddUser) {
								IconContextMenu icm = new IconContextMenu(GroupMemberActivity.this);
								icm.addItem(R.string.delete, R.drawable.delete, 2379001, false);
								icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
											public void onClick(int menuId) {
												switch (menuId) {
												case 2379001:
													// Removes the member from the group in the database
													// and from groupUsers at the pressed index, then
													// redraws the list.
													XMPPTransfer.deleteChatGroupUser(groupId, gm.userid);
													groupUsers.remove(pos);
													((MemberAdapter) getListView().getAdapter()).notifyDataSetChanged();
													getListView().invalidateViews();
													break;
												}
											}
										});
								Dialog dialog = icm.createMenu(gm.name, 0);
								dialog.show();
								App.fixDlgStyle(dialog);
							}
						}
						return true;
					}
				});

		getListView().setBackgroundColor(Color.WHITE);
		// In selection mode the result holds the preset ticks at once, so confirming without
		// changes still returns them; otherwise the result is OK with no data.
		if (selectMembers == true) {
			updateResult();
		} else {
			setResult(RESULT_OK, null);
		}

	}

	/**
	 * Collects the userid of each checked row in list order. Every tick calls it, so the result
	 * always matches what is shown.
	 */
	void updateResult() {
		// return results (selected contacts)
		ArrayList<String> al = new ArrayList<String>();
		for (GroupMember u : groupUsers) {
			if (u.checked) {
				al.add(u.userid);
			}
		}
		Intent retIntent = new Intent();
		retIntent.putStringArrayListExtra("userids", al);

		setResult(RESULT_OK, retIntent);
	}

	/**
	 * Joins checked ids with a leading colon: ticks on "a" and "b" give ":a:b", and no ticks give
	 * "", which on restore clears every tick. A RuntimeException is only printed, so super still
	 * runs.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		try {
			String checkedStr = "";
			for (GroupMember user : groupUsers) {
				if (user.checked == true) {
					checkedStr += ":" + user.userid;
				}
			}
			outState.putString("checked", checkedStr);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The sort keeps the add row last, so this position is the add row.
		if (position == groupUsers.size() - 1) { // if "Add new Contact" is
													// clicked, show dialog to
													// add new members
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.addToGroup);
			List<XMPPTransfer.XMPPContact> allXMPPContacts = XMPPTransfer.getAllRegisteredContactsFromDB();
			final ArrayList<GroupMember> foundUsers = new ArrayList<GroupMember>();
			// Offers only individual contacts that are not already members, not one of the two
			// cached own numbers and not one of the two listed service numbers.
			for (XMPPTransfer.XMPPContact xc : allXMPPContacts) {
				if (xc.isGroup == 0) { // no group
					// check, if user is already in group
					boolean isNotMember = true;
					for (GroupMember cur : groupUsers) {
						if (cur.userid != null && cur.userid.equals(xc.userid)) {
							isNotMember = false;
							break;
						}
					}
					// don't show own number
					boolean isOwnNumber = false;
					if (xc.regPhonenumber != null && xc.regPhonenumber.length() > 0 && (xc.regPhonenumber.equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr")) || xc.regPhonenumber.equals(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd")))) {
						isOwnNumber = true;
					}
					// only show contacts that are not yet members
					if (isNotMember == true && isOwnNumber == false) {
						// skip special service numbers
						if (xc.regPhonenumber == null || (!xc.regPhonenumber.equals("55566727777877678") && !xc.regPhonenumber.equals("55515021502"))) {
							// New candidates get OtherInactive and state 1, so once added they
							// sort into the inactive section, ahead of the add row.
							GroupMember groupMember = new GroupMember();
							groupMember.name = xc.name + " (" + xc.orgPhonenumber + ")";
							groupMember.userid = xc.userid;
							groupMember.checked = false;
							groupMember.state = 1;
							groupMember.type = MemberType.OtherInactive;
							foundUsers.add(groupMember);
						}
					}
				}
			}
			// If no contact qualifies, no dialog is built and the tap has no visible effect.
			if (foundUsers.size() > 0) {
				// sort users by name
				Collections.sort(foundUsers, new Comparator<GroupMember>() {
					public int compare(GroupMember member1, GroupMember member2) {
						return member1.name.compareTo(member2.name);
					}
				});
				// add found users to dialog
				ArrayList<String> items = new ArrayList<String>();
				for (GroupMember curMember : foundUsers) {
					items.add(curMember.name);
				}
				// Items are built from the sorted foundUsers in the same order, so the clicked
				// index maps straight back to foundUsers; null means all items start unticked.
				builder.setMultiChoiceItems(
						items.toArray(new String[items.size()]),
						null, new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog,
									int position, boolean isChecked) {
								foundUsers.get(position).checked = isChecked;
							}
						});
				builder.setNegativeButton(android.R.string.no, null);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								AlertDialog addDialog = (AlertDialog) dialog;
								// add users
								for (int i = 0; i < foundUsers.size(); i++) {
									if (foundUsers.get(i).checked == true) {
										groupUsers.add(foundUsers.get(i));
									}
								}
								// sort
								Collections.sort(groupUsers,
										new Comparator<GroupMember>() {
											public int compare(
													GroupMember member1,
													GroupMember member2) {
												if (member1.type != member2.type) {
													return member1.type - member2.type;
												} else {
													return member1.name.compareTo(member2.name);
												}
											}
										});
								// update/store view
								try {
									// Any exception from dismissing is ignored, so the list
									// refresh and the database update still run.
									addDialog.dismiss();
								} catch (Exception e) {
								}
								getListView().invalidateViews();
								String curGroupId = groupId;
								for (GroupMember member : groupUsers) {
									if (member.checked == true) {
										curGroupId += ":" + member.userid;
									}
								}
								XMPPTransfer.updateChatGroupUsers(curGroupId, false);
								if (selectMembers == true) {
									updateResult();
								}
							}
						});
				AlertDialog ad = builder.create();
				ad.show();
				App.fixDlgStyle(ad);
			}
		} else if (selectMembers == true) {
			// Toggles the stored tick and mirrors it on the row's checkbox, then republishes the
			// result.
			groupUsers.get(position).checked = !groupUsers.get(position).checked;
			CheckBox checkbox = v
					.findViewById(R.id.use_contact);
			checkbox.setChecked(groupUsers.get(position).checked);
			updateResult();
		}
	}

	@Override
	@SuppressLint("NewApi") // fix a problem with setShowAsAction
	public boolean onCreateOptionsMenu(Menu menu) {
		// The OK action appears only in selection mode; its id is handled in
		// onOptionsItemSelected.
		if (selectMembers == true) {
			menu.add(0, 2379101, 0, getString(android.R.string.ok));
			MenuItem item = menu.getItem(0);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// OK closes the activity and keeps the result last set by updateResult.
		case 2379101:
			finish();
			return true;
		case android.R.id.home:
			// Back-arrow cancels in selection mode, so the ticks are not returned; otherwise the
			// RESULT_OK set in onCreate stays.
			if (selectMembers == true) {
				setResult(RESULT_CANCELED, null);
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Reads the row index from the tag that bindView puts on the row root, which the row layout
     * places two parent levels above the checkbox.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// the row position is stored as tag of the row view
		int position = (Integer)((View)buttonView.getParent().getParent()).getTag();
		groupUsers.get(position).checked = isChecked;		
		updateResult();
	}

	/**
	 * Adapter reading groupUsers directly, with one row layout for every entry; callers must
	 * notify it or invalidate the views after changing the list.
	 */
	class MemberAdapter extends BaseAdapter {

		public int getCount() {
			return groupUsers.size();
		}

		public Object getItem(int position) {
			return groupUsers.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.group_member_row, parent, false);
			}
			bindView(position, convertView);
			return convertView;
		}

		private void bindView(int position, View row) {
			// The tag is set again on every bind because recycled views move between positions.
			row.setTag(Integer.valueOf(position));

			// set section header
			TextView sectionHeader = row
					.findViewById(R.id.sectionHeader);
			GroupMember curMember = groupUsers.get(position);
			// only show headers on first user with this type
			if (position == 0 || groupUsers.get(position-1).type != curMember.type) {
				sectionHeader.setVisibility(View.VISIBLE);
				switch (curMember.type) {
				case MemberType.LastSender:
					sectionHeader.setText(getString(R.string.membertypeLastSender));
					break;
				case MemberType.LastMsgUser:
					sectionHeader.setText(getString(R.string.membertypeLastMessage));
					break;
				case MemberType.ApprovedActive:
					sectionHeader.setText(getString(R.string.membertypeApprovedActive));
					break;
				case MemberType.OtherActive:
					sectionHeader.setText(getString(R.string.membertypeOtherActive));
					break;
				case MemberType.OtherInactive:
					sectionHeader.setText(getString(R.string.membertypeInactive));
					break;
				case MemberType.AddUser:
					sectionHeader.setText(getString(R.string.membertypeAddFurther));
					break;
				}
			} else {
				sectionHeader.setVisibility(View.GONE);
			}

            CheckBox checkbox = row.findViewById(R.id.use_contact);
			// The checkbox is hidden for the add row and for every row when not selecting; the
			// listener is attached only in selection mode.
			checkbox.setVisibility(curMember.type == MemberType.AddUser ? View.GONE : View.VISIBLE);
			checkbox.setChecked(curMember.checked);
			if (selectMembers == true) {
                checkbox.setOnCheckedChangeListener(GroupMemberActivity.this);
			} else {
                checkbox.setVisibility(View.GONE);
			}

			ImageView imageView = row
					.findViewById(R.id.profile_pic);
			imageView.setClipToOutline(true);
            // The add row gets the add icon; other rows show the contact image unless it is null
            // or Uri.EMPTY, and fall back to the default profile image.
            Uri contactImage = XMPPTransfer.getContactImageURIbyUserid(curMember.userid);
            if (curMember.type == MemberType.AddUser) {
                imageView.setImageResource(R.drawable.add);
            } else if (contactImage != null && !contactImage.equals(Uri.EMPTY)) {
                imageView.setImageURI(contactImage);
            } else {
                imageView.setImageResource(R.drawable.user_profile);
            }

			// set user name
			TextView textView = row.findViewById(R.id.name);
			textView.setText(curMember.name);
		}
	}
}
