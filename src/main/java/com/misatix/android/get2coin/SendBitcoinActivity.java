/*
 * Lets the user pay a bitcoin address from the wallet. An amount typed in bitcoin or dollars is
 * mirrored into the other field and held in exactOmegaValue at 1e12 units per bitcoin. With a
 * Base58 or Bech32 address and a positive amount, checkFee posts the address, amount and remainder
 * to a server off the main thread and fills the fee spinner, keeping the raw entries in
 * mTargetFees. onPayNow rounds the amount, adds the chosen fee, asks for confirmation and sends
 * the order. Its encrypted reply yields coins that are recorded as a wallet transaction. Addresses
 * may also come from scanned or passed-in bitcoin: URIs.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the focus listener of all four text fields, so onFocusChange below runs for each
 * of them.
 */
public class SendBitcoinActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Set while the code writes a value into one amount field, so the other field's watcher
     * returns at once instead of converting back and overwriting what the user typed.
     */
    private boolean autoChange;
    /**
     * Raw "fee:target" strings from the last fee reply. Entry i belongs to spinner position i+1,
     * since position 0 is a header. The list is emptied whenever the amount changes, which makes
     * onPayNow fetch fees again.
     */
    private ArrayList<String> mTargetFees = new ArrayList<String>();
    /**
     * Confirmation target parsed from the chosen entry. It is 0 when nothing is chosen or the
     * entry fails to parse, and it is sent as one byte in the payment message.
     */
    private int mConfirmTarget = 0;
    /**
     * Fee of the chosen entry in bitcoin, as the server sent it; 0 means there is no usable fee,
     * and onPayNow stops.
     */
    private double mFee = 0;
    /**
     * Amount to send at 1e12 units per bitcoin, derived from whichever amount field was edited
     * last; 0.5 bitcoin gives about 5e11. The fee check and the payment read it, and several paths
     * clamp it to the wallet total.
     */
    long exactOmegaValue = 0;
    /**
     * Address kept across onStop and onResume. It is static, so it also outlives this activity
     * instance, and handleScannedQRCode sets it too.
     */
    private static String mBtcAddress;
    /**
     * True while a fee check is in flight, so further checkFee calls return at once. Each return
     * path in checkFee, including those in its background thread, resets it.
     */
    static boolean checkRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_bitcoin);

        // show back arrow in app bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        final EditText bitcoinAmount = findViewById(R.id.bitcoinAmount);
        bitcoinAmount.setOnFocusChangeListener(this);
        bitcoinAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // use "." as decimal separator in any case
                App.fixSeparator(editable);

                try {
                    // The guard comes after fixSeparator, so a programmatic write still gets its
                    // separator fixed but is not converted back.
                    if (autoChange) {
                        return;
                    }
                    autoChange = true;
                    NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
                    double bitcoinValue = 0;

                    try {
                        // Unparseable or empty text leaves the value at 0, which later hides the
                        // pay button.
                        bitcoinValue = f.parse(editable.toString()).doubleValue();
                    } catch (Exception ignored) {
                    }

                    // Bitcoin to internal units: 0.001 becomes about 1e9. The dollar field gets
                    // the value times App.btcRate with two decimals, so 0.001 at a rate of 30000
                    // shows 30.00.
                    exactOmegaValue = (long) (1e12f * bitcoinValue);
                    ((EditText) findViewById(R.id.dollarAmount)).setText(String.format("%.2f", bitcoinValue * App.btcRate));
                    // Any earlier fee list was quoted for another amount, so it and the chosen fee
                    // are dropped. autoChange is cleared here, before the address check, so the
                    // early return below cannot leave it set.
                    mTargetFees.clear();
                    mConfirmTarget = 0;
                    mFee = 0;
                    autoChange = false;
                    Button button = findViewById(R.id.payNowButton);
                    EditText btcAddress = findViewById(R.id.btcAddress);
                    // Without a Base58 or Bech32 address, the button and spinner are left
                    // untouched.
                    if (!Wallet.isBase58Address(btcAddress.getText().toString()) && !Wallet.isBech32Address(btcAddress.getText().toString()))
                        return;   // wait for valid address
                    button.setVisibility(exactOmegaValue > 0 ? View.VISIBLE : View.GONE);
                    button.setText(R.string.expectedFee);
                    Spinner feeChoice = findViewById(R.id.feeChoice);
                    // The spinner is emptied and disabled, so a new fee list must be fetched
                    // before paying.
                    feeChoice.setAdapter(null);
                    feeChoice.setEnabled(false);
                } catch (NumberFormatException ignored) {
                    autoChange = false;
                }
            }
        });
        final EditText dollarAmount = findViewById(R.id.dollarAmount);
        dollarAmount.setOnFocusChangeListener(this);
        dollarAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // use "." as decimal separator in any case
                App.fixSeparator(editable);

                try {
                    if (autoChange) {
                        return;
                    }
                    autoChange = true;
                    NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
                    double dollarValue = 0;

                    try {

                        dollarValue = f.parse(editable.toString()).doubleValue();
                    } catch (Exception ignored) {
                    }

                    // Dollars to units by dividing by App.btcRate: 30 dollars at a rate of 30000
                    // is 0.001 bitcoin, about 1e9 units, shown with eight decimals in the bitcoin
                    // field.
                    exactOmegaValue = (long) (1e12f * dollarValue / App.btcRate);
                    ((EditText) findViewById(R.id.bitcoinAmount)).setText(String.format("%.8f", dollarValue / App.btcRate));
                    // Same reset and address check as in the bitcoin watcher.
                    mTargetFees.clear();
                    mConfirmTarget = 0;
                    mFee = 0;
                    autoChange = false;
                    Button button = findViewById(R.id.payNowButton);
                    EditText btcAddress = findViewById(R.id.btcAddress);
                    if (!Wallet.isBase58Address(btcAddress.getText().toString()) && !Wallet.isBech32Address(btcAddress.getText().toString()))
                        return;   // wait for valid address
                    button.setVisibility(exactOmegaValue > 0 ? View.VISIBLE : View.GONE);
                    button.setText(R.string.expectedFee);
                    Spinner feeChoice = findViewById(R.id.feeChoice);
                    feeChoice.setAdapter(null);
                    feeChoice.setEnabled(false);
                } catch (NumberFormatException ignored) {
                    autoChange = false;
                }
            }
        });

        EditText btcAddress = findViewById(R.id.btcAddress);
        btcAddress.setOnFocusChangeListener(this);
        btcAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any address edit re-evaluates fees, but only once an amount has been entered.
                // This includes the clearing in onStop and the restore in onResume.
                if (exactOmegaValue > 0)    // update fees
                    updateFeeAndButton();
            }
        });

        final Spinner feeChoice = findViewById(R.id.feeChoice);
        // Starts with a single disabled placeholder entry asking for an address; real options
        // arrive from checkFee.
        feeChoice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Arrays.asList(getString(R.string.scanEnterAddress))));
        feeChoice.setEnabled(false);
        feeChoice.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Button button = findViewById(R.id.payNowButton);
                // Position 0 is the expectedFee header, so position p reads mTargetFees entry p-1.
                if (position > 0) {
                    // The entry "0.0001:6" gives a fee of 0.0001 bitcoin and a target of 6. A
                    // malformed entry lands in the catch, which clears both.
                    String[] feeTime = mTargetFees.get(position - 1).split(":");
                    try {
                        mConfirmTarget = Integer.parseInt(feeTime[1]);
                        mFee = Double.parseDouble(feeTime[0]);
                        // amount plus fee must not exceed the total
                        if (Math.round(mFee * 1e12f) + exactOmegaValue > App.wallet.getTotal()) {
                            exactOmegaValue = App.wallet.getTotal() - Math.round(mFee * 1e12f);
                            feeChoice.setAdapter(null);
                            feeChoice.setEnabled(false);
                            autoChange = true;
                            bitcoinAmount.setText(String.format("%.8f", App.wallet.getTotal() * 1e-12 - mFee));
                            dollarAmount.setText(String.format("%.2f", (App.wallet.getTotal() * 1e-12 - mFee) * App.btcRate));
                            autoChange = false;
                            button.setText(R.string.expectedFee);
                            Toast.makeText(SendBitcoinActivity.this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
                            // The old fee list was quoted for the larger amount, so the spinner is
                            // cleared and fees are fetched again for the reduced one.
                            checkFee();
                        } else {
                            button.setText(R.string.payNow);
                        }
                    } catch (Exception ignored) {
                        mConfirmTarget = 0;
                        mFee = 0;
                        button.setText(R.string.expectedFee);
                    }
                } else
                    button.setText(R.string.expectedFee);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection there is no fee, so onPayNow will not proceed.
                mConfirmTarget = 0;
                mFee = 0;
            }
        });

        EditText myDescription = findViewById(R.id.myDescription);
        myDescription.setOnFocusChangeListener(this);
        // A QR string can also arrive as an intent extra. It is removed before processing, so a
        // recreated activity, which gets the same intent, does not handle it twice.
        String qrString = getIntent().getStringExtra("qrString");
        if (qrString != null) {
            // remove extras as now processed
            getIntent().replaceExtras(new Bundle());
            handleScannedQRCode(qrString);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the address saved by onStop. Setting it fires the address watcher, which
        // fetches fees again when an amount is present.
        EditText btcAddress = findViewById(R.id.btcAddress);
        if (mBtcAddress != null)
            btcAddress.setText(mBtcAddress);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EditText btcAddress = findViewById(R.id.btcAddress);
        // The address is saved in the static field and the field is cleared. Clearing fires the
        // address watcher, which, with a positive amount, empties the spinner and hides the pay
        // button.
        mBtcAddress = btcAddress.getText().toString();
        btcAddress.setText("");
    }

    // fetch fee options for the current address and amount from the server
    void checkFee() {
        // Only one request runs at a time; a call made while one is running is dropped, not
        // queued.
        if (checkRunning)
            return;
        checkRunning = true;
        // create wallet request
        SodiumAndroid sodium = new SodiumAndroid();
        // libsodium writes 64 hex characters for the 32-byte public key plus a terminating zero,
        // hence 65 bytes, of which the first 64 form the wallet parameter.
        byte[] walletHex = new byte[65];
        sodium.sodium_bin2hex(walletHex, 65, App.wallet.pubKey, 32);
        String wallet = new String(walletHex, 0, 64);
        final String url = "https://payments.example/coinage/getbtcfee.php?wallet=" + wallet;
        final Button button = findViewById(R.id.payNowButton);
        final Spinner feeChoice = findViewById(R.id.feeChoice);
        // A zero amount has no fee to quote, so the spinner is cleared, the button hidden and the
        // flag reset before returning.
        if (exactOmegaValue == 0) {
            feeChoice.setAdapter(null);
            feeChoice.setEnabled(false);
            Toast.makeText(SendBitcoinActivity.this, getText(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
            checkRunning = false;
            button.setVisibility(View.GONE);
            return;
        }
        // An amount above the wallet total is clamped to the total and no request is sent. The
        // user sees the new amount and must trigger the check again.
        if (exactOmegaValue > App.wallet.getTotal()) {
            feeChoice.setAdapter(null);
            feeChoice.setEnabled(false);
            exactOmegaValue = App.wallet.getTotal();
            // run on ui thread
            Handler uiHandler = new Handler(App.getContext().getMainLooper());
            Runnable uiRunnable = new Runnable() {

                @Override
                public void run() {
                    autoChange = true;
                    EditText bitcoinAmount = findViewById(R.id.bitcoinAmount);
                    EditText dollarAmount = findViewById(R.id.dollarAmount);
                    bitcoinAmount.setText(String.format("%.8f", App.wallet.getTotal() * 1e-12));
                    dollarAmount.setText(String.format("%.2f", App.wallet.getTotal() * 1e-12 * App.btcRate));
                    autoChange = false;
                }
            };
            uiHandler.post(uiRunnable);
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.expectedFee);
            Toast.makeText(SendBitcoinActivity.this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            checkRunning = false;
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.expectedFee);
        // request body: address:amount:remaining
        final String body = String.format(Locale.US, "%s:%.8f:%.8f",
                ((EditText) findViewById(R.id.btcAddress)).getText().toString(),
                exactOmegaValue * 1e-12,
                (App.wallet.getTotal() - exactOmegaValue) * 1e-12);
        // Network work runs off the main thread, and the UI changes are handed back through
        // runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // If the reachability check fails, the spinner stays empty and disabled and no
                    // message is shown.
                    if (!XMPPTransfer.isInternetReachable(false, true)) {
                        checkRunning = false;
                        return;
                    }
                    App.HttpsResponse r = Wallet.SendCoinageHttpsRequest(url, body.getBytes(StandardCharsets.UTF_8));
                    if (r.statusCode == 200 && r.retData.length > 0) {
                        final String fees = new String(r.retData, StandardCharsets.UTF_8);
                        // The reply is a ";"-separated list of "fee:target" entries, with the fee
                        // in bitcoin.
                        String[] feeArray = fees.split(";");

                        final List<String> spinnerList = new ArrayList<String>();
                        spinnerList.add(getString(R.string.expectedFee));
                        // The list is rebuilt in the same order as spinnerList after its header,
                        // so spinner positions minus one index it; the UI thread takes it over
                        // with the spinner's adapter.
                        final ArrayList<String> targetFees = new ArrayList<String>();
                        for (String feeTime : feeArray) {
                            targetFees.add(feeTime);
                            String[] feeArray2 = feeTime.split(":");
                            int confirmTarget = 0;
                            double precFeeValue = 0.0;
                            try {
                                confirmTarget = Integer.parseInt(feeArray2[1]);
                                precFeeValue = Double.parseDouble(feeArray2[0]);
                            } catch (NumberFormatException ignored) {
                                confirmTarget = 0;
                            }
                            // The shown delay is the target plus a third of it in integer math, so
                            // 6 gives 8, shown as "~8h". An entry whose numbers fail to parse
                            // shows 0h. The fee is shown in dollars, so 0.0001 at a rate of 30000
                            // reads "+ ~$3.00".
                            int realDelay = confirmTarget + confirmTarget / 3;
                            spinnerList.add(String.format(Locale.US, "+ ~$%.2f (~%dh)", precFeeValue * App.btcRate, realDelay));
                        }
                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(SendBitcoinActivity.this, android.R.layout.simple_spinner_item, spinnerList);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // mTargetFees is replaced on the UI thread together with the
                                // adapter, so the selection listener reads a list that matches the
                                // adapter just set.
                                mTargetFees = targetFees;
                                feeChoice.setAdapter(adapter);
                                feeChoice.setEnabled(true);
                                // expand feeChoice
                                feeChoice.performClick();
                                checkRunning = false;
                            }
                        });
                    } else {
                        checkRunning = false;
                    }
                } catch (Exception ignored) {
                    checkRunning = false;
                }
            }
        }).start();
    }

    /**
     * Clears any fee options first. It then either shows the address prompt and hides the pay
     * button, or, for a valid address and a positive amount, starts checkFee. It is called from
     * the address watcher and after a QR scan.
     */
    public void updateFeeAndButton() {
        // no fee without valid address
        final Spinner feeChoice = findViewById(R.id.feeChoice);
        final Button button = findViewById(R.id.payNowButton);
        EditText btcAddress = findViewById(R.id.btcAddress);
        feeChoice.setAdapter(null);
        feeChoice.setEnabled(false);
        if (!Wallet.isBase58Address(btcAddress.getText().toString()) && !Wallet.isBech32Address(btcAddress.getText().toString())) {
            feeChoice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Arrays.asList(getString(R.string.scanEnterAddress))));
            button.setVisibility(View.GONE);
            return;
        }
        // we have a valid btc address and something to send -> get fees from server
        if (exactOmegaValue > 0)
            checkFee();
    }

    /**
     * Accepts a bare address or a bitcoin: URI. For
     * bitcoin:<address>?amount=0.001&message=Hi%20there it fills the amount with 0.00100000, the
     * description with "Hi there" and the address field with the part before "?".
     */
    public void handleScannedQRCode(String qrString) {
        // parse URI (send data)
        if (qrString.startsWith("bitcoin:")) {
            // use part after "bitcoin:"
            qrString = qrString.substring(8);
            int i1 = qrString.indexOf("amount=");
            double bitcoinOfQR = 0;
            if (i1 >= 0) {
                // amount=
                int i2 = qrString.indexOf('&', i1 + 7);
                // The value runs from just after "amount=" to the next "&" or to the end of the
                // string.
                if (i2 < 0)
                    i2 = qrString.length();
                // already parsed with legal "." separator; an amount that is no number is left out
                try {
                    // Writing the amount field fires its watcher, which derives exactOmegaValue
                    // and the dollar amount.
                    bitcoinOfQR = Double.parseDouble(qrString.substring(i1 + 7, i2));
                    ((EditText) findViewById(R.id.bitcoinAmount)).setText(String.format("%.8f", bitcoinOfQR));
                } catch (NumberFormatException ignored) {
                }
            }
            i1 = qrString.indexOf("message=");
            if (i1 >= 0) {
                // message=
                int i2 = qrString.indexOf('&', i1 + 8);
                if (i2 < 0)
                    i2 = qrString.length();
                try {
                    // URL decoding turns %20 and + into spaces. A malformed escape throws
                    // IllegalArgumentException, and the description is left unchanged.
                    String message = URLDecoder.decode(qrString.substring(i1 + 8, i2), "UTF-8");
                    EditText myDescription = findViewById(R.id.myDescription);
                    myDescription.setText(message);
                } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                }
            }

            i1 = qrString.indexOf("g2c=1");
            // 5000 / 1e6 is 0.005, so the hint toast appears only for a g2c=1 URI whose amount is
            // at most 0.005 bitcoin or missing.
            if (i1 >= 0 && bitcoinOfQR <= 5000 / 1e6) {
                // g2c=1
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(SendBitcoinActivity.this, getString(R.string.betterOmegas), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // remove rest of parameters
            i1 = qrString.indexOf('?');
            if (i1 >= 0) {
                qrString = qrString.substring(0, i1);
            }
        }
        // Bare strings and stripped URIs alike must pass an address check. Anything else only gets
        // a toast here, though an amount or message taken from the URI above stays set.
        if (!Wallet.isBech32Address(qrString) && !Wallet.isBase58Address(qrString)) {
            Toast.makeText(SendBitcoinActivity.this, getText(R.string.noValidQR), Toast.LENGTH_SHORT).show();
            return;
        }
        // The address is stored in the static field as well: after a scan, onResume runs after
        // onActivityResult and would otherwise put back the address saved in onStop.
        mBtcAddress = qrString;
        ((EditText) findViewById(R.id.btcAddress)).setText(qrString);
        // and restart check of fees...
        updateFeeAndButton();
    }

    // when camera comes back with scanned QR
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass. Null contents mean the scan was cancelled.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            String qrString = scanResult.getContents();
            if (qrString == null)
                return;
            handleScannedQRCode(qrString);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The app bar's back arrow only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onDismissKeyboard(View view) {
        // no action
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // When any of the four fields loses focus, the soft keyboard is toggled.
        if (!b) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Click handler of the pay button. It may only start a fee check and return. A payment needs a
     * fetched fee list, a chosen entry with a nonzero fee, and the user's confirmation.
     */
    public void onPayNow(View view) {
        // a pending transaction must finish first
        if (App.wallet.pending_type > 0) {
            Toast.makeText(SendBitcoinActivity.this, R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }

        // not more than we have
        long omegaNoFeeValue = (exactOmegaValue + 5000 - 1) / 10000;
        // If rounding up passed the total, the amount is clamped to the total and shown truncated
        // to whole steps. Fees are then fetched again, and the user must press again.
        if (omegaNoFeeValue * 10000 > App.wallet.getTotal()) {
            exactOmegaValue = App.wallet.getTotal();
            autoChange = true;
            EditText bitcoinAmount = findViewById(R.id.bitcoinAmount);
            EditText dollarAmount = findViewById(R.id.dollarAmount);
            bitcoinAmount.setText(String.format("%.8f", (App.wallet.getTotal() / 10000) * 1e-8));
            dollarAmount.setText(String.format("%.2f", (App.wallet.getTotal() / 10000) * 1e-8 * App.btcRate));
            autoChange = false;
            Toast.makeText(SendBitcoinActivity.this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            checkFee();
            return;
        }

        // close keyboard
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // fetch fees if none are known
        if (mTargetFees.size() == 0)
            checkFee();

        // checkFee returns before its request finishes, so the list is still empty right after it.
        // The user presses again once the spinner has been filled and opened.
        if (mTargetFees.size() == 0)
            return; // still nothing to pay (fee check runs in a background thread)
        Spinner feeChoice = findViewById(R.id.feeChoice);
        // Position 0 is the header, so the dropdown opens to ask for a choice instead of paying.
        if (feeChoice.getSelectedItemPosition() <= 0) {
            feeChoice.performClick();   // nothing selected -> expand types on click
            return;
        }

        // The chosen entry is parsed again here instead of relying on mFee from the listener. A
        // parse failure zeroes the fee, which stops the payment below.
        String[] feeTime = mTargetFees.get(feeChoice.getSelectedItemPosition() - 1).split(":");
        try {
            mConfirmTarget = Integer.parseInt(feeTime[1]);
            mFee = Double.parseDouble(feeTime[0]);
        } catch (NumberFormatException ignored) {
            mConfirmTarget = 0;
            mFee = 0;
        }
        if (mFee == 0)
            return;
        // The total in 1e-8 bitcoin steps: an amount of 12346 plus a fee of 0.0001 (10000) gives
        // 22346, shown in the dialog as 0.00022346.
        final long finalVal = omegaNoFeeValue + (long) (mFee * 1e8);
        final String btcAddress = ((EditText) findViewById(R.id.btcAddress)).getText().toString();

        // confirm payment
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(getString(R.string.receiver) + ": " + btcAddress + "\n" + String.format("%.8f ₿ (~%.2f $)", finalVal * 1e-8, finalVal * 1e-8 * App.btcRate));
        // The dialog is not cancelable, so only Cancel or OK closes it.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelled...
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // create wallet request
                SodiumAndroid sodium = new SodiumAndroid();
                byte[] walletHex = new byte[65];
                sodium.sodium_bin2hex(walletHex, 65, App.wallet.pubKey, 32);
                String wallet = new String(walletHex, 0, 64);
                final String url = "https://payments.example/coinage/paybtc.php?wallet=" + wallet;
                // send it
                Thread payBtc = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String btcAddress = ((EditText) findViewById(R.id.btcAddress)).getText().toString();
                        // Big-endian message layout: the 8-byte total, a 1-byte address length,
                        // the address bytes, a 1-byte confirmation target and a 4-byte fee in 1e-8
                        // steps. That makes 14 bytes plus the address.
                        byte size = (byte) btcAddress.length();
                        ByteBuffer message = ByteBuffer.allocate(14 + size);
                        message.order(ByteOrder.BIG_ENDIAN);
                        message.putLong(finalVal);
                        message.put(size);
                        message.put(btcAddress.getBytes(StandardCharsets.UTF_8));
                        message.put((byte) mConfirmTarget);
                        message.putInt((int) (mFee * 1e8));

                        byte[] authenticatedData = App.wallet.dataPlusWallet4Coinage(message.array());
                        try {
                            App.HttpsResponse r = Wallet.SendCoinageHttpsRequest(url, authenticatedData);
                            // A usable reply holds more than 40 bytes: a 24-byte nonce plus a
                            // ciphertext carrying a 16-byte authentication tag.
                            if (r.statusCode == 200 && r.retData.length > 40) {
                                // decrypt and check server
                                byte[] nonceBytes = Arrays.copyOf(r.retData, 24);
                                byte[] encryptedData = Arrays.copyOfRange(r.retData, 24, r.retData.length);
                                byte[] decryptedData = new byte[encryptedData.length - 16];
                                // crypto_box_open_easy returns 0 only when the tag verifies with
                                // the server key App.coinagePubkey and the wallet's private key.
                                // The plaintext is 16 bytes shorter than the ciphertext.
                                if (sodium.crypto_box_open_easy(decryptedData, encryptedData, encryptedData.length, nonceBytes, App.coinagePubkey, App.wallet.privKey) == 0) {
                                    // decrypted: extract coinage code and coins
                                    byte[] coinageCode = Arrays.copyOfRange(decryptedData, 0, 16);
                                    byte[] sessionKey = Arrays.copyOfRange(decryptedData, 16, 48);
                                    ArrayList<byte[]> coins = new ArrayList<byte[]>();
                                    for (int i = 0; i < (encryptedData.length - 64) / Wallet.COINSIZE; i++) {
                                        coins.add(Arrays.copyOfRange(decryptedData, 48 + i * Wallet.COINSIZE, 48 + (i + 1) * Wallet.COINSIZE));
                                    }
                                    // record the transaction before finishing it
                                    String myDescription = getString(R.string.bitcoinsSent);
                                    // The screen closes with a success toast only when both
                                    // transactionStarted and tryFinishingTransaction succeed.
                                    if (App.wallet.transactionStarted(4, coinageCode, null, coins, null, null, null, myDescription, 0)) {
                                        // Timestamp in seconds, corrected by the stored difference
                                        // between server and local time.
                                        long currentTimestamp = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                                        App.wallet.addBtcTransaction(finalVal, btcAddress, coinageCode, currentTimestamp, myDescription);
                                        if (App.wallet.tryFinishingTransaction(false)) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Toast.makeText(SendBitcoinActivity.this, getString(R.string.bitcoinsSent), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            finish();
                                            return;
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(SendBitcoinActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception ignored) {
                        }
                        // try sending failed
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Every path that does not return above reaches this point. That
                                // includes the one that just showed transactionFailed, so that
                                // case shows two toasts.
                                Toast.makeText(SendBitcoinActivity.this, getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                payBtc.start();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // style the dialog after show()
        App.fixDlgStyle(dialog);
    }

    /**
     * Starts the ZXing scanner for QR codes only, with orientation locked and no beep. The result
     * comes back through onActivityResult.
     */
    public void onQRScan(View view) {
        IntentIntegrator integrator = new IntentIntegrator(SendBitcoinActivity.this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setOrientationLocked(true);
        integrator.setPrompt(getString(R.string.scanAddress));
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }
}
