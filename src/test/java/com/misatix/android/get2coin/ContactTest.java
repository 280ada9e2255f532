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
    String[] friend;
    String friendNumber;

    @Before
    public void registered() throws Exception {
        Stubs.online();
        Stubs.become(Stubs.account(MY_NUMBER), MY_NUMBER);
        friendNumber = "0049170" + (1000000 + new java.util.Random().nextInt(8999999));
        friend = Stubs.account(friendNumber);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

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
        Stubs.await("the sync", 10000, () -> position(list, "Fiona") >= 0
                && friend[0].equals(((Contact) list.getAdapter().getItem(position(list, "Fiona"))).userId));
        list.performItemClick(null, position(list, "Fiona"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertArrayEquals(new String[]{friend[0], "Fiona", "0" + friendNumber.substring(4)},
                shadowOf(picker).getResultIntent().getStringArrayExtra("contact_data"));
    }

    @Test
    public void aUserIsFoundByNumberOnTheDialPad() throws Exception {
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        // the dial pad starts with the own country code
        for (char digit : friendNumber.substring(4).toCharArray())
            keypad.onInput(String.valueOf(digit));
        keypad.onGo(null);
        Stubs.await("the user", 10000, keypad::isFinishing);
        assertEquals(friend[0], shadowOf(keypad).getResultIntent().getStringExtra("userid"));
    }

    @Test
    public void aGroupIsRenamedAndItsMembersAddedAndRemoved() throws Exception {
        String group = XMPPTransfer.getNewIdent(), other = XMPPTransfer.getNewIdent();
        XMPPTransfer.XMPPContact g = new XMPPTransfer.XMPPContact("", "", group, "Team", new String[0], "", "", false, "", "", false, 0);
        g.isGroup = 1;
        XMPPTransfer.saveUserDataInDB(g);
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact(friendNumber, friendNumber, friend[0], "Fiona", new String[]{friend[1]}, "", "", false, "", "", false, 0));
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact("00491701112223", "00491701112223", other, "Otto", new String[]{"otto"}, "", "", false, "", "", false, 0));
        XMPPTransfer.updateChatGroupUsers(group + ":" + friend[0], true);

        GroupPreferencesActivity prefs = Robolectric.buildActivity(GroupPreferencesActivity.class,
                new Intent(App.getContext(), GroupPreferencesActivity.class).putExtra("groupId", group)).setup().get();
        ((android.widget.EditText) prefs.findViewById(R.id.groupName)).setText("Team Blue");
        prefs.onMembers(null);
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, Stubs.started(prefs, GroupMemberActivity.class)).setup().get();
        prefs.onSave(null);
        assertEquals("Team Blue", XMPPTransfer.getStringFromContactDBbyUserid(group, 2));

        // the last row adds: Otto is chosen
        ListView list = members.findViewById(R.id.list);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        android.app.AlertDialog add = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = add.getListView();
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
}
