/*
 * Robolectric tests of the bitcoin screens against the stubbed network. They cover asking for a
 * deposit address, paying with a chosen fee, following confirmations as blocks are mined, reading
 * scanned payment links, turning away bad input, getting refused payments back, and refreshing the
 * rate. Each test starts from a funded wallet at 50000 dollars per bitcoin. Each screen is built
 * from the intent an earlier screen started, and Stubs.await polls for work that runs on other
 * threads. As the expected totals show, one satoshi counts as 10000 units of the wallet's total.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitcoinTest {

    /** A valid bech32 address (BIP 173). */
    static final String ADDRESS = "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4";

    OmegaActivity omega;

    /**
     * The rate is set before funding, so every dollar amount below converts at 50000.
     */
    @Before
    public void fundedWallet() throws Exception {
        App.btcRate = 50000;
        omega = WalletTest.fundedWallet(100000);
        Stubs.online();
    }

    /**
     * JUnit runs this after every test, failed ones too.
     */
    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    /**
     * Robolectric records started intents without launching them, so the bitcoin screen is built
     * from the intent that the tap started.
     */
    BitcoinActivity openBitcoin() {
        omega.onBitcoin(null);
        return Robolectric.buildActivity(BitcoinActivity.class, Stubs.started(omega, BitcoinActivity.class)).setup().get();
    }

    /** Fills in the payment on the send screen and waits for the server's fees. */
    SendBitcoinActivity sendScreen(BitcoinActivity bitcoin, String address, String btc) throws Exception {
        // Each call opens a fresh send screen on the given bitcoin screen, so one test can fill in
        // more than one payment.
        bitcoin.onSendBitcoins(null);
        SendBitcoinActivity send = Robolectric.buildActivity(SendBitcoinActivity.class,
                Stubs.started(bitcoin, SendBitcoinActivity.class)).setup().get();
        ((EditText) send.findViewById(R.id.bitcoinAmount)).setText(btc);
        ((EditText) send.findViewById(R.id.btcAddress)).setText(address);
        return send;
    }

    /** Picks the first fee of the server's list and confirms the payment. */
    static void payWithFirstFee(SendBitcoinActivity send) throws Exception {
        Spinner fees = send.findViewById(R.id.feeChoice);
        // The wait needs more than one entry because the first of the server's fees sits at
        // position 1. Idling the main looper lets the selection take effect before onPayNow reads
        // it.
        Stubs.await("the fees", 10000, () -> fees.getAdapter() != null && fees.getAdapter().getCount() > 1);
        fees.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        send.onPayNow(null);
        // onPayNow asks in a dialog, and the payment goes ahead only on its positive button.
        CashTest.clickPositive();
    }

    @Test
    public void getADepositAddressAndShowIt() throws Exception {
        BitcoinActivity bitcoin = openBitcoin();
        // The address arrives later, and the request screen is started only then, so the test
        // waits for that started intent.
        bitcoin.onRequestBitcoins(null);
        Stubs.await("the address", 10000, () -> shadowOf(bitcoin).peekNextStartedActivity() != null);
        RequestBitcoinActivity request = Robolectric.buildActivity(RequestBitcoinActivity.class,
                Stubs.started(bitcoin, RequestBitcoinActivity.class)).setup().get();
        String address = ((TextView) request.findViewById(R.id.btcAddress)).getText().toString();
        // The QR code holds exactly "bitcoin:" followed by the address, with no parameters.
        assertTrue(Wallet.isBech32Address(address));
        assertEquals("bitcoin:" + address, Stubs.decodeQr(request.findViewById(R.id.qrImage)));

        // bitcoin sent to that address reaches the wallet
        long total = App.wallet.getTotal();
        // The 2000 deposited must show as 2000 * 10000 = 20,000,000 more units once onMagic has
        // pulled the wallet.
        Stubs.depositTo(address, 2000);
        omega.onMagic(null);
        Stubs.await("the received bitcoin", 20000, () -> App.wallet.getTotal() == total + 2000 * 10000L);
    }

    @Test
    public void sendBitcoinWithAFeeAndSeeItInTheHistory() throws Exception {
        BitcoinActivity bitcoin = openBitcoin();
        long total = App.wallet.getTotal();
        SendBitcoinActivity send = sendScreen(bitcoin, ADDRESS, "0.0001");
        payWithFirstFee(send);
        // 0.0001 BTC is 10000 satoshi and the first fee adds 2500, so 12500 satoshi leave, which
        // is 125,000,000 units of the total.
        long paidSat = 10000 + 2500;
        Stubs.await("the payment", 20000, () -> App.wallet.getTotal() == total - paidSat * 10000);
        Transaction sent = App.wallet.btcTransactions.get(App.wallet.btcTransactions.size() - 1);
        // The stored amount includes the fee, and userid holds the destination address.
        assertEquals(paidSat, sent.amount);
        assertEquals(ADDRESS, sent.userid);
        // dollar cents at the rate of the time (the screen refreshed it from the spot price)
        assertEquals((long) (paidSat * 1e-8 * App.btcRate * 100), sent.cents);
        TextView firstAmount = (TextView) ((android.widget.ListView) bitcoin.findViewById(R.id.list)).getAdapter()
                .getView(0, null, null).findViewById(R.id.amountView);
        // The history row shows the amount with eight decimals, fee included.
        assertTrue(firstAmount.getText().toString().startsWith("0.00012500"));
    }

    @Test
    public void sentBitcoinShowsItsConfirmations() throws Exception {
        BitcoinActivity bitcoin = openBitcoin();
        long total = App.wallet.getTotal();
        payWithFirstFee(sendScreen(bitcoin, ADDRESS, "0.0001"));
        // The wait also needs pending_type back at 0, so the payment has settled before pushes are
        // delivered and blocks are mined.
        Stubs.await("the payment", 20000, () -> App.wallet.getTotal() == total - 12500 * 10000L && App.wallet.pending_type == 0);
        Stubs.deliverPushes(App.wallet.pubKey);
        Stubs.mine(2);
        // the wallet screen looks the transaction up on the chain and notes its block
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        home.onWallet(null);
        org.robolectric.android.controller.ActivityController<OmegaActivity> wallet =
                Robolectric.buildActivity(OmegaActivity.class, Stubs.started(home, OmegaActivity.class)).setup();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // txids2Monitor holds entries split by ';' with fields split by '#'. The wait ends once an
        // entry has five fields and its fourth, the block, is above 0.
        Stubs.await("the block", 20000, () -> java.util.Arrays.stream(prefs.getString("txids2Monitor", "").split(";"))
                .anyMatch(entry -> entry.split("#").length == 5 && Long.parseLong(entry.split("#")[3]) > 0));
        wallet.get().onBitcoin(null);
        org.robolectric.android.controller.ActivityController<BitcoinActivity> history = Robolectric.buildActivity(
                BitcoinActivity.class, Stubs.started(wallet.get(), BitcoinActivity.class)).setup();
        android.widget.ListView list = history.get().findViewById(R.id.list);
        // After two blocks are mined, the newest row must show 1 followed by the confirmations
        // string.
        Stubs.await("the confirmations", 20000, () -> ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.usageView)).getText().toString().contains("1 " + history.get().getString(R.string.confirmations)));
        // a short visit elsewhere leaves one watch each
        history.pause();
        wallet.pause();
        history.resume();
        wallet.resume();
        // Waiting 11 s before counting threads named updateTroopEntertain means a count of 2 is
        // one per resumed screen, with none kept from before the pause.
        Thread.sleep(11000);
        assertEquals(2, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("updateTroopEntertain")).count());
        // leaving the screens ends their watch on the chain
        history.pause();
        wallet.pause();
    }

    @Test
    public void theBitcoinScreenNotesTheBlockOfAPaymentAndStopsWatchingItOnceConfirmed() throws Exception {
        BitcoinActivity bitcoin = openBitcoin();
        long total = App.wallet.getTotal();
        payWithFirstFee(sendScreen(bitcoin, ADDRESS, "0.0001"));
        Stubs.await("the first payment", 20000, () -> App.wallet.getTotal() == total - 12500 * 10000L && App.wallet.pending_type == 0);
        Stubs.deliverPushes(App.wallet.pubKey);
        // The first payment gets four blocks over it, and the second, paid after them, gets none.
        Stubs.mine(4);
        payWithFirstFee(sendScreen(bitcoin, ADDRESS, "0.0001"));
        Stubs.await("the second payment", 20000, () -> App.wallet.getTotal() == total - 2 * 12500 * 10000L && App.wallet.pending_type == 0);
        Stubs.deliverPushes(App.wallet.pubKey);
        // the screen opened anew looks both up on the chain: the first is four blocks deep, the second in none
        org.robolectric.android.controller.ActivityController<BitcoinActivity> history = Robolectric.buildActivity(
                BitcoinActivity.class, new Intent(omega, BitcoinActivity.class)).setup();
        android.widget.ListView list = history.get().findViewById(R.id.list);
        String confirmations = history.get().getString(R.string.confirmations);
        // Rows run newest first. Row 1 is the first payment, whose text drops the confirmations
        // word once it counts as confirmed, while row 0, the second payment, still shows 0.
        Stubs.await("the first confirmed", 20000, () -> !((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.usageView)).getText().toString().contains(confirmations));
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.usageView)).getText().toString()
                .contains("0 " + confirmations));
        history.pause();
    }

    @Test
    public void aScannedAddressIsTakenWithItsAmount() throws Exception {
        BitcoinActivity bitcoin = openBitcoin();
        SendBitcoinActivity send = sendScreen(bitcoin, "", "");
        // A scanned bitcoin: link fills the address field and takes the amount from its amount
        // parameter.
        send.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bitcoin:" + ADDRESS + "?amount=0.0002"));
        assertEquals(ADDRESS, ((EditText) send.findViewById(R.id.btcAddress)).getText().toString());
        assertTrue(((EditText) send.findViewById(R.id.bitcoinAmount)).getText().toString().startsWith("0.0002"));
        // A link whose address is invalid fills nothing and shows the noValidQR toast.
        send.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bitcoin:not-an-address"));
        assertEquals(send.getString(R.string.noValidQR), ShadowToast.getTextOfLatestToast());
        // an amount that is no number and a message cut in its escape are left out; the address is taken
        ((EditText) send.findViewById(R.id.btcAddress)).setText("");
        // The address field is emptied first, so seeing it filled again proves the address was
        // taken despite the unusable amount and message.
        send.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bitcoin:" + ADDRESS + "?amount=all&message=100%"));
        assertEquals(ADDRESS, ((EditText) send.findViewById(R.id.btcAddress)).getText().toString());
    }

    @Test
    public void aBadAddressOrNoAmountGetsNoFeeAndPaysNothing() throws Exception {
        BitcoinActivity bitcoin = openBitcoin();
        long total = App.wallet.getTotal();
        SendBitcoinActivity bad = sendScreen(bitcoin, "xyz", "0.0001");
        bad.onPayNow(null);
        SendBitcoinActivity empty = sendScreen(bitcoin, ADDRESS, "");
        empty.onPayNow(null);
        // Nothing arrives to wait for, so the test sleeps and then drains the main looper. It then
        // checks that the bad address never got a fee list with more than one entry.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ((Spinner) bad.findViewById(R.id.feeChoice)).getAdapter() == null ? null
                : ((Spinner) bad.findViewById(R.id.feeChoice)).getAdapter().getCount() > 1 ? "fees" : null);
        // Neither attempt moved money or left a payment pending.
        assertEquals(total, App.wallet.getTotal());
        assertEquals(0, App.wallet.pending_type);
    }

    @Test
    public void bitcoinTheChainRefusesComesBackAsMoneyBack() throws Exception {
        BitcoinActivity bitcoin = openBitcoin();
        long total = App.wallet.getTotal();
        // the right length and letters, but a wrong checksum: the app takes it, the chain does not
        String broken = ADDRESS.substring(0, ADDRESS.length() - 1) + (ADDRESS.endsWith("4") ? "5" : "4");
        payWithFirstFee(sendScreen(bitcoin, broken, "0.0001"));
        // The app accepts the payment, so the 12500 satoshi leave the total first.
        Stubs.await("the payment", 20000, () -> App.wallet.getTotal() == total - 12500 * 10000L && App.wallet.pending_type == 0);
        // the user pulls the wallet again until the money is back
        int[] polls = {0};
        Stubs.await("the money back", 20000, () -> {
            // onMagic runs on the first poll and on every 60th one after it, pulling the wallet
            // now and then instead of on every poll.
            if (polls[0]++ % 60 == 0)
                omega.onMagic(null);
            return App.wallet.getTotal() == total;
        });
        // The refund appears as the last wallet transaction, with the moneyBack text as its usage.
        assertEquals(omega.getString(R.string.moneyBack), App.wallet.transactions.get(App.wallet.transactions.size() - 1).usage);
    }

    @Test
    public void theRateIsRefreshedFromTheSpotPrice() throws Exception {
        omega.onOnline(null);
        Robolectric.buildActivity(OnlineWalletActivity.class, Stubs.started(omega, OnlineWalletActivity.class)).setup();
        // The online wallet screen refreshes App.btcRate, and the btcRate preference keeps it
        // times 100 as a long: 43250.17 * 100 = 4325017.
        Stubs.await("the rate", 10000, () -> App.btcRate == 43250.17);
        assertEquals(4325017, FileTransferActivity.getSharedPreferencesLong("btcRate"));
    }
}
