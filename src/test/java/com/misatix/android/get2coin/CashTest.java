/*
 * Robolectric tests of cash coins: buying them from the wallet's credit, showing one as a QR link
 * and taking it on another user's phone, and exchanging or deleting it. They also cover
 * depositing, sending to a contact, the background exchange, tips, double spends, fake links,
 * empty amounts and a handover between two nearby phones. A second phone is played by clearing the
 * wallet's coins and switching App.XMPPGlobals to OTHER, so one static wallet serves both sides.
 * Screens are built from the intents earlier screens started, and dialogs are answered through
 * ShadowAlertDialog. Stubs.await polls for work done on other threads.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CashTest {

    /**
     * OTHER is the user id taken on by the receiving phone.
     */
    static final String OTHER = "00112233445566778899aabbccddeeff";

    OmegaActivity omega;

    @Before
    public void fundedWallet() throws Exception {
        App.btcRate = 50000;
        // At 50000 dollars per bitcoin, one dollar is 1 / 50000 * 1e12 = 20,000,000 units of the
        // total.
        omega = WalletTest.fundedWallet(100000);
        Stubs.online();
    }

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    /** Taps the latest dialog's positive button; the dialog hands the tap on through the main looper. */
    static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys count cash coins of the dollars each from the wallet's credit, from the wallet's cash screen. */
    CashActivity buyCash(String dollars, int count) throws Exception {
        omega.onCash(null);
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, Stubs.started(omega, CashActivity.class)).setup().get();
        cash.onGetCoins(null);
        GetCashActivity get = Robolectric.buildActivity(GetCashActivity.class, Stubs.started(cash, GetCashActivity.class))
                .setup().get();
        ((EditText) get.findViewById(R.id.dollarAmount)).setText(dollars);
        ((EditText) get.findViewById(R.id.coinCount)).setText(String.valueOf(count));
        // onConfirm asks in a dialog, and the purchase runs only after its positive button.
        get.onConfirm(null);
        clickPositive();
        // The wait needs exactly count coins, which holds only when the cash was empty before.
        // update then redraws the list, which must show each coin.
        Stubs.await("the cash coins", 20000, () -> App.wallet.cashCoins.size() == count);
        cash.update();
        Stubs.await("the list", 5000, () -> ((ListView) cash.findViewById(R.id.list)).getAdapter().getCount() == count);
        return cash;
    }

    static void tapCoin(CashActivity cash, int index) {
        ListView list = cash.findViewById(R.id.list);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    /** Shows the first coin: the screen's menu, its warning, then the coin screen; gives the link its QR code holds. */
    static String showFirstCoin(CashActivity cash) throws Exception {
        tapCoin(cash, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickPositive();
        Intent shown = Stubs.started(cash, CoinActivity.class);
        CoinActivity coin = Robolectric.buildActivity(CoinActivity.class, shown).setup().get();
        // The expiry text must hold at least one digit.
        assertTrue(((TextView) coin.findViewById(R.id.expire)).getText().toString().matches(".*\\d.*"));
        return Stubs.decodeQr(coin.findViewById(R.id.qrImage));
    }

    static void scan(CashActivity cash, String link) {
        // The link arrives the way a scan result does, in SCAN_RESULT with RESULT_OK.
        cash.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
    }

    @Test
    public void buyCashCoinsAndSeeThemListed() throws Exception {
        long before = App.wallet.getTotal();
        buyCash("1.00", 2);
        // 1.00 dollar gives 20,000,000 units per coin, or 40,000,000 for two. The delta of 2
        // allows one unit of rounding per coin.
        long perCoin = (long) (1.00 / App.btcRate * 1e12);
        assertEquals(2 * perCoin, App.wallet.getCashTotal(), 2);
        // Buying takes exactly the coins' value off the wallet's total.
        assertEquals(before - App.wallet.getCashTotal(), App.wallet.getTotal());
        // A coin bought from one's own credit is not marked as coming from another.
        assertFalse(Wallet.getCoinFromOther(App.wallet.cashCoins.get(0)));
    }

    @Test
    public void showACoinAsQrCodeAndAcceptItOnAnotherPhone() throws Exception {
        CashActivity cash = buyCash("1.00", 1);
        String link = showFirstCoin(cash);
        assertTrue(link.startsWith("https://coin-wallet.example/coin/"));
        byte[] coin = App.wallet.cashCoins.get(0);
        // Showing a coin stamps it with a show time.
        assertTrue(Wallet.getCoinShowTime(coin) > 0);

        // the phone that scans it belongs to another user, whose wallet lacks the coin
        App.wallet.cashCoins.clear();
        App.XMPPGlobals.setMyXmppUserid(OTHER);
        scan(cash, link);
        Stubs.await("the scanned coin", 20000, () -> App.wallet.cashCoins.size() == 1);
        byte[] received = App.wallet.cashCoins.get(0);
        // Only the first COINSIZE bytes are compared, and the received copy is marked as coming
        // from another.
        assertTrue(Arrays.equals(Arrays.copyOf(coin, Wallet.COINSIZE), Arrays.copyOf(received, Wallet.COINSIZE)));
        assertTrue(Wallet.getCoinFromOther(received));

        // without a network the check fails and says so; the coin can be tapped again
        Stubs.quiesce();
        // networkDown returns the Runnable that restores the network. The finally block runs it
        // even when the wait fails, so later steps have the network back.
        Runnable networkBack = Stubs.networkDown();
        try {
            // Tapping a coin from another and confirming starts its check at the server.
            tapCoin(cash, 0);
            clickPositive();
            Stubs.await("the failure", 20000, () -> cash.getString(R.string.transactionNotPossible).equals(ShadowToast.getTextOfLatestToast()));
            Stubs.quiesce();
        } finally {
            networkBack.run();
        }

        // the receiver has it verified at the server: exchanged for a coin of his own
        tapCoin(cash, 0);
        clickPositive();
        // The exchanged coin differs in its first 48 bytes, is no longer marked as from another,
        // and keeps the same value.
        Stubs.await("the exchanged coin", 20000, () -> App.wallet.cashCoins.size() == 1
                && !Arrays.equals(Arrays.copyOf(coin, 48), Arrays.copyOf(App.wallet.cashCoins.get(0), 48)));
        assertFalse(Wallet.getCoinFromOther(App.wallet.cashCoins.get(0)));
        assertEquals(Wallet.getCoinValue(coin), Wallet.getCoinValue(App.wallet.cashCoins.get(0)));
    }

    @Test
    public void theOwnerDeletesAShownCoinAndItsConfirmationTellsHeIsOnline() throws Exception {
        // a coin screen opened without a coin closes
        assertTrue(Robolectric.buildActivity(CoinActivity.class).setup().get().isFinishing());

        CashActivity cash = buyCash("1.00", 1);
        tapCoin(cash, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickPositive();
        CoinActivity coin = Robolectric.buildActivity(CoinActivity.class, Stubs.started(cash, CoinActivity.class)).setup().get();
        Stubs.quiesce();
        coin.onDelete(null);
        clickPositive();
        // The coin leaves the cash as soon as the dialog is answered, so no wait is needed.
        assertTrue(App.wallet.cashCoins.isEmpty());
        String link = Stubs.decodeQr(coin.findViewById(R.id.qrImage));
        // After the deletion, the QR still holds a link. Its last path segment is Base64 with '_'
        // and '-' standing for '/' and '+', so those are mapped back before decoding with default
        // flags, and the last decoded byte must be 'b'.
        byte[] data = android.util.Base64.decode(link.substring(link.lastIndexOf('/') + 1).replace('_', '/').replace('-', '+'), 0);
        assertEquals('b', data[data.length - 1]);
    }

    @Test
    public void depositSelectedCoinsBackIntoTheWallet() throws Exception {
        CashActivity cash = buyCash("2.00", 2);
        long total = App.wallet.getTotal();
        long value = Wallet.getCoinValue(App.wallet.cashCoins.get(0));
        ListView list = cash.findViewById(R.id.list);
        // A long click on row 0 selects that coin, and onDepositCoins then deposits the selection
        // after its dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        cash.onDepositCoins(null);
        clickPositive();
        // Of the two coins, one remains, and the total rises by the value of the one deposited.
        Stubs.await("the deposit", 20000, () -> App.wallet.cashCoins.size() == 1 && App.wallet.getTotal() == total + value);
    }

    @Test
    public void sendACoinToAContact() throws Exception {
        // This stores the contact whose id the picker returns below.
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact("00491701234567", "", WalletTest.FRIEND, "Friend",
                new String[]{"friendjid"}, "", "", false, "", "", false, 0));
        CashActivity cash = buyCash("1.00", 1);
        byte[] coin = App.wallet.cashCoins.get(0);
        tapCoin(cash, 0);
        // Item 1 of the coin's menu opens ContactPickerActivity. Its result is delivered through
        // receiveResult and carries id, name and number in contact_data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = Stubs.started(cash, ContactPickerActivity.class);
        shadowOf(cash).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("contact_data", new String[]{WalletTest.FRIEND, "Friend", "00491701234567"}));
        Stubs.await("the coin to leave", 10000, () -> App.wallet.cashCoins.isEmpty());
        DataAdapter da = new DataAdapter();
        da.open(true);
        // The coin is kept as a note of type 65536 in the contact's message group, and its text
        // starts with Base64 up to the first ';'.
        DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote("msgGroup = ? AND type = 65536", WalletTest.FRIEND);
        da.close();
        assertNotNull(note);
        byte[] sent = android.util.Base64.decode(note.getText().substring(0, note.getText().indexOf(';')), 0);
        // In the decoded bytes the coin starts at offset 16, and its first COINSIZE bytes must
        // match those of the coin sent.
        assertTrue(Arrays.equals(Arrays.copyOf(coin, Wallet.COINSIZE), Arrays.copyOfRange(sent, 16, 16 + Wallet.COINSIZE)));
    }

    @Test
    public void theBackgroundCheckExchangesOwnCoinsShownLongAgo() throws Exception {
        buyCash("1.00", 1);
        byte[] coin = App.wallet.cashCoins.get(0);
        // 49 * 3600 = 176400 s, which sets the show time 49 hours before now, in seconds.
        long longAgo = System.currentTimeMillis() / 1000 - 49 * 3600;
        App.wallet.setCoinShowTime(0, App.XMPPGlobals.getMyXmppUserid(), longAgo);
        // clearance runs the background check directly, without waiting for a schedule.
        App.wallet.clearance();
        Stubs.await("the exchange", 20000, () -> App.wallet.cashCoins.size() == 1
                && !Arrays.equals(Arrays.copyOf(coin, 48), Arrays.copyOf(App.wallet.cashCoins.get(0), 48)));
        // The coin given in exchange has no show time.
        assertEquals(0, Wallet.getCoinShowTime(App.wallet.cashCoins.get(0)));
    }

    @Test
    public void aTipBuysACoinAfterTheUserAgreed() throws Exception {
        Stubs.online();
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        home.onTip(null);
        TipActivity tip = Robolectric.buildActivity(TipActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Stubs.await("the tip buttons", 10000, () -> tip.findViewById(R.id.tip1).getVisibility() == android.view.View.VISIBLE);
        tip.onTip1(null);
        // the worker thread asks once whether to buy; the user says yes
        Stubs.await("the question", 10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ToastActivity question = Robolectric.buildActivity(ToastActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The positive answer to the question's dialog also finishes the ToastActivity.
        clickPositive();
        assertTrue(question.isFinishing());
        Stubs.await("the tip coin", 20000, () -> App.wallet.cashCoins.size() == 1);
        Stubs.await("the coin screen", 10000, () -> shadowOf(tip).peekNextStartedActivity() != null);
        Intent shown = shadowOf(tip).getNextStartedActivity();
        assertEquals(CoinActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("itIsATip", false));
        // The tip coin is worth one dollar: 1.0 / 50000 * 1e12 = 20,000,000 units, within 2.
        assertEquals((long) (1.0 / App.btcRate * 1e12), Wallet.getCoinValue(App.wallet.cashCoins.get(0)), 2);
    }

    @Test
    public void aCoinSpentTwiceIsRefusedAndMarkedInvalid() throws Exception {
        CashActivity cash = buyCash("1.00", 1);
        String link = showFirstCoin(cash);
        // The clone keeps the coin's bytes after clearing, for the second spend below.
        byte[] coin = App.wallet.cashCoins.get(0).clone();
        App.wallet.cashCoins.clear();
        App.XMPPGlobals.setMyXmppUserid(OTHER);
        scan(cash, link);
        Stubs.await("the scanned coin", 20000, () -> App.wallet.cashCoins.size() == 1);
        Stubs.quiesce();
        tapCoin(cash, 0);
        clickPositive();
        // The exchange is done when the single coin is no longer marked as coming from another.
        Stubs.await("the exchange", 20000, () -> App.wallet.cashCoins.size() == 1 && !Wallet.getCoinFromOther(App.wallet.cashCoins.get(0)));
        // the same coin again, as the first owner still holds a copy of it
        Stubs.quiesce();
        // The kept copy replaces the exchanged coin, and update redraws the list so the tap
        // reaches it.
        App.wallet.cashCoins.set(0, coin);
        cash.update();
        tapCoin(cash, 0);
        clickPositive();
        // After the server refuses the copy, its coin state is 1.
        Stubs.await("the refusal", 20000, () -> Wallet.getCoinState(App.wallet.cashCoins.get(0)) == 1);
    }

    @Test
    public void aLinkWithABadSignatureIsFake() throws Exception {
        CashActivity cash = buyCash("1.00", 1);
        // another code whose path holds /coin/ but no coin at all
        scan(cash, "https://shop.example/coin/price?id=7");
        // This refusal is checked without a wait, so it comes before any network work.
        assertEquals(cash.getString(R.string.cashFake), ShadowToast.getTextOfLatestToast());
        String link = showFirstCoin(cash);
        App.wallet.cashCoins.clear();
        App.XMPPGlobals.setMyXmppUserid(OTHER);
        String data = link.substring(link.lastIndexOf('/') + 1);
        char c = data.charAt(100);
        // Swapping character 100 of the Base64 data between A and B keeps the link well formed but
        // changes its data, so the signature no longer fits.
        scan(cash, link.substring(0, link.lastIndexOf('/') + 1) + data.substring(0, 100) + (c == 'A' ? 'B' : 'A') + data.substring(101));
        // This refusal arrives later, so it is awaited, and no coin must have been taken.
        Stubs.await("the toast", 10000, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(cash.getString(R.string.cashFake)));
        assertTrue(App.wallet.cashCoins.isEmpty());
    }

    @Test
    public void anEmptyAmountBuysNothing() throws Exception {
        omega.onCash(null);
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, Stubs.started(omega, CashActivity.class)).setup().get();
        cash.onGetCoins(null);
        GetCashActivity get = Robolectric.buildActivity(GetCashActivity.class, Stubs.started(cash, GetCashActivity.class))
                .setup().get();
        ((EditText) get.findViewById(R.id.dollarAmount)).setText("");
        long total = App.wallet.getTotal();
        get.onConfirm(null);
        // The empty amount is refused on the spot with amountTooSmall. The second of sleep gives
        // any stray purchase time to show before the checks.
        assertEquals(get.getString(R.string.amountTooSmall), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        assertEquals(total, App.wallet.getTotal());
        assertTrue(App.wallet.cashCoins.isEmpty());
    }

    @Test
    public void twoPhonesSideBySideCarryACoinConfirmation() throws Exception {
        // "2", written without decimals, is accepted as the dollar amount.
        buyCash("2", 1);
        // Every permission the near-field start may ask for is granted, and Bluetooth and the GPS
        // provider are switched on, so both startStuff calls can return true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.CHANGE_WIFI_STATE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.NEARBY_WIFI_DEVICES, android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // two phones, each with its screen, find each other and connect
        NearField showing = new NearField(), taking = new NearField();
        assertTrue(showing.startStuff(Robolectric.buildActivity(android.app.Activity.class).setup().get(), true));
        assertTrue(taking.startStuff(Robolectric.buildActivity(android.app.Activity.class).setup().get(), true));
        // Both NearField instances run in this process under one user id, so each one sees that id
        // as its peer.
        String peer = App.XMPPGlobals.getMyXmppUserid();
        Stubs.await("the connection", 5000, () -> showing.connectedPeers.containsKey(peer) && taking.connectedPeers.containsKey(peer));

        // the taking phone sends the coin it scanned and goes out of reach before the answer reaches it:
        // the showing phone keeps its coin
        byte[] coin = App.wallet.cashCoins.get(0).clone();
        // confirmCoin holds the coin the taking phone sends, and showerPubkey holds the shower's
        // key, here this wallet's own.
        App.confirmCoin = coin;
        App.showerPubkey = App.wallet.pubKey;
        assertTrue(taking.sendStuff(peer));
        // Main-looper tasks run one at a time until confirmCoin no longer refers to the same
        // array. The phones then go out of reach before the rest of the exchange runs.
        while (App.confirmCoin == coin)
            shadowOf(Looper.getMainLooper()).runOneTask();
        inReach(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The showing phone keeps its coin, and no cashcoinOwnerChanged toast was shown.
        assertEquals(1, App.wallet.cashCoins.size());
        assertFalse(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.cashcoinOwnerChanged)));

        // back in reach: the showing phone hands it over and drops it from its cash
        inReach(true);
        // confirmCoin is set again because the first round replaced it.
        App.confirmCoin = coin;
        assertTrue(taking.sendStuff(peer));
        Stubs.await("the handover", 5000, () -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.cashcoinOwnerChanged)));
        // After the handover toast, the showing phone's cash is empty.
        assertEquals(0, App.wallet.cashCoins.size());
    }

    /** Whether the phones of the run are within reach of each other (the Nearby stand-in's air). */
    static void inReach(boolean reach) throws Exception {
        // PHONES is a static list on ConnectionsClient. setAccessible lets the test reach it and
        // each phone's accepted flag even when they are not public. Setting accepted on every
        // phone puts all of them in or out of reach together.
        java.lang.reflect.Field phones = com.google.android.gms.nearby.connection.ConnectionsClient.class.getDeclaredField("PHONES");
        phones.setAccessible(true);
        for (Object phone : (java.util.List<?>) phones.get(null)) {
            java.lang.reflect.Field accepted = phone.getClass().getDeclaredField("accepted");
            accepted.setAccessible(true);
            accepted.setBoolean(phone, reach);
        }
    }
}
