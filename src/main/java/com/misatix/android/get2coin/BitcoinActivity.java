/*
 * Shows the wallet's bitcoin balance and its bitcoin transactions, and watches monitored outgoing
 * transaction ids on blockchain.info until each has enough confirmations. onCreate loads the
 * monitored entries from the txids2Monitor preference into txidsOut. onResume starts a background
 * thread that looks up each entry's block once. It then loops every ten seconds, polling recent
 * blocks when the timing allows, dropping entries that have enough confirmations and redrawing the
 * list on the UI thread. The adapter reads txidsOut and lastBlock, which that thread writes, to
 * label rows with confirmation counts. A request button fetches an encrypted receive address from
 * the wallet server and opens RequestBitcoinActivity with it.
 */
package com.misatix.android.get2coin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BitcoinActivity extends AppCompatActivity {

    /**
     * Sizes from libsodium's crypto_box: the server reply starts with a 24-byte nonce, and the
     * ciphertext carries a 16-byte authentication tag.
     */
    private static final int crypto_box_NONCEBYTES = 24;
    private static final int crypto_box_MACBYTES = 16;

    /**
     * Makes onRequestBitcoins ignore a second tap while an address request is in flight; the
     * worker resets it on success, on failure and on exception.
     */
    private boolean actionRunning;
    /**
     * Height of the newest block seen by the polling thread; it stays 0 until a poll succeeds, and
     * then rows show 0 confirmations.
     */
    long lastBlock;
    /**
     * Monitored transactions as '#'-separated strings: txid#value#category, or
     * txid#value#time#blockIndex#category once a block is known; the polling thread edits entries
     * and also replaces the whole list.
     */
    ArrayList<String> txidsOut = new ArrayList<>();
    /**
     * Cleared by onPause; the polling loop runs only while this is true.
     */
    boolean keepEntertaining = false;
    /**
     * The polling thread of the latest onResume; an older one ends at its next check.
     */
    volatile Thread entertainThread;

    /**
     * Takes its rows from App.wallet.btcTransactions rather than from ArrayAdapter's own item
     * list.
     */
    public class BtcTransactionAdapter extends ArrayAdapter<String> {
        public BtcTransactionAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            // Reports one row when there are no transactions, so the list shows a single "no
            // transactions" row instead of staying blank.
            if (App.wallet.btcTransactions.size() > 0)
                return App.wallet.btcTransactions.size();
            else
                return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            // Reuses a recycled row when the ListView passes one, and inflates the transaction
            // layout only for a new row.
            if (convertView == null) {
                LayoutInflater inflater = BitcoinActivity.this.getLayoutInflater();
                rowView = inflater.inflate(R.layout.transaction, parent, false);
            }
            else
                rowView = convertView;

            bindView(position, rowView);
            return rowView;
        }

        private void bindView(int position, View rowView)
        {
            TextView nameTxt = rowView.findViewById(R.id.nameView);
            TextView dateTxt = rowView.findViewById(R.id.dateView);
            TextView usageTxt = rowView.findViewById(R.id.usageView);
            Button stateView = rowView.findViewById(R.id.stateView);
            TextView amountTxt = rowView.findViewById(R.id.amountView);
            TextView dollarTxt = rowView.findViewById(R.id.dollarView);

            // A position past the list only happens for the single extra row that getCount adds
            // when the list is empty.
            if (position < App.wallet.btcTransactions.size())
            {
                // Reads from the end so the newest entry comes first: with 5 transactions,
                // position 0 shows index 4 and position 4 shows index 0.
                Transaction x = App.wallet.btcTransactions.get(App.wallet.btcTransactions.size() - 1 - position);

                String confirmations = "";
                // Any monitored entry whose text contains this transaction id produces a label,
                // and a later match overwrites an earlier one. With lastBlock 800010 and block
                // 800007 the label starts with 3; if either is unknown it starts with 0.
                for (String txid : BitcoinActivity.this.txidsOut) {
                    if (txid.contains(x.transactionId)) {
                        String[] tokens = txid.split("#");
                        long block_index = 0;
                        if (tokens.length > 3)
                            block_index = Integer.parseInt(tokens[3]);
                        confirmations = "" + ((BitcoinActivity.this.lastBlock > 0
                                && block_index > 0) ? (BitcoinActivity.this.lastBlock - block_index) : 0)
                                + " " + BitcoinActivity.this.getString(R.string.confirmations);
                    }
                }

                nameTxt.setText(x.userid);
                // The low two bits of state pick the badge: 0 is gray pending, 1 red canceled and
                // 2 green completed. A value of 3, or any transaction that is still monitored,
                // shows yellow pending.
                if ((x.state & 3)  == 3 || confirmations.length() > 0) {
                    stateView.setText(R.string.pending);
                    stateView.setBackgroundResource(R.drawable.round_yellow14);
                }
                else {
                    if ((x.state & 3) == 0) {
                        stateView.setText(R.string.pending);
                        stateView.setBackgroundResource(R.drawable.round_gray14);
                    }
                    else if ((x.state & 3) == 1) {
                        stateView.setText(R.string.canceled);
                        stateView.setBackgroundResource(R.drawable.round_red14);
                    }
                    else {
                        stateView.setText(R.string.completed);
                        stateView.setBackgroundResource(R.drawable.round_green14);
                    }
                }
                // The finish time is used, falling back to the start time while it is 0; both are
                // in seconds, so they are scaled to milliseconds for DateFormat.
                long transactionDateLong = x.finishTime;
                if (transactionDateLong == 0)
                    transactionDateLong = x.startTime;
                transactionDateLong *= 1000;
                String dateString = DateFormat.getDateFormat(BitcoinActivity.this).format(transactionDateLong) + " ";
                dateString += DateFormat.getTimeFormat(BitcoinActivity.this).format(transactionDateLong);
                dateTxt.setText(dateString);
                usageTxt.setText(x.usage);
                if (confirmations.length() > 0)
                    usageTxt.setText(x.usage + " (" + confirmations + ")");

                amountTxt.setText(String.format("%.8f \u20bf", 1e-8 * x.amount));
                // Stored cents take priority; otherwise the satoshi amount is converted at
                // App.btcRate. For example, 150000 satoshi at a rate of 60000 gives 0.0015 × 60000
                // = 90.00 $.
                double dollarVal = x.cents != 0 ? 1e-2 * x.cents : App.btcRate * 1e-8 * x.amount;
                dollarTxt.setText(String.format("%.2f $", dollarVal));
            }
            else {
                nameTxt.setText("");
                // The empty-list row is dated with the current time, shifted by App's server
                // offset in seconds.
                Long transactionDateLong = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                String dateString = DateFormat.getDateFormat(BitcoinActivity.this).format(transactionDateLong) + " ";
                dateString += DateFormat.getTimeFormat(BitcoinActivity.this).format(transactionDateLong);
                dateTxt.setText(dateString);
                usageTxt.setText(R.string.noTransactions);

                stateView.setText("");
                stateView.setBackgroundResource(R.drawable.round_banner14);

                amountTxt.setText("0.00000000 \u20bf");
                dollarTxt.setText("0.00 $");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bitcoin);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        BtcTransactionAdapter listAdapter = new BtcTransactionAdapter(this, R.layout.transaction);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(listAdapter);

        ImageView pic = findViewById(R.id.profilePicture);
        // A stored profile image name is resolved under the app's files directory; a null or empty
        // name falls back to the bundled picture.
        String sFile = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        if (sFile != null && sFile.length() > 0) {
            String path = App.getContext().getFilesDir().getPath() + File.separator + sFile;
            pic.setImageURI(Uri.fromFile(new File(path)));
        }
        else
            pic.setImageResource(R.drawable.user_profile);

        Intent intent = getIntent();
        // A caller can pass requestBtc=true to jump straight to the address request.
        if (intent.getBooleanExtra("requestBtc", false))
            onRequestBitcoins(null);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String txids = preferences.getString("txids2Monitor", "");   //entries separated by ';', fields by '#'
        // An empty preference gives no entries instead of one empty token. Entries with any field
        // count other than 3 or 5 are dropped.
        String[] tokens = txids.length() > 0 ? txids.split(";") : new String[0];
        this.txidsOut = new ArrayList<>();
        for (String txid : tokens)
        {
            String[] tokens2 = txid.split("#");
            if (tokens2.length == 3 || tokens2.length == 5)
                txidsOut.add(txid);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the balance labels every time the screen returns.
        updateWallet();

        ListView listView = findViewById(R.id.list);
        BtcTransactionAdapter listAdapter = (BtcTransactionAdapter) listView.getAdapter();
        // Setting the same adapter again makes the ListView rebuild its rows from the current
        // wallet and txidsOut.
        listView.setAdapter(listAdapter);

        if (txidsOut.size() > 0) {
            // Set back to true so that a stop requested by an earlier onPause does not end the new
            // thread at once.
            keepEntertaining = true;
            entertainThread = new Thread(new Runnable() {
                public void run() {
                    long block_index = 0;
                    // This first pass looks up each entry's transaction once. block_index keeps
                    // the smallest block found across all entries, and a nonzero value is what
                    // later lets the loop poll blocks.
                    for (int i=0; i<BitcoinActivity.this.txidsOut.size(); i++)
                    {
                        String txid = BitcoinActivity.this.txidsOut.get(i);
                        String[] tokens = txid.split("#");

                        String txid2 = tokens.length > 0 ? tokens[0] : "";
                        if (tokens.length > 1)
                            Long.parseLong(tokens[1]);   //throws on a malformed entry

                        try {
                            String url = "https://blockchain.info/rawtx/" + txid2;
                            URL obj = new URL(url);
                            // The 7-second connect and read timeouts limit how long one lookup can
                            // stall the pass; a network or JSON error skips only that entry,
                            // through the catch.
                            HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection();
                            connection.setAllowUserInteraction(false);
                            connection.setInstanceFollowRedirects(true);
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(7000);
                            connection.setReadTimeout(7000);
                            connection.setRequestMethod("GET");
                            connection.connect();
                            int responseCode = connection.getResponseCode();
                            // Only replies below 400 are parsed; on an error status the entry is
                            // left unchanged.
                            if (responseCode < 400) {
                                InputStream in = connection.getInputStream();
                                InputStreamReader inr = new InputStreamReader(in);
                                BufferedReader bin = new BufferedReader(inr);
                                StringBuilder retStr = new StringBuilder();
                                String inputLine;
                                while ((inputLine = bin.readLine()) != null)
                                    retStr.append(inputLine);
                                bin.close();
                                String retData = retStr.toString();
                                JSONObject o = new JSONObject(retData);
                                String block_index_new = o.getString("block_index"); //"null" without quotations, not null
                                long block_index_tx = 0;
                                if (block_index_new != null && !block_index_new.equals("null"))
                                    block_index_tx = Integer.parseInt(block_index_new);
                                //keep the smallest known block index
                                if (block_index_tx > 0 && (block_index == 0 || block_index > block_index_tx))
                                    block_index = block_index_tx;

                                o.getBoolean("double_spend");
                                long time = Long.parseLong(o.getString("time"));
                                // the found block is kept in the entry, in the 5-field form
                                if (block_index_tx > 0)
                                    BitcoinActivity.this.txidsOut.set(i, txid2 + "#" + tokens[1] + "#" + time + "#"
                                            + block_index_tx + "#" + tokens[tokens.length - 1]);
                            }
                            else {
                                InputStream in = connection.getErrorStream();
                                InputStreamReader inr = new InputStreamReader(in);
                                new BufferedReader(inr);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }

                    // Both timestamps start at 0, so the first loop pass polls at once if a block
                    // is known; blockDurationAvg starts at a ten-minute block interval.
                    long lastBlockTimestamp = 0;
                    long lastPolledBlockTimestamp = 0;
                    long blockDurationAvg = 10*60;  //sec.
                    // The loop ends when no entries remain, when keepEntertaining is cleared, or
                    // when a newer onResume has replaced entertainThread.
                    while (BitcoinActivity.this.txidsOut.size() > 0 && BitcoinActivity.this.keepEntertaining
                            && BitcoinActivity.this.entertainThread == Thread.currentThread())
                    {
                        // Current time in seconds on the server's clock, using the offset App
                        // keeps against local time.
                        long timestamp = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
                        // Blocks are polled only when half an average interval has passed since
                        // the newest known block and a quarter interval since the last poll; with
                        // the 600-second default that is 300 and 150 seconds. If the first pass
                        // found no block, block_index stays 0 and the loop only redraws and
                        // sleeps.
                        if (block_index > 0 && lastBlockTimestamp + blockDurationAvg/2 < timestamp &&
                                lastPolledBlockTimestamp + blockDurationAvg/4 < timestamp) {
                            try {
                                // The endpoint takes a time in milliseconds; the code treats
                                // element 0 of the returned array as the newest block.
                                String url = "https://blockchain.info/blocks/" + timestamp * 1000 + "?format=json";
                                URL obj = new URL(url);
                                HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection();
                                connection.setAllowUserInteraction(false);
                                connection.setInstanceFollowRedirects(true);
                                connection.setUseCaches(false);
                                connection.setConnectTimeout(7000);
                                connection.setReadTimeout(7000);
                                connection.setRequestMethod("GET");
                                connection.connect();
                                int responseCode = connection.getResponseCode();
                                BufferedReader bin;
                                if (responseCode >= 400) {
                                    InputStream in = connection.getErrorStream();
                                    InputStreamReader inr = new InputStreamReader(in);
                                    bin = new BufferedReader(inr);
                                } else {
                                    InputStream in = connection.getInputStream();
                                    InputStreamReader inr = new InputStreamReader(in);
                                    bin = new BufferedReader(inr);
                                }
                                StringBuilder retStr = new StringBuilder();
                                String inputLine;
                                while ((inputLine = bin.readLine()) != null)
                                    retStr.append(inputLine);
                                bin.close();
                                String retData = retStr.toString();
                                JSONArray a = new JSONArray(retData);
                                JSONObject o = a.getJSONObject(0);
                                BitcoinActivity.this.lastBlock = Long.parseLong(o.getString("block_index"));
                                lastBlockTimestamp = o.getLong("time");
                                // Nine intervals, from element 9 to element 0, plus one assumed
                                // 600-second interval, divided by 10. A span of 5400 s gives
                                // (5400+600)/10 = 600. If fewer than ten blocks are returned, this
                                // throws and the rest of the update is skipped.
                                blockDurationAvg = (lastBlockTimestamp - a.getJSONObject(9).getLong("time") + 10*60)/10;

                                //keep only the transactions that still need more confirmations
                                ArrayList<String> txids2 = new ArrayList<String>();
                                for (int i=0; i<BitcoinActivity.this.txidsOut.size(); i++) {
                                    String txid = BitcoinActivity.this.txidsOut.get(i);
                                    String[] tokens = txid.split("#");

                                    String txid2 = tokens.length > 0 ? tokens[0] : "";
                                    String category = (tokens.length == 3 || tokens.length == 5) ? tokens[tokens.length-1] : null;
                                    long value2 = tokens.length > 1 ? Long.parseLong(tokens[1]) : 0;
                                    // only the 5-field form holds a time; the 3-field one ends in its category
                                    long timestamp2 = tokens.length > 3 ? Long.parseLong(tokens[2]) : 0;
                                    long block_index2 = tokens.length > 3 ? Integer.parseInt(tokens[3]) : 0;
                                    // Values up to 500000 need 3 confirmations and larger ones
                                    // need 4.
                                    int should_wait_blocks = (value2 <= 500000) ? 3 : 4;
                                    // The containing block counts as one confirmation, so block
                                    // 800007 with lastBlock 800009 gives 3. A negative block index
                                    // counts as 999999, which always drops the entry; 0 (no block
                                    // yet) keeps it.
                                    int confirms = (block_index2 > 0) ? (int) (BitcoinActivity.this.lastBlock - block_index2 + 1)
                                            : (block_index2 < 0) ? 999999 : 0;

                                    // Kept entries are rewritten in the 5-field form, using 0 for
                                    // an unknown time or block.
                                    if (confirms < should_wait_blocks)
                                        txids2.add(txid2 + "#" + value2 + "#" + timestamp2 + "#" + block_index2 + "#" + category);
                                }
                                // Replacing the whole list leaves the old one unchanged for any
                                // reader still iterating it.
                                BitcoinActivity.this.txidsOut = txids2;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The poll time is recorded even after a failed request, so the next
                            // try waits a quarter interval instead of running on every pass.
                            lastPolledBlockTimestamp = timestamp;
                        }

                        // Each pass redraws the list on the UI thread, so confirmation labels
                        // follow txidsOut and lastBlock.
                        BitcoinActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ListView listView = findViewById(R.id.list);
                                BtcTransactionAdapter listAdapter = (BtcTransactionAdapter) listView.getAdapter();
                                listView.setAdapter(listAdapter);
                            }
                        });

                        // Sleeps 10 seconds between passes; once no entries remain, the loop exits
                        // without sleeping.
                        if (BitcoinActivity.this.txidsOut.size() > 0) {
                            try {
                                Thread.sleep(5 * 2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, "updateTroopEntertain");
            entertainThread.start();
        }
    }

    /**
     * The total is scaled by 1e-12 for display, unlike the 1e-8 satoshi scale of single
     * transactions. The dollar label also shows when App.btcRate was taken, with App.btcRateTime
     * read as milliseconds.
     */
    public void updateWallet() {
        ((TextView) findViewById(R.id.bitcoinLabel)).setText(String.format("%.8f \u20bf", 1e-12 * App.wallet.getTotal()));
        Date d = new Date(App.btcRateTime);
        String dateString = DateFormat.getDateFormat(this).format(d) + " ";
        dateString += DateFormat.getTimeFormat(this).format(d);
        ((TextView) findViewById(R.id.bitcoinUSD)).setText(String.format("%.2f $ (%s)", 1e-12 * App.wallet.getTotal() * App.btcRate, dateString));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ends the monitoring loop at its next check
        keepEntertaining = false;
    }

    public void onSendBitcoins(View view)
    {
        Intent intent = new Intent(this, SendBitcoinActivity.class);
        // Opens the send screen and asks for its result under request code 12345.
        startActivityForResult(intent, 12345);
    }

    public void onRequestBitcoins(View view)
    {
        if (actionRunning)
            return;
        actionRunning = true;
        SodiumAndroid sodiumAndroid = new SodiumAndroid();
        // Hex encoding turns the 32-byte public key into 64 characters plus a terminating zero, so
        // the buffer is 65 bytes and only 64 go into the URL.
        byte[] hex = new byte[65];
        sodiumAndroid.sodium_bin2hex(hex, 65, App.wallet.pubKey, 32);

        new Thread(new Runnable() {
            public void run() {
                try {
                    App.HttpsResponse res = Wallet.SendCoinageHttpsRequest("https://wallet-server.example/coinage/getbtcadr.php?wallet=" + new String(hex, 0, 64), null);
                    // The reply must be longer than nonce plus tag so that some plaintext remains;
                    // for example, 24+16+34 bytes leave a 34-byte address.
                    if (res.statusCode == 200 && res.retData.length > crypto_box_NONCEBYTES + crypto_box_MACBYTES) {
                        byte[] nonce = Arrays.copyOf(res.retData, crypto_box_NONCEBYTES);
                        byte[] ciphertext = Arrays.copyOfRange(res.retData, crypto_box_NONCEBYTES, res.retData.length);
                        byte[] decrypted = new byte[ciphertext.length - crypto_box_MACBYTES];
                        // Opened with App.coinagePubkey and the wallet's private key;
                        // crypto_box_open_easy returns 0 only when the tag verifies, and any other
                        // result falls through to the failure toast.
                        if (0 == sodiumAndroid.crypto_box_open_easy(decrypted, ciphertext, ciphertext.length, nonce, App.coinagePubkey, App.wallet.privKey)) {
                            String btcAdr = new String(decrypted, "UTF-8");
                            Intent intent = new Intent(BitcoinActivity.this, RequestBitcoinActivity.class);
                            intent.putExtra("btcAdr", btcAdr);
                            startActivityForResult(intent, 12346);
                            actionRunning = false;
                            return;
                        }
                    }
                    actionRunning = false;
                    // Toasts must run on the UI thread, so the worker posts them with
                    // runOnUiThread.
                    BitcoinActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BitcoinActivity.this, getString(R.string.btcAddressRequestFail), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    actionRunning = false;
                    BitcoinActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BitcoinActivity.this, getString(R.string.btcAddressRequestFail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
