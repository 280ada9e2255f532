/*
 * Runs end-to-end messaging scenarios between two accounts that take turns on the one device,
 * against the live connection that Stubs sets up. Each test switches the active account with
 * Stubs.become, connects with XMPPTransfer.StartXmpp, drives ChatViewActivity or
 * RequestPaymentActivity, then polls with Stubs.await until the outgoing queue drains or the
 * expected chat line appears. The helpers read the chat list's last line or first matching line
 * and count the rows of the messagestosend table. Accounts and mutual contact entries are made
 * fresh before each test, and the connection is closed after it.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Two users of the local Prosody, one after the other on this phone, exchange notes. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static final String ALICE_NUMBER = "00491701111111", BOB_NUMBER = "00491702222222";
    /**
     * Element 0 of each array is used as the user id that chats and payments address; element 1 is
     * used as the local part of the XMPP address.
     */
    String[] alice, bob;

    /**
     * Saves both accounts as contacts so that whichever account is active can resolve the other's
     * user id to a name and address.
     */
    @Before
    public void accounts() throws Exception {
        Stubs.online();
        alice = Stubs.account(ALICE_NUMBER);
        bob = Stubs.account(BOB_NUMBER);
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact(ALICE_NUMBER, ALICE_NUMBER, alice[0], "Alice",
                new String[]{alice[1]}, "", "", false, "", "", false, 0));
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact(BOB_NUMBER, BOB_NUMBER, bob[0], "Bob",
                new String[]{bob[1]}, "", "", false, "", "", false, 0));
    }

    /**
     * Closes the connection before quiescing so no background sending from one test runs into the
     * next test's setup.
     */
    @After
    public void quiesce() throws InterruptedException {
        XMPPTransfer.CloseConnection("");
        Stubs.quiesce();
    }

    /**
     * Builds the chat screen through its full lifecycle, with EXTRA_CHAT_WITH naming the other
     * side's user id.
     */
    static ChatViewActivity chat(String with) {
        return Robolectric.buildActivity(ChatViewActivity.class,
                new Intent(App.getContext(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", with)).setup().get();
    }

    /**
     * Returns "" for an empty list, so an await condition comparing it just stays false and is
     * retried instead of throwing.
     */
    static String lastLine(ChatViewActivity chat) {
        ListView list = chat.findViewById(R.id.list);
        return list.getAdapter().getCount() == 0 ? "" : list.getAdapter().getItem(list.getAdapter().getCount() - 1).toString();
    }

    /** The first line of the chat that holds the text (the connection is made again if it was lost), -1 when none. */
    static int line(ListView list, String text) {
        // Because await calls this repeatedly, a dropped connection is re-established on the next
        // poll rather than failing the wait.
        if (!App.XMPPGlobals.xmppIsConnected())
            XMPPTransfer.StartXmpp(false, false);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains(text))
                return i;
        return -1;
    }

    /**
     * Fills the input field and calls the send handler directly, with a null view as no button is
     * clicked.
     */
    static void send(ChatViewActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.input)).setText(text);
        chat.onSend(null);
    }

    static int queued() {
        // A count of 0 means every queued outgoing message has left; try-with-resources closes the
        // cursor even if the read fails.
        try (android.database.Cursor c = XMPPTransfer.contactsDb().rawQuery("SELECT COUNT(*) FROM messagestosend", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void twoUsersExchangeANote() throws Exception {
        Stubs.become(alice, ALICE_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        // Connecting first means the note goes out directly instead of waiting in the queue.
        assertTrue(App.XMPPGlobals.xmppIsConnected());
        ChatViewActivity aliceChat = chat(bob[0]);
        send(aliceChat, "Hello Bob");
        Stubs.quiesce();
        // Outgoing lines are prefixed "» " and incoming ones "« ", as the two checks in this test
        // show.
        Stubs.await("the note sent", 10000, () -> queued() == 0 && lastLine(aliceChat).equals("» Hello Bob"));

        Stubs.become(bob, BOB_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        ChatViewActivity bobChat = chat(alice[0]);
        Stubs.await("the note received", 10000, () -> lastLine(bobChat).equals("« Hello Bob"));
    }

    @Test
    public void aNoteWrittenOfflineGoesOutWhenConnected() throws Exception {
        Stubs.become(alice, ALICE_NUMBER);
        Stubs.offline();
        ChatViewActivity aliceChat = chat(bob[0]);
        // Captures the current queue size so the check below expects exactly one more row,
        // whatever was already queued.
        int before = queued();
        send(aliceChat, "Written offline");
        Stubs.await("the note queued", 10000, () -> queued() == before + 1);
        Stubs.online();
        XMPPTransfer.StartXmpp(false, false);
        // The queued note only leaves after going online and reconnecting.
        Stubs.await("the queue sent", 10000, () -> queued() == 0);

        Stubs.become(bob, BOB_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        ChatViewActivity bobChat = chat(alice[0]);
        Stubs.await("the note received", 10000, () -> lastLine(bobChat).equals("« Written offline"));
    }

    @Test
    public void aMessageThatArrivesTwiceIsShownOnce() throws Exception {
        Stubs.become(alice, ALICE_NUMBER);
        // The end time is 60000 ms after the start, one minute later.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, System.currentTimeMillis(), System.currentTimeMillis() + 60000, -1);
        note.setText("Only once");
        note.setMsgGroup(bob[0]);
        // One ident is shared by both deliveries below, which is what lets the receiver see them
        // as the same message.
        note.setIdent(XMPPTransfer.getNewIdent());
        String body = XMPPTransfer.noteToBody(note);
        Stubs.become(bob, BOB_NUMBER);
        // The same body arrives twice from two address forms with different last flags; the chat
        // must still show it once.
        new XMPPTransfer(false).handleIncomingMessage(body, alice[1] + "@chat.example/app", false);
        new XMPPTransfer(false).handleIncomingMessage(body, alice[1] + "@xmpp.example", true);
        ListView list = chat(alice[0]).findViewById(R.id.list);
        int shown = 0;
        // Counts exact matches only, so another line merely containing the text does not count.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown += list.getAdapter().getItem(i).toString().equals("« Only once") ? 1 : 0;
        assertEquals(1, shown);
    }

    @Test
    public void aPaymentRequestInAChatIsPaidAndThePaymentArrives() throws Exception {
        App.btcRate = 50000;
        WalletTest.fundedWallet(100000);
        // The total before the payment leaves; after the round trip on this one wallet it must be
        // reached again.
        long total = App.wallet.getTotal();
        // Alice asks Bob for $2 from her online wallet's request screen
        Stubs.become(alice, ALICE_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        RequestPaymentActivity request = Robolectric.buildActivity(RequestPaymentActivity.class,
                new Intent(App.getContext(), RequestPaymentActivity.class).putExtra("isRequest", true)).setup().get();
        request.onChooseContact(null);
        // Answers the contact picker the screen started with contact_data as {user id, name,
        // number}.
        org.robolectric.Shadows.shadowOf(request).receiveResult(org.robolectric.Shadows.shadowOf(request).getNextStartedActivity(),
                android.app.Activity.RESULT_OK, new Intent().putExtra("contact_data", new String[]{bob[0], "Bob", BOB_NUMBER}));
        ((EditText) request.findViewById(R.id.amount)).setText("2.00");
        ((EditText) request.findViewById(R.id.description)).setText("Lunch");
        request.onSend(null);
        Stubs.quiesce();
        Stubs.await("the request sent", 10000, () -> queued() == 0 && !App.XMPPGlobals.getMyXmppJid().isEmpty());

        // Bob sees it in the chat with Alice and pays it
        Stubs.become(bob, BOB_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        ChatViewActivity bobChat = chat(alice[0]);
        ListView list = bobChat.findViewById(R.id.list);
        // Allows 20 s, as line() reconnects on each poll if needed.
        Stubs.await("the request", 20000, () -> line(list, bobChat.getString(R.string.paymentRequest)) >= 0);
        list.performItemClick(null, line(list, bobChat.getString(R.string.paymentRequest)), 0);
        CashTest.clickPositive();
        // "2.00" is 200 here: 200 * 1e10 / 50000 = 2e12 / 5e4 = 40,000,000 units leave the wallet.
        long paid = (long) (200 * 1e10 / App.btcRate);
        // pending_type 0 is polled along with the total so the check does not pass while a
        // transfer is still pending.
        Stubs.await("the payment", 45000, () -> App.wallet.pending_type == 0 && App.wallet.getTotal() == total - paid);
        Stubs.await("the payment note sent", 10000, () -> queued() == 0);

        // the payment note brings the coin into Alice's wallet (one wallet on this phone: the total is back)
        Stubs.become(alice, ALICE_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        Stubs.await("the payment received", 30000, () -> App.wallet.pending_type == 0 && App.wallet.getTotal() == total);
        // The newest transaction must carry the description entered on the request screen.
        assertEquals("Lunch", App.wallet.transactions.get(App.wallet.transactions.size() - 1).usage);
    }

    @Test
    public void aPaymentToAPhoneWithoutWalletKeysIsStoredAndNotifiedButTakesNoCoin() throws Exception {
        Stubs.become(alice, ALICE_NUMBER);
        DataAdapter.BotherMeNoteInfo payment = new DataAdapter.BotherMeNoteInfo(0x10000, System.currentTimeMillis(),
                System.currentTimeMillis() + 60000, -1);
        // Text is a Base64 block of 16 + Wallet.COINSIZE bytes followed by a ";d=" description
        // field.
        payment.setText(android.util.Base64.encodeToString(new byte[16 + Wallet.COINSIZE], android.util.Base64.NO_WRAP) + ";d=Rent");
        payment.setMsgGroup(bob[0]);
        payment.setIdent(XMPPTransfer.getNewIdent());
        Stubs.become(bob, BOB_NUMBER);
        new XMPPTransfer(false).handleIncomingMessage(XMPPTransfer.noteToBody(payment), alice[1] + "@chat.example/app", false);
        // Despite the payment note, no coin enters the wallet.
        assertEquals(0, App.wallet.coins.size());
        // The notification text ends with ": " and the payment label.
        assertTrue(Stubs.noteNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                .toString().endsWith(": " + App.getContext().getString(R.string.payment)));
    }

    @Test
    public void anOfferAcceptedInTheChatIsMarkedAtTheSender() throws Exception {
        Stubs.become(alice, ALICE_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        DataAdapter.BotherMeNoteInfo order = new DataAdapter.BotherMeNoteInfo(0x100000, System.currentTimeMillis(),
                System.currentTimeMillis() + 60000, -1);
        order.setText("0123;d=Logo;b=1");
        order.setMsgTo(bob[0]);
        order.setMsgGroup(bob[0]);
        order.setSendState(4);
        // Stores the note locally first so it has an id, which the final check uses to fetch it
        // again.
        DataAdapter da = new DataAdapter();
        da.open(false);
        da.createBotherMeNote(order);
        da.close();
        new XMPPTransfer(true).SendGroupNote(order, bob[0], null);

        Stubs.become(bob, BOB_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        ChatViewActivity bobChat = chat(alice[0]);
        // Any incoming line ("« ") counts as the order having arrived.
        Stubs.await("the order", 10000, () -> lastLine(bobChat).startsWith("« "));
        ListView list = bobChat.findViewById(R.id.list);
        // Clicks the newest line, the order, and confirms it in the dialog.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        CashTest.clickPositive();
        Stubs.quiesce();
        Stubs.await("the answer sent", 10000, () -> queued() == 0);

        Stubs.become(alice, ALICE_NUMBER);
        XMPPTransfer.StartXmpp(false, false);
        Stubs.await("the order accepted", 10000, () -> {
            DataAdapter notes = new DataAdapter();
            notes.open(true);
            // Acceptance shows as an ";acc=" field added to the stored note's text at the sender.
            boolean accepted = notes.fetchBotherMeNote(order.getId()).getText().contains(";acc=");
            notes.close();
            return accepted;
        });
    }
}
