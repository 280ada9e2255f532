/*
 * Exercises the wallet end to end under Robolectric against the stub payment server: registering,
 * funding by a stubbed bitcoin deposit, showing the balance, paying a contact, deleting, reloading
 * its files, and the refusals and cancellations the server causes. Most tests start from
 * fundedWallet, which registers ME, opens the wallet, waits for its key, deposits and waits for
 * the coin. Tests then poll the shared App.wallet state with Stubs.await, and each ends by waiting
 * for worker threads so none runs into the next test.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    /**
     * Userids of 32 hex digits: ME is registered as this phone's user, and FRIEND is stored as a
     * contact to pay.
     */
    static final String ME = "0123456789abcdef0123456789abcdef";
    static final String FRIEND = "fedcba9876543210fedcba9876543210";

    /** Opens the wallet from the home screen; its first round registers it with the payment server. */
    static OmegaActivity openWallet() {
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        // onWallet is called directly, as the button's click would, and the wallet screen is built
        // from the intent it started.
        home.onWallet(null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(OmegaActivity.class, intent).setup().get();
    }

    /** A registered wallet holding what arrived for it in bitcoin. */
    static OmegaActivity fundedWallet(long sat) throws Exception {
        Stubs.registerUser(ME);
        OmegaActivity omega = openWallet();
        // The deposit needs the key the payment server issued, so this waits until registration
        // has set pubKey.
        Stubs.await("registration", 20000, () -> App.wallet.pubKey != null);
        Thread.sleep(500);
        Stubs.deposit(App.wallet.pubKey, sat);
        // onMagic makes the wallet fetch what arrived. The total counts 10000 units per satoshi,
        // so a deposit of 100000 sat waits for a total of 1,000,000,000.
        omega.onMagic(null);
        Stubs.await("the coin", 20000, () -> App.wallet.getTotal() == sat * 10000);
        return omega;
    }

    @Test
    public void registerSeeBalancePayAndDeleteTheWallet() throws Exception {
        App.btcRate = 50000;
        // 100000 sat is 0.00100000 BTC, the text the balance label must show, and the deposit is
        // the wallet's one transaction.
        OmegaActivity omega = fundedWallet(100000);
        omega.update(false);
        Stubs.await("the balance", 5000, () -> ((TextView) omega.findViewById(R.id.creditLabel)).getText().toString()
                .contains("0.00100000"));
        assertEquals(1, App.wallet.transactions.size());

        // pay $1 to a contact from the payment screen of the online wallet
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact("00491701234567", "+49 170 1234567", FRIEND, "Friend",
                new String[]{"friendjid"}, "", "", false, "", "", false, 0));
        omega.onOnline(null);
        Activity online = Robolectric.buildActivity(OnlineWalletActivity.class, shadowOf(omega).getNextStartedActivity())
                .setup().get();
        ((OnlineWalletActivity) online).onSendPayment(null);
        RequestPaymentActivity pay = Robolectric.buildActivity(RequestPaymentActivity.class,
                shadowOf(online).getNextStartedActivity()).setup().get();
        pay.onChooseContact(null);
        // The contact picker's result is faked: contact_data holds the userid, name and phone
        // number of the contact saved above.
        shadowOf(pay).receiveResult(shadowOf(pay).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("contact_data", new String[]{FRIEND, "Friend", "00491701234567"}));
        ((TextView) pay.findViewById(R.id.amount)).setText("1.00");
        pay.onSend(null);
        // 1.00 is 100 cents; at a rate of 50000 this is 100 * 1e10 / 50000 = 20,000,000 units,
        // which is 2000 sat.
        long paid = (long) (100 * 1e10 / App.btcRate);
        // pending_type is 2 while the payment is in flight and 0 after settlement, when the total
        // is 1,000,000,000 - 20,000,000 = 980,000,000.
        Stubs.await("the payment", 20000, () -> App.wallet.pending_type == 2);
        // the server settles the payment when the watch ends, and the wallet keeps the change
        Stubs.await("the settlement", 45000, () -> App.wallet.pending_type == 0 && App.wallet.getTotal() == 1000000000L - paid);
        Transaction last = App.wallet.transactions.get(App.wallet.transactions.size() - 1);
        assertEquals(-paid, last.amount);
        // The low two bits of state are 2 for this settled payment; the cancelled transaction in
        // the last test has 1.
        assertEquals(2, last.state & 3);

        // delete the wallet: a new one is registered in its place
        byte[] oldKey = App.wallet.pubKey;
        // A long click on the online layout asks for confirmation, and the dialog's positive
        // button deletes the wallet.
        omega.findViewById(R.id.onlineLayout).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stubs.await("the new wallet", 20000, () -> App.wallet.pubKey != null && !Arrays.equals(oldKey, App.wallet.pubKey));
        assertEquals(0, App.wallet.getTotal());
        assertTrue(App.wallet.transactions.isEmpty());
    }

    @Test
    public void walletFilesSurviveARestart() throws Exception {
        fundedWallet(5000);
        // Starts a pending transaction of type 5 with a 16-byte id and a copy of the coins, so the
        // reload below has pending state to read.
        App.wallet.transactionStarted(5, new byte[16], null, new ArrayList<>(App.wallet.coins), null, null, null, "x", 0);
        // A new Wallet reads what App.wallet saved, so its total, pending type, id and first
        // transaction must match.
        Wallet reloaded = new Wallet();
        assertEquals(App.wallet.getTotal(), reloaded.getTotal());
        assertEquals(5, reloaded.pending_type);
        assertTrue(Arrays.equals(App.wallet.pending_transactionId, reloaded.pending_transactionId));
        assertEquals(App.wallet.transactions.get(0).transactionId, reloaded.transactions.get(0).transactionId);
        assertEquals(App.wallet.transactions.get(0).amount, reloaded.transactions.get(0).amount);

        // a bitcoin transaction labelled in any language, and the one after it
        for (String label : new String[]{"Café Müller", BitcoinTest.ADDRESS}) {
            Transaction t = new Transaction();
            t.transactionId = ME;
            t.userid = label;
            t.usage = "";
            // The amount is the label's length, e.g. 11 for "Café Müller", so the reload shows
            // that each entry kept its own amount.
            t.amount = label.length();
            App.wallet.btcTransactions.add(t);
        }
        App.wallet.saveBtcTransactions();
        // Entries are checked from the end, so any transactions already there before these two do
        // not matter.
        int last = App.wallet.btcTransactions.size() - 1;
        reloaded = new Wallet();
        assertEquals("Café Müller", reloaded.btcTransactions.get(last - 1).userid);
        assertEquals(BitcoinTest.ADDRESS, reloaded.btcTransactions.get(last).userid);
        assertEquals(BitcoinTest.ADDRESS.length(), reloaded.btcTransactions.get(last).amount);
    }

    @Test
    public void aStatusThePaymentServerDoesNotHandleReachesTheCaller() throws Exception {
        // The request runs on its own thread, and get waits at most 20 s for it. The 404 must come
        // back as statusCode with no data.
        java.util.concurrent.Future<App.HttpsResponse> reply = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> Wallet.SendCoinageHttpsRequest("https://payserver.example/nothing/here.php", null));
        App.HttpsResponse response = reply.get(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(404, response.statusCode);
        assertNull(response.retData);
    }

    @Test
    public void coinFieldsAreReadAsTheServerWroteThem() throws Exception {
        fundedWallet(12345);
        byte[] coin = App.wallet.coins.get(0);
        // 12345 sat is 123,450,000 units in the coin. Currency and autoverify are 0, and the
        // coin's time, in seconds, lies within 120 s of now.
        assertEquals(123450000L, Wallet.getCoinValue(coin));
        assertEquals(0, Wallet.getCoinCurrency(coin));
        assertEquals(0, Wallet.getCoinAutoverify(coin));
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(Wallet.getCoinTime(coin) - now) < 120);
    }

    @Test
    public void aPaymentAboveTheBalanceIsRefused() throws Exception {
        fundedWallet(1000);
        ArrayList<byte[]> before = new ArrayList<>(App.wallet.coins);
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact("", "", FRIEND, "Friend", new String[]{"f"}, "", "", false,
                "", "", false, 0));
        DataAdapter.BotherMeNoteInfo order = new DataAdapter.BotherMeNoteInfo(0, 0, 0, -1);
        // pom is 1000 * 10000 + 1 = 10,000,001, one unit above the 10,000,000 the wallet holds.
        order.setText(";cur=0;pom=" + (1000 * 10000 + 1) + ";");
        order.setMsgGroup(FRIEND);
        order.setIdent("order1");
        DataAdapter da = new DataAdapter();
        da.open(false);
        da.createBotherMeNote(order);
        da.close();
        // The payment is started by the order note's ident, stored above under FRIEND's message
        // group.
        App.wallet.initiatePayment("order1");
        // the payment server refuses: the user is told, no payment note is made and the coins stay
        Stubs.await("the refusal", 20000, () -> App.getContext().getString(R.string.transactionNotPossible)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, App.wallet.pending_type);
        da.open(true);
        assertNull(da.fetchBotherMeNote("msgGroup = ? AND type = 65536", FRIEND));
        da.close();
        assertEquals(before.size(), App.wallet.coins.size());
        assertTrue(Arrays.equals(before.get(0), App.wallet.coins.get(0)));
    }

    @Test
    public void aTransactionTheServerDoesNotKnowIsCancelledAndTheCoinsStay() throws Exception {
        fundedWallet(2000);
        ArrayList<byte[]> coins = new ArrayList<>(App.wallet.coins);
        ArrayList<byte[]> claimed = new ArrayList<>(coins);
        // The claimed list holds every coin plus a duplicate of the first.
        claimed.add(coins.get(0).clone());
        // a transaction id the server never issued, with a wallet the server did not issue
        assertTrue(App.wallet.transactionStarted(5, new byte[16], null, claimed, null, null, null, "forged", 0));
        // Finishing fails for the unknown id: the pending state is cleared, every coin stays, and
        // the last transaction gets state 1 in its low bits.
        assertFalse(App.wallet.tryFinishingTransaction(false));
        assertEquals(0, App.wallet.pending_type);
        assertEquals(coins.size(), App.wallet.coins.size());
        assertEquals(1, App.wallet.transactions.get(App.wallet.transactions.size() - 1).state & 3);
    }
}
