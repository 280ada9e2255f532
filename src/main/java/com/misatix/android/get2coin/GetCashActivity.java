/*
 * Lets the user withdraw one to five cash coins of a chosen amount from the wallet and sends the
 * request to the coinage server. onCreate picks the display format and unit factors for the
 * currency, and two linked amount fields keep exactValue-style state in exactOmegaValue in
 * smallest units, using autoChange to stop the watchers from feeding each other. onConfirm checks
 * the amount, coin count, pending state and credit, then shows a confirmation dialog. Confirming
 * starts a background thread that sends the count and amount, decrypts the reply, splits it into
 * cash coins and change coins, and hands them to the wallet as a transaction before the UI thread
 * refreshes.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.SodiumAndroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class GetCashActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * mainFactor converts smallest units to display units and reziFactor converts back; each is
     * the inverse of the other.
     */
    private String mainFormat;
    private double mainFactor, reziFactor;
    /**
     * 0 selects the first currency with a rate-linked dollar field; any other value uses the "$"
     * format and hides that field.
     */
    int mCurrency = 0;
    /**
     * Set while code writes into one amount field, so the other field's watcher skips recomputing
     * and the two do not loop.
     */
    boolean autoChange = false;
    /**
     * Amount per coin in smallest units, written by both watchers and by the credit check in
     * onConfirm; onConfirm sends this value, not the parsed text.
     */
    long exactOmegaValue = 0;
    /**
     * Blocks a second server request while one is running.
     */
    boolean buyingInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        mCurrency = data.getIntExtra("currency", 0);
        setContentView(R.layout.get_coins);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Example: for currency 0, 1 smallest unit displays as 0.000000000001, and 1.5 typed
        // becomes 1 500 000 000 000 units; otherwise 1.5 becomes 1 500 000 units.
        if (mCurrency == 0) {
            mainFormat = "%.8f \u20bf";
            mainFactor = 0.000000000001;
            reziFactor = 1000000000000.0;
        } else {
            mainFormat = "%.2f $";
            mainFactor = 0.000001;
            reziFactor = 1000000.0;
        }
        updateWallet();
        EditText et = findViewById(R.id.omegaAmount);
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The separator is normalized first; the edit this makes fires the watcher again
                // before the rest runs.
                App.fixSeparator(s);
                if (!autoChange) {
                    autoChange = true;
                    NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
                    double omegaAmount;
                    try {
                        omegaAmount = numberFormat.parse(s.toString()).doubleValue();
                    } catch (Exception pex) {
                        omegaAmount = 0.0;
                    }
                    // Unparsable or empty text counts as 0, and the cast truncates any fraction of
                    // a smallest unit.
                    exactOmegaValue = (long)(omegaAmount*reziFactor);
                    EditText et2 = findViewById(R.id.dollarAmount);
                    // The dollar field is refreshed from btcRate even when that field is hidden
                    // for currency 1.
                    omegaAmount *= App.btcRate;
                    et2.setText(String.format("%.2f", omegaAmount));
                    autoChange = false;
                }
            }
        });
        TextView laSim = findViewById(R.id.simLabel);
        laSim.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);
        et = findViewById(R.id.dollarAmount);
        et.setVisibility(mCurrency == 0? View.VISIBLE : View.GONE);
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                App.fixSeparator(s);
                if (!autoChange) {
                    autoChange = true;
                    NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
                    double dollarAmount;
                    try {
                        dollarAmount = numberFormat.parse(s.toString()).doubleValue();
                    } catch (Exception pex) {
                        dollarAmount = 0.0;
                    }
                    // Example: 1.00 typed with a btcRate of 50000 gives 1e12 * 1 / 50000 = 20 000
                    // 000 units, and the other field shows 0.00002000.
                    exactOmegaValue = (long)(reziFactor*dollarAmount/App.btcRate);
                    EditText et2 = findViewById(R.id.omegaAmount);
                    dollarAmount /= App.btcRate;
                    et2.setText(String.format("%.8f", dollarAmount));
                    autoChange = false;
                }
            }
        });
        // Setting the initial 1.00 fires the matching watcher, which fills exactOmegaValue and the
        // other field before the user types anything.
        if (mCurrency == 0)
            et.setText(String.format("%.2f", 1.0f));
        else
            ((EditText) findViewById(R.id.omegaAmount)).setText(String.format("%.2f", 1.0f));
    }

    void updateWallet() {
        TextView tvCredit = findViewById(R.id.creditLabel);
        // Shows the wallet total for this currency in display units, and below it either its
        // dollar value with the rate's date and time or its weight in grams from goldRate.
        tvCredit.setText(String.format(mainFormat,
                App.wallet.getTotal(mCurrency)*mainFactor));
        long btcRateTime = App.btcRateTime;
        java.sql.Date datUsd = new java.sql.Date(btcRateTime);
        String dateText = DateFormat.getDateFormat(this).format(datUsd);
        String creditDateText = dateText + " " + DateFormat.getTimeFormat(this).format(datUsd);
        tvCredit = findViewById(R.id.creditUSD);
        if (mCurrency == 0)
            tvCredit.setText(String.format("%.2f $ (%s)",
                    App.wallet.getTotal(mCurrency)*mainFactor*App.btcRate,
                    creditDateText));
        else
            tvCredit.setText(String.format("%.3f g",
                    App.wallet.getTotal(mCurrency)*mainFactor/App.goldRate));
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    public void onConfirm(View v) {
        EditText etDollar = findViewById(R.id.dollarAmount);
        EditText etOmega = findViewById(R.id.omegaAmount);
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        double amount;
        try {
            // For currency 0 the minimum is checked against the dollar field; otherwise it is
            // checked against the amount field.
            EditText et = etDollar;
            if (mCurrency != 0)
                et = etOmega;
            amount = numberFormat.parse(et.getText().toString()).doubleValue();
        } catch (Exception pex) {
            amount = 0.0;
        }
        // Amounts below 0.01 are reset to 0.01 in the field that was read, which also recomputes
        // exactOmegaValue through its watcher.
        if (amount < 0.01) {
            (mCurrency != 0 ? etOmega : etDollar).setText(String.format("%.2f", 0.01));
            Toast.makeText(this, getString(R.string.amountTooSmall),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        EditText etCashCount = findViewById(R.id.coinCount);
        int cashcount;
        try {
            cashcount = Integer.parseInt(etCashCount.getText().toString());
        } catch (Exception ex) { cashcount = 0; }
        // The coin count must lie in 1..5; text out of range or unparsable is replaced by the
        // nearest limit and the request stops.
        if (cashcount < 1) {
            etCashCount.setText(String.format("%d", 1));
            Toast.makeText(this, getString(R.string.withdraw5Coins),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (cashcount > 5) {
            etCashCount.setText(String.format("%d", 5));
            Toast.makeText(this, getString(R.string.withdraw5Coins),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        long oAmount = exactOmegaValue;
        // No new withdrawal starts while the wallet has a pending transaction.
        if (App.wallet.pending_type > 0) {
            Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: total 10 units, 3 per coin, 5 coins needs 15, so the count is cut to 10 / 3 =
        // 3; with 12 per coin the per-coin amount drops to 10 / 5 = 2 instead. Either way the user
        // must confirm again.
        if (oAmount*cashcount > App.wallet.getTotal(mCurrency)) {
            Toast.makeText(this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            if (oAmount <= App.wallet.getTotal(mCurrency)) {
                cashcount = (int)(App.wallet.getTotal(mCurrency)/oAmount);
                etCashCount.setText(String.format("%d", cashcount));
            } else {
                exactOmegaValue = App.wallet.getTotal(mCurrency)/cashcount;
                // autoChange is raised so the two setText calls below do not let the watchers
                // overwrite the recomputed exactOmegaValue.
                autoChange = true;
                if (mCurrency == 0) {
                    etOmega.setText(String.format("%.8f", exactOmegaValue * mainFactor));
                } else {
                    etOmega.setText(String.format("%.2f", exactOmegaValue * mainFactor));
                }
                etDollar.setText(String.format("%.2f", exactOmegaValue * mainFactor * App.btcRate));
                autoChange = false;
            }
            return;
        }
        final Context mainContext = this;
        final long finalOValue = oAmount;
        final int finalCashcount = cashcount;
        AlertDialog.Builder builder = new AlertDialog.Builder(mainContext);
        builder.setTitle(R.string.confirm);
        builder.setIcon(R.mipmap.ic_launcher);
        String crdit = getString(R.string.receiver) + ": ";
        crdit += getString(R.string.you) + "\n";
        // The dialog shows the total over all coins, not the per-coin amount.
        crdit += String.format(mainFormat, finalOValue*mainFactor*finalCashcount);
        if (mCurrency == 0)
            crdit += String.format(" (~%.2f $)", finalOValue * mainFactor * finalCashcount * App.btcRate);
        else
            crdit += String.format(" (~%.3f g)", finalOValue * mainFactor * finalCashcount / App.goldRate);
        builder.setMessage(crdit);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The wallet's 32-byte public key is hex-encoded into 64 characters plus a
                // terminator slot, and only those 64 characters go into the query string.
                SodiumAndroid sodium = new SodiumAndroid();
                byte[] hexKey = new byte[32*2+1];
                sodium.sodium_bin2hex(hexKey, hexKey.length, App.wallet.pubKey, 32);
                final String urlStringReq = "https://api.example/coinage/getcash.php?wallet=" + new String(hexKey, 0, 32*2)
                        + "&currency=" + mCurrency;
                // A repeated OK tap while a request runs does nothing.
                if (buyingInProgress)
                    return;
                buyingInProgress = true;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Request body is 9 bytes: the coin count as one byte, then the per-coin
                        // amount as a big-endian long, wrapped by the wallet before sending.
                        ByteBuffer bb = ByteBuffer.allocate(1 + Long.BYTES);
                        bb.order(ByteOrder.BIG_ENDIAN);
                        bb.put((byte)finalCashcount);
                        bb.putLong(finalOValue);
                        byte[] retdata = App.wallet.dataPlusWallet4Coinage(bb.array());
                        try {
                            App.HttpsResponse response = Wallet.SendCoinageHttpsRequest(urlStringReq, retdata);
                            // reply: 24-byte nonce followed by the box (16-byte MAC + payload)
                            if (response.statusCode == 200 && response.retData.length > 24 + 16) {
                                // The first 24 bytes are the nonce; the rest is the box, whose
                                // plaintext is 16 bytes shorter.
                                byte[] nonce = Arrays.copyOf(response.retData, 24);
                                byte[] encData = Arrays.copyOfRange(response.retData, 24, response.retData.length);
                                byte[] data = new byte[encData.length - 16];
                                // crypto_box_open_easy returns 0 only when the box checks out with
                                // the server's public key and the wallet's private key.
                                if (sodium.crypto_box_open_easy(data, encData, encData.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                    // The first 16 plaintext bytes form the transaction key;
                                    // cash-coin records start right after them.
                                    byte[] key = Arrays.copyOfRange(data, 0, 16);
                                    ArrayList<byte[]> cashcoins = new ArrayList<>();
                                    // Each cash coin is assembled from the i-th COINSIZE-byte
                                    // record: the whole record, then two 8-byte and two 16-byte
                                    // slices of it (from record offsets 16, 24, 0 and 32) appended
                                    // after it.
                                    for (int i = 0; i < finalCashcount; ++i) {
                                        byte[] cashcoin = new byte[Wallet.CASHCOINSIZE];
                                        System.arraycopy(data, 16+i* Wallet.COINSIZE, cashcoin, 0, Wallet.COINSIZE);
                                        System.arraycopy(data, 16+16+i* Wallet.COINSIZE, cashcoin, Wallet.COINSIZE, 8);
                                        System.arraycopy(data, 24+16+i* Wallet.COINSIZE, cashcoin, Wallet.COINSIZE+8, 8);
                                        System.arraycopy(data, 16+i* Wallet.COINSIZE, cashcoin, Wallet.COINSIZE+16, 16);
                                        System.arraycopy(data, 32+16+i* Wallet.COINSIZE, cashcoin, Wallet.COINSIZE+32, 16);
                                        cashcoins.add(cashcoin);
                                    }
                                    ArrayList<byte[]> coins = new ArrayList<>();
                                    // Whole COINSIZE records after the cash-coin records are taken
                                    // as regular coins; a trailing partial record is dropped by
                                    // the integer division.
                                    for (int i = 0; i < (data.length - 16 - finalCashcount*Wallet.COINSIZE)/Wallet.COINSIZE; ++i)
                                        coins.add(Arrays.copyOfRange(data, 16+(i+finalCashcount)*Wallet.COINSIZE, 16+(i+finalCashcount+1)*Wallet.COINSIZE));
                                    String msg = getString(R.string.cashBought);

                                    // Type 5 marks this transaction; success needs both starting
                                    // it and finishing it.
                                    if (App.wallet.transactionStarted(5, key, null, coins, cashcoins, null, null, msg, mCurrency)
                                            && App.wallet.tryFinishingTransaction(false)) {
                                        buyingInProgress = false;
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(mainContext, getString(R.string.cashReceived), Toast.LENGTH_SHORT).show();
                                                updateWallet();
                                            }
                                        });
                                        // The activity closes right after posting the toast and
                                        // wallet refresh, so the toast uses the saved context.
                                        finish();
                                        return;
                                    }
                                    buyingInProgress = false;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(mainContext, getString(R.string.transactionFailed),
                                                    Toast.LENGTH_SHORT).show();
                                            updateWallet();
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                        }
                        buyingInProgress = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mainContext, getString(R.string.transactionNotPossible),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                t.start();
            }
        });
        AlertDialog dlgAlert = builder.create();
        dlgAlert.show();
        App.fixDlgStyle(dlgAlert);
    }

    public void onCancel(View v) {
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Hides the keyboard whenever an amount field loses focus.
            InputMethodManager imm =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
