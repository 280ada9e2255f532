/*
 * Offers tip amounts of 1, 2, 5 and 10 dollars plus a custom amount. It either hands over an
 * unshown cash coin from the wallet or buys a new coin from the cash server. reEvaluate runs on a
 * background thread and refreshes the dollar rate. If the wallet total covers at least a cent's
 * worth, it shows buy buttons; otherwise it sorts spendable coins into five value bins and labels
 * each button with its bin's best coin. showTip then either opens CoinActivity for the binned coin
 * or starts a purchase thread that prices the amount, asks for confirmation, sends an encrypted
 * request and stores the returned coin. The arrays coinIndex, coinValue and coinFixedValue are
 * shared by these threads and the UI, and buyingInProgress stops a second purchase from starting
 * while one runs.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class TipActivity extends AppCompatActivity {
    /**
     * Set whenever a coin is handed to CoinActivity, so that onResume rebuilds the buttons; the
     * coin just shown now carries a show time and drops out of the bins.
     */
    boolean needsReEvaluation = false;
    @Override
    protected void onStart() {
        super.onStart();
        // Records this screen as App's current activity each time it becomes visible.
        App.setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow arrives as android.R.id.home and closes the screen in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.tip);

        // Evaluation runs on a background thread, so the buttons change only when its results are
        // posted to the UI thread.
        reEvaluate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates only after returning from a shown tip, not on every resume, such as the
        // first one right after onCreate.
        if (needsReEvaluation) {
            needsReEvaluation = false;
            reEvaluate();
        }
    }
    
    /**
     * For each bin (1, 2, 5, 10, custom), the wallet index of the chosen coin, or -1 when the bin
     * is empty.
     */
    int[]    coinIndex = new int[5];
    /**
     * Dollar value of the chosen coin in each bin; 0.0 means no coin, and showTip then buys
     * instead of showing.
     */
    double[] coinValue = new double[5];
    /**
     * Dollar amount bought for each bin; slot 4 holds the custom amount, where 0.0 means the user
     * still has to be asked.
     */
    double[] coinFixedValue = new double[] { 1.0,2.0,5.0,10.0, 0.0 };
    
    void reEvaluate() {
        // re-evaluate coins which are available
        for(int i=0; i<5; i++) {
            // Clears the bins before the thread fills them, because the UI callback treats 0.0 as
            // empty.
            coinIndex[i] = -1;
            coinValue[i] = 0.0;
        }
        // Forgets any earlier custom amount, so the next custom buy prompts again.
        coinFixedValue[4] = 0.0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                //get current rate (but only if Internet is reachable)
                if (XMPPTransfer.isInternetReachable(true,true)) {
                    try {
                        // Fetches the dollar spot price; a reply shaped like
                        // {"data":{"amount":"..."}} becomes the new App.btcRate.
                        URL obj = new URL("https://api.coinbase.com/v2/prices/spot?currency=USD");
                        HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
                        conn.setAllowUserInteraction(false);
                        conn.setInstanceFollowRedirects(true);
                        conn.setUseCaches(false);
                        // The 7-second connect and read limits bound how long the background
                        // thread waits; a timeout throws and lands in the empty catch, which keeps
                        // the old rate.
                        conn.setConnectTimeout(7000);
                        conn.setReadTimeout(7000);
                        conn.setRequestMethod("GET");
                        conn.connect();
                        int responseCode = conn.getResponseCode();

                        BufferedReader in;
                        // From status 400 on, the body is read from the error stream because
                        // getInputStream throws for such codes; only a 200 body is parsed below.
                        if (responseCode >= 400) {
                            in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        } else {
                            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        }
                        String inputLine;
                        StringBuilder response = new StringBuilder();
                        while((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        if (responseCode == 200) {
                            JSONObject json = new JSONObject(response.toString());
                            JSONObject data = (JSONObject) json.get("data");
                            App.btcRate = Double.parseDouble(data.getString("amount"));
                            // The rate time is local time shifted by the stored
                            // server-versus-local difference, which is given in seconds and hence
                            // multiplied by 1000.
                            App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000L;
                            // Preferences hold the rate as whole cents, so 50000.129 is stored as
                            // 5000012.
                            FileTransferActivity.putSharedPreferencesLong("btcRate",     (long)(100*App.btcRate));
                            FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);
                        }
                    } catch (Exception e) { // if exception occurs, keep the old value
                    }

                    // can we afford The "Buy" buttons? (only if Internet is reachable)
                    final long total = App.wallet.getTotal();
                    // Wallet amounts count units of 1e-12 of the priced coin, so at a rate of
                    // 50000 one dollar is 1e12/50000 = 20,000,000 units.
                    final double $1_btc_Rate = 1e12 / App.btcRate;
                    final long unitAmount = (long) $1_btc_Rate;
                    // The limit is one cent's worth: at a rate of 50000 it is 1e10/50000 = 200,000
                    // units.
                    final long limit      = (long) (1e10 / App.btcRate);
                    // With at least a cent available, every button becomes a buy button; coinValue
                    // stays all 0.0 on this path, so showTip takes the buy branch for each of
                    // them.
                    if (total >= limit) {
                        // yes, we can afford - show only "Buy" buttons
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A fixed tip button appears only if the total covers it: a total
                                // of 50,000,000 units at rate 50000 shows the 1 and 2 buttons but
                                // hides 5 and 10.
                                findViewById(R.id.tip1).setVisibility( total >= unitAmount*1 ? View.VISIBLE:View.GONE);
                                findViewById(R.id.tip2).setVisibility( total >= unitAmount*2 ? View.VISIBLE:View.GONE);
                                findViewById(R.id.tip5).setVisibility( total >= unitAmount*5 ? View.VISIBLE:View.GONE);
                                findViewById(R.id.tip10).setVisibility(total >= unitAmount*10? View.VISIBLE:View.GONE);
                                // Custom stays visible; its amount is checked against the total
                                // only after the user enters it.
                                findViewById(R.id.tipCustom).setVisibility(View.VISIBLE);
                            }
                        });
                        // Skips the offline binning below, which would otherwise overwrite the buy
                        // buttons' visibility and labels.
                        return;
                    }
                }

                // we either couldn't afford The "Buy" buttons or we're offline.
                // in any case: show only the cash we have in our wallet
                // check available coins
                for (int coinNo = 0; coinNo < App.wallet.cashCoins.size(); coinNo++) {
                    byte[] coin = App.wallet.cashCoins.get(coinNo);
                    // Converts the coin to dollars: 30,000,000 units at rate 50000 gives
                    // 1e-12*3e7*50000 = 1.5, which lands in the 2 bin.
                    double thisCoinValue = 1e-12 * Wallet.getCoinValue(coin) * App.btcRate;
                    long thisCoinShowTime = Wallet.getCoinShowTime(coin);
                    if (Wallet.getCoinState(coin) != 1 && thisCoinShowTime == 0) {   // skip coins in state 1 and coins that were already shown
                        // The bins are disjoint ranges (up to 1, 1 to 2, 2 to 5, 5 to 10, above
                        // 10). Each keeps its largest coin, and the strict comparison keeps the
                        // first of several equal coins, so at most one coin per bin is offered.
                        if (thisCoinValue <= 1 && thisCoinValue > coinValue[0]) { coinIndex[0] = coinNo; coinValue[0] = thisCoinValue; }
                        if (thisCoinValue <= 2 && thisCoinValue > 1 && thisCoinValue > coinValue[1]) { coinIndex[1] = coinNo; coinValue[1] = thisCoinValue; }
                        if (thisCoinValue <= 5 && thisCoinValue > 2 && thisCoinValue > coinValue[2]) { coinIndex[2] = coinNo; coinValue[2] = thisCoinValue; }
                        if (thisCoinValue <= 10 && thisCoinValue > 5 && thisCoinValue > coinValue[3]) { coinIndex[3] = coinNo; coinValue[3] = thisCoinValue; }
                        if (thisCoinValue > 10 && thisCoinValue > coinValue[4]) { coinIndex[4] = coinNo; coinValue[4] = thisCoinValue; } // for Custom, we use the same structure but set coinFixedValue[] = 0.0 so that we get the amount from the distinct amount that the user wants to transfer
                    }
                }

                // Views may only be touched on the UI thread, so the arrays filled above are read
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // activate tip buttons
                        int count = 0;
                        Button b1 = findViewById(R.id.tip1);
                        b1.setVisibility(coinValue[0] > 0 ? View.VISIBLE:View.GONE);
                        // Labels show the coin's real value with two decimals, so 1.5 becomes
                        // "1.50 $", not the bin's nominal amount.
                        if (coinValue[0] > 0) { b1.setText(String.format("%.2f $", coinValue[0])); count++; }
                        Button b2 = findViewById(R.id.tip2);
                        b2.setVisibility(coinValue[1] > 0 ? View.VISIBLE:View.GONE);
                        if (coinValue[1] > 0) { b2.setText(String.format("%.2f $", coinValue[1])); count++; }
                        Button b5 = findViewById(R.id.tip5);
                        b5.setVisibility(coinValue[2] > 0 ? View.VISIBLE:View.GONE);
                        if (coinValue[2] > 0) { b5.setText(String.format("%.2f $", coinValue[2])); count++; }
                        Button b10 = findViewById(R.id.tip10);
                        b10.setVisibility(coinValue[3] > 0 ? View.VISIBLE:View.GONE);
                        if (coinValue[3] > 0) { b10.setText(String.format("%.2f $", coinValue[3])); count++; }
                        Button bCust = findViewById(R.id.tipCustom);
                        bCust.setVisibility(coinValue[4] > 0 ? View.VISIBLE:View.GONE);
                        if (coinValue[4] > 0) { bCust.setText(String.format("%.2f $", coinValue[4])); count++; }
                        // With no spendable coin and no buy option the screen has nothing to
                        // offer, so it tells the user and closes.
                        if (count == 0) {
                            Toast.makeText(TipActivity.this, getString(R.string.noOfflineCash), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each button maps to its bin index, 0 to 4, in the shared arrays.
     */
    public void onTip1(View v) { showTip(0); }
    public void onTip2(View v) { showTip(1); }
    public void onTip5(View v) { showTip(2); }
    public void onTip10(View v) { showTip(3); }
    public void onTipCustom(View v) { showTip(4); }

    /**
     * Set while a purchase thread or the custom-amount dialog is active; it is reset when a
     * purchase ends or the dialog is answered, so the next tap can buy again.
     */
    boolean buyingInProgress;
    /**
     * basket is the bin index 0 to 4 passed by the onTip handlers.
     */
    public void showTip(int basket) {
        // if available, show this tip or buy a tip for this amount + distinct amount
        // if one buys a Tip, one gets already coin-back in one step - this is a request at the OmegaDollar-Server

        if (coinValue[basket] > 0) {    // if we have this coin...
            // we have a tip: get coin from coinIndex[] and start the Show Tip View/Activity
            final int i1 = coinIndex[basket];
            // The show time removes the coin from future bins, and save persists that mark.
            App.wallet.setCoinShowTime(i1); // mark coin with the time it is shown
            App.wallet.save();
            App.wallet.userHandlesCash = true;
            Intent coin = new Intent(this, CoinActivity.class);
            coin.putExtra("coin", App.wallet.cashCoins.get(i1));
            coin.putExtra("itIsATip", true);  // Flag for the Show Tip View/Activity
            // Makes onResume rebuild the bins once CoinActivity returns.
            needsReEvaluation = true;
            startActivity(coin);    // show the coin as Tip
        }
        else {
            //We haven't this tip to be in our wallet yet, so we try to buy it:
            if (buyingInProgress)
                return;
            else {
                // Claimed on the UI thread before the worker starts, so rapid further taps see it
                // and return.
                buyingInProgress = true;

                new Thread(new Runnable() { // Start the dialog/transaction thread
                    public void run() {

                        //get BTC-Rate to have accurate rate
                        try {
                            // Same request and parsing as in reEvaluate, but here it runs without
                            // the reachability check.
                            URL obj = new URL("https://api.coinbase.com/v2/prices/spot?currency=USD");
                            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
                            conn.setAllowUserInteraction(false);
                            conn.setInstanceFollowRedirects(true);
                            conn.setUseCaches(false);
                            conn.setConnectTimeout(7000);
                            conn.setReadTimeout(7000);
                            conn.setRequestMethod("GET");
                            conn.connect();
                            int responseCode = conn.getResponseCode();

                            BufferedReader in;
                            if (responseCode >= 400) {
                                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                            } else {
                                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            }
                            String inputLine;
                            StringBuilder response = new StringBuilder();
                            while((inputLine = in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            in.close();

                            if (responseCode == 200) {
                                JSONObject json = new JSONObject(response.toString());
                                JSONObject data = (JSONObject) json.get("data");
                                App.btcRate = Double.parseDouble(data.getString("amount"));
                                App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000L;
                                FileTransferActivity.putSharedPreferencesLong("btcRate", (long)(100*App.btcRate));
                                FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);
                            }
                        } catch (Exception e) { }  // if exception occurs, just keep the old rate

                        //build url for the cash request
                        Sodium s = new SodiumAndroid();
                        // bin2hex writes 64 hex characters for the 32-byte public key plus a
                        // terminating zero, hence 65 bytes, of which only the first 64 form the
                        // wallet parameter.
                        byte[] url = new byte[65];
                        s.sodium_bin2hex(url, 65, App.wallet.pubKey, 32);
                        String coinUrl = "https://cash-service.example/coinage/getcash.php?wallet=" + new String(url, 0, 64);

                        // The request body is one type byte followed by the 8-byte big-endian
                        // amount, 9 bytes in all.
                        ByteBuffer b = ByteBuffer.allocate(9);
                        b.order(ByteOrder.BIG_ENDIAN);

                        // Converts dollars to units: 5 dollars at rate 50000 gives 5e12/50000 =
                        // 100,000,000. A custom bin with no amount yet gives 0.
                        final long value = (long)((1e12 * coinFixedValue[basket]) / App.btcRate);

                        if (value == 0) {
                            // custom value was selected but we need to ask the user by how much
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final EditText edittext = new EditText(TipActivity.this);
                                    // Only digits and both decimal separators can be typed; the
                                    // text is parsed with the default locale on OK.
                                    edittext.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                                    AlertDialog.Builder alert = new AlertDialog.Builder(TipActivity.this);
                                    alert.setTitle(TipActivity.this.getString(R.string.tip))
                                            .setMessage("$")
                                            .setView(edittext)
                                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Cancel ends the purchase attempt without buying.
                                                    buyingInProgress = false;
                                                }
                                            })
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    coinFixedValue[4] = 0.0;
                                                    NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                                                    try {
                                                        // NumberFormat.parse reads the leading number and
                                                        // ignores what follows; in a locale with comma
                                                        // decimals, "2,5" yields 2.5.
                                                        Number number = format.parse(edittext.getText().toString());
                                                        coinFixedValue[4] = number.doubleValue();
                                                    } catch (Exception e) {
                                                        // invalid input keeps the value at 0.0, which brings the dialog up again
                                                    }
                                                    // Released before re-entering showTip, whose guard
                                                    // would otherwise return at once.
                                                    buyingInProgress = false;
                                                    // Re-enters showTip(4): with a parsed amount the
                                                    // price checks run, and with 0.0 the dialog appears
                                                    // again.
                                                    onTipCustom(null);
                                                }
                                            });
                                    Dialog dialog = alert.create();
                                    dialog.show();
                                    App.fixDlgStyle(dialog);
                                }
                            });
                            // Returns with buyingInProgress still set; the dialog buttons release
                            // it.
                            return;
                        }
                        else if (value > App.wallet.getTotal()) {
                            // not enough credit; a custom amount is asked for anew next time
                            buyingInProgress = false;
                            // Only the custom bin clears its amount; the fixed bins keep theirs.
                            if (basket == 4) coinFixedValue[4] = 0.0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TipActivity.this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        // it might be that the price is higher than rounded
                        else if ((value+1)*1e-12*App.btcRate < 0.01f) {
                            // tip is too small; a custom amount is asked for anew next time
                            buyingInProgress = false;
                            if (basket == 4) coinFixedValue[4] = 0.0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TipActivity.this, getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }

                        // show hint in case of buy
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TipActivity.this);
                        // The confirmation showing the dollar amount is asked only until the user
                        // first accepts, because the flag is stored only on a yes.
                        if (!settings.getBoolean("tipBuyHintShown",false)) {
                            String v = String.format("%.2f", 1e-12*value*App.btcRate);
                            // Any answer other than 1 aborts the purchase and forgets a custom
                            // amount.
                            if (ToastActivity.YesNoMessageBox(TipActivity.this.getString(R.string.tipBuyHint).replace("%DOLLAR%", v)) != 1) {
                                coinFixedValue[4] = 0.0;
                                buyingInProgress = false;
                                return;
                            }
                            settings.edit().putBoolean("tipBuyHintShown", true).apply();
                        }
                        // request to buy a tip
                        b.put((byte)1);
                        b.putLong(value);
                        url = b.array();
                        byte[] data = App.wallet.dataPlusWallet4Coinage(url);

                        try {
                            App.HttpsResponse coin = Wallet.SendCoinageHttpsRequest(coinUrl, data);
                            if (coin.statusCode == 200) {
                                // A reply must be longer than the 24-byte nonce plus the 16-byte
                                // authentication tag that crypto_box adds, or there is nothing to
                                // decrypt.
                                if (coin.retData.length > 40) {
                                    byte[] nonce = Arrays.copyOf(coin.retData, 24);
                                    byte[] msg = Arrays.copyOfRange(coin.retData, 24, coin.retData.length);
                                    // crypto_box_open_easy strips the 16-byte tag, so the
                                    // plaintext is 16 bytes shorter than msg.
                                    byte[] decrypted = new byte[msg.length - 16];
                                    // Decrypts with the coinage server's public key and the
                                    // wallet's private key; a result other than 0 means the reply
                                    // failed authentication, and the purchase counts as failed.
                                    if (s.crypto_box_open_easy(decrypted, msg, msg.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                        // The first 16 plaintext bytes are passed as tan to
                                        // transactionStarted.
                                        byte[] tan = Arrays.copyOfRange(decrypted, 0, 16);

                                        // assemble the cash coin from the decrypted reply
                                        byte[] tip = new byte[Wallet.CASHCOINSIZE];
                                        // The coin is built from the plaintext after the tan:
                                        // COINSIZE bytes from offset 16, then pieces from offsets
                                        // 32, 40, 16 and 48 placed back to back, filling
                                        // COINSIZE+48 bytes of the buffer.
                                        System.arraycopy(decrypted,16,tip,0,Wallet.COINSIZE);
                                        System.arraycopy(decrypted,16+16,tip,Wallet.COINSIZE,8);
                                        System.arraycopy(decrypted,24+16,tip,Wallet.COINSIZE+8,8);
                                        System.arraycopy(decrypted,16,tip,Wallet.COINSIZE+16,16);
                                        System.arraycopy(decrypted,16+32,tip,Wallet.COINSIZE+32,16);

                                        ArrayList<byte[]> newcoins = new ArrayList<>();
                                        newcoins.add(tip);
                                        final String purpose = getString(R.string.cashBought);

                                        // optional coins (we normally do not get them but here we implement them too in operability):

                                        ArrayList<byte[]> oldcoins = new ArrayList<>();

                                        // Any further whole coins in the reply become oldcoins.
                                        // The count subtracts the 16-byte tag, the 16-byte tan and
                                        // the first coin, so a reply holding exactly one coin
                                        // yields zero.
                                        for (int i=0; i<(msg.length-32-Wallet.COINSIZE)/Wallet.COINSIZE; i++) {
                                            oldcoins.add(Arrays.copyOfRange(decrypted, 16 + (i+1)*Wallet.COINSIZE, 16 + (i+2)*Wallet.COINSIZE));
                                        }

                                        // now get all the stuff started
                                        if (App.wallet.transactionStarted(5, tan, null, oldcoins,
                                                newcoins, null, null, purpose, 0)) {
                                            // The bought coin is shown only if the transaction
                                            // also finishes; otherwise control falls through to
                                            // the failure toast.
                                            if (App.wallet.tryFinishingTransaction(false)) {
                                                buyingInProgress = false;
                                                needsReEvaluation = true;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The new coin is taken as the last entry of
                                                        // cashCoins and is marked shown before it is opened
                                                        // as a tip.
                                                        int j = App.wallet.cashCoins.size() - 1;
                                                        App.wallet.setCoinShowTime(j); // mark coin with the time it is shown
                                                        App.wallet.save();
                                                        App.wallet.userHandlesCash = true;
                                                        Intent coin = new Intent(TipActivity.this, CoinActivity.class);
                                                        coin.putExtra("coin", App.wallet.cashCoins.get(j));
                                                        coin.putExtra("itIsATip", true);
                                                        startActivity(coin);    // show the coin as Tip
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //buy was unsuccessful.
                        }

                        //buy was unsuccessful.
                        buyingInProgress = false;
                        // Every unsuccessful path ends here with a toast, including a non-200
                        // status, a short reply, failed decryption, an unstarted or unfinished
                        // transaction, or an exception.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TipActivity.this, getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press closes the screen; repeated key events while the key is held go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // back key closes this screen
            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
