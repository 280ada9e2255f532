/*
 * Tests contact discovery and management: phone-book entries matched to registered users, lookup
 * by number on the dial pad, group renaming and membership, and searching, filtering, blocking,
 * editing, deleting, photographing and inviting from the contact picker. Before each test a device
 * account is registered, a friend account with a random number is created, contact permissions are
 * granted, and the picker's static list state is reset. Each test drives the activities directly,
 * answers dialogs through the shadow dialog helpers, idles the main looper where list work is
 * posted, and checks the result intents or the contact database.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The contacts: the phone's contacts matched at the registration server, the dial pad, groups. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    static final String MY_NUMBER = "00491709990000";
    /**
     * Element 0 is the friend's user id and element 1 the local part of the friend's XMPP address,
     * as the tests use them.
     */
    String[] friend;
    String friendNumber;

    @Before
    public void registered() throws Exception {
        Stubs.online();
        Stubs.become(Stubs.account(MY_NUMBER), MY_NUMBER);
        // nextInt(8999999) is 0..8999998, so the suffix runs from 1000000 to 9999998 and always
        // has seven digits, giving a 14-character number like MY_NUMBER.
        friendNumber = "0049170" + (1000000 + new java.util.Random().nextInt(8999999));
        friend = Stubs.account(friendNumber);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // the picker's list state starts as in a new process (an earlier test's main looper tasks are gone)
        ContactPickerActivity.cclRunning = false;
        ContactPickerActivity.cclAgain = false;
        ContactPickerActivity.onlyShowAppUsers = false;
        ContactPickerActivity.searchText = "";
    }

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    /**
     * Returns the first row whose display name equals the name exactly, or -1; every adapter item
     * is cast to Contact.
     */
    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Contact) list.getAdapter().getItem(i)).displayName.equals(name))
                return i;
        return -1;
    }

    @Test
    public void aPhoneContactWhoUsesTheAppIsFoundAndPicked() throws Exception {
        // in the phone book as a national number
        PhoneContacts.add("0" + friendNumber.substring(4), "Fiona");
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class,
                new Intent(App.getContext(), ContactPickerActivity.class).putExtra("allow_groups", false)).setup().get();
        Stubs.quiesce();  // the list is built once, before the user asks for a sync
        picker.onOptionsItemSelected(new RoboMenuItem(1802));
        ListView list = picker.findViewById(R.id.list);
        // Waits for the row to exist and to carry the friend's user id, which only happens once
        // the number has been matched.
        Stubs.await("the sync", 10000, () -> position(list, "Fiona") >= 0
                && friend[0].equals(((Contact) list.getAdapter().getItem(position(list, "Fiona"))).userId));
        list.performItemClick(null, position(list, "Fiona"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the number in the form stored in the phone book, not the
        // international form.
        assertArrayEquals(new String[]{friend[0], "Fiona", "0" + friendNumber.substring(4)},
                shadowOf(picker).getResultIntent().getStringArrayExtra("contact_data"));
    }

    @Test
    public void aUserIsFoundByNumberOnTheDialPad() throws Exception {
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        // the dial pad starts with the own country code
        for (char digit : friendNumber.substring(4).toCharArray())
            keypad.onInput(String.valueOf(digit));
        // Only the digits after "0049" are typed, since the pad already holds the country code.
        keypad.onGo(null);
        Stubs.await("the user", 10000, keypad::isFinishing);
        assertEquals(friend[0], shadowOf(keypad).getResultIntent().getStringExtra("userid"));
    }

    @Test
    public void aGroupIsRenamedAndItsMembersAddedAndRemoved() throws Exception {
        String group = XMPPTransfer.getNewIdent(), other = XMPPTransfer.getNewIdent();
        // The group entry has no numbers or addresses; only its id and name are set before it is
        // flagged as a group.
        XMPPTransfer.XMPPContact g = new XMPPTransfer.XMPPContact("", "", group, "Team", new String[0], "", "", false, "", "", false, 0);
        g.isGroup = 1;
        XMPPTransfer.saveUserDataInDB(g);
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact(friendNumber, friendNumber, friend[0], "Fiona", new String[]{friend[1]}, "", "", false, "", "", false, 0));
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact("00491701112223", "00491701112223", other, "Otto", new String[]{"otto"}, "", "", false, "", "", false, 0));
        // Membership is passed as "groupId:userId".
        XMPPTransfer.updateChatGroupUsers(group + ":" + friend[0], true);

        GroupPreferencesActivity prefs = Robolectric.buildActivity(GroupPreferencesActivity.class,
                new Intent(App.getContext(), GroupPreferencesActivity.class).putExtra("groupId", group)).setup().get();
        ((android.widget.EditText) prefs.findViewById(R.id.groupName)).setText("Team Blue");
        prefs.onMembers(null);
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, Stubs.started(prefs, GroupMemberActivity.class)).setup().get();
        prefs.onSave(null);
        // Field 2 of the contact row is read as the name.
        assertEquals("Team Blue", XMPPTransfer.getStringFromContactDBbyUserid(group, 2));

        // the last row adds: Otto is chosen
        ListView list = members.findViewById(R.id.list);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        android.app.AlertDialog add = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = add.getListView();
        // Clicks every entry starting with "Otto"; the loop does not stop at the first.
        for (int i = 0; i < choices.getAdapter().getCount(); i++)
            if (choices.getAdapter().getItem(i).toString().startsWith("Otto"))
                choices.performItemClick(choices.getChildAt(i), i, i);
        CashTest.clickPositive();
        assertTrue(Arrays.stream(XMPPTransfer.getChatGroupUsers(group)).anyMatch(m -> m.userid.equals(other)));

        // Fiona leaves by the first row's menu
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0) == null ? new android.view.View(members) : list.getChildAt(0), 0, 0);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        assertTrue(Arrays.stream(XMPPTransfer.getChatGroupUsers(group)).noneMatch(m -> m.userid.equals(friend[0])));
    }

    /** The entry of the menu shown (an IconContextMenu) with that label. */
    static void chooseMenu(int label) {
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String text = RuntimeEnvironment.getApplication().getString(label);
        // An entry matches if the view's string form contains the label or, for a TextView, its
        // text equals it.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getView(i, null, menu).toString().contains(text)
                    || text.equals(((android.widget.TextView) menu.getAdapter().getView(i, null, menu)).getText().toString())) {
                menu.performItemClick(null, i, i);
                // Runs what the menu click posted to the main looper before returning, so callers
                // can check its effects at once.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        // Fails the test when no entry matches.
        throw new AssertionError("no menu entry " + text);
    }

    /** A private contact, added by hand in the picker. */
    static void addByHand(ContactPickerActivity picker, String name, String number) {
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.contacts_add));
        android.app.AlertDialog add = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The add dialog's view is a LinearLayout holding the name at child 0 and the number at
        // child 1.
        android.widget.LinearLayout fields = (android.widget.LinearLayout) shadowOf(add).getView();
        ((android.widget.EditText) fields.getChildAt(0)).setText(name);
        ((android.widget.EditText) fields.getChildAt(1)).setText(number);
        CashTest.clickPositive();
    }

    @Test
    public void theContactListIsSearchedFilteredAndEdited() throws Exception {
        // the user keeps the app out of the phone's contacts: the app keeps its own
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Appending the first four characters of the friend's id makes the names differ between
        // runs.
        String fenja = "Fenja " + friend[0].substring(0, 4), pavel = "Pavel " + friend[0].substring(0, 4);
        // Shares the last seven digits with the friend's number but uses 0049171, a number that
        // belongs to no created account.
        String pavelNumber = "0049171" + friendNumber.substring(7);
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        // the rebuild that the screen starts a moment after it shows
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        Stubs.quiesce();
        ListView list = picker.findViewById(R.id.list);
        addByHand(picker, fenja, "0" + friendNumber.substring(4));
        addByHand(picker, pavel, "0" + pavelNumber.substring(4));
        // Asks the picker to reload on each poll until both entries appear and the first is
        // matched to the friend's id.
        Stubs.await("the contacts", 10000, () -> {
            ContactPickerActivity.updateFromExtern();
            return position(list, pavel) >= 0 && position(list, fenja) >= 0
                    && friend[0].equals(((Contact) list.getAdapter().getItem(position(list, fenja))).userId);
        });

        Stubs.quiesce();
        ((android.widget.EditText) picker.findViewById(R.id.searchInput)).setText(fenja.substring(0, 9).toLowerCase());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        ((android.widget.EditText) picker.findViewById(R.id.searchInput)).setText("");
        // The first toggle leaves only app users, hiding the unmatched contact; the second toggle
        // turns the filter off again.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.contacts_appUser));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(-1, position(list, pavel));
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.contacts_appUser));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // block and unblock Fiona
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position(list, fenja), null, list), position(list, fenja), 0);
        chooseMenu(R.string.blockUser);
        // Field 10 of the contact row holds the blocked flag.
        assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(friend[0], 10));
        list.performItemClick(null, position(list, fenja), 0);
        // Clicking a blocked contact shows a toast instead of picking it.
        assertEquals(picker.getString(R.string.contactBlocked), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position(list, fenja), null, list), position(list, fenja), 0);
        chooseMenu(R.string.unblockUser);
        assertEquals(false, XMPPTransfer.getBoolFromContactDBbyUserid(friend[0], 10));

        // rename, then delete Paul
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position(list, pavel), null, list), position(list, pavel), 0);
        chooseMenu(R.string.editContact);
        android.app.AlertDialog edit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) ((android.widget.LinearLayout) shadowOf(edit).getView()).getChildAt(0)).setText(pavel + " P.");
        CashTest.clickPositive();
        assertEquals(pavel + " P.", XMPPTransfer.getStringFromContactDBbyPhonenumber(pavelNumber, 2));
        // The list refreshes later than the database, so it is polled for the new name.
        Stubs.await("the new name", 10000, () -> position(list, pavel + " P.") >= 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position(list, pavel + " P."), null, list), position(list, pavel + " P."), 0);
        chooseMenu(R.string.delete);
        CashTest.clickPositive();
        // After deleting, no name is found for the number.
        assertEquals(null, XMPPTransfer.getStringFromContactDBbyPhonenumber(pavelNumber, 2));

        // a photo of Fenja: the first time, the system asks for the camera
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position(list, fenja), null, list), position(list, fenja), 0);
        chooseMenu(R.string.changeProfilePic);
        chooseMenu(R.string.createPhoto);
        // Choosing to take a photo makes the picker request the camera permission first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);

        // invite: the invitation goes to the app the user chooses
        picker.onOptionsItemSelected(new RoboMenuItem(1803));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent with non-empty invitation text.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }
}
