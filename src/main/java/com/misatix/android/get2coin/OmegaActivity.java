/*
 * Shows one currency's wallet: its totals, their converted values and a transaction list,
 * refreshed from several background threads. The intent's currency extra picks Bitcoin (0) or a
 * dollar display for any other value, which fixes the number format, the scale factor and which
 * rates and rows apply. onMagic fetches received and returned coins from the coinage server and
 * books them through App.wallet. update and updateWallet redraw on the UI thread. A thread started
 * in onResume follows the pending Bitcoin transactions kept under the preference txids2Monitor
 * until they have enough confirmations. TransactionAdapter draws those pending entries first, then
 * the wallet's transactions newest first, or a single placeholder row when both are empty.
 */
package com.misatix.android.get2coin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Date;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class OmegaActivity extends AppCompatActivity {

    /**
     * The wallet transactions whose currency matches mCurrency, in wallet order. updateWallet
     * clears and refills this list in place because the adapter was built on this same list
     * object, so a new list would never reach the adapter.
     */
    private ArrayList<Transaction> mCurrencyTransactions;

    /**
     * Format and scale for amounts of the selected currency. With Bitcoin, a raw amount of
     * 250000000000 times 1e-12 shows as 0.25000000 ₿; otherwise 2500000 times 1e-6 shows as 2.50
     * $.
     */
    private String mainFormat;
    private double mainFactor;
    /**
     * 0 selects Bitcoin; the branches below test only for 0, so every other value takes the dollar
     * path.
     */
    private int mCurrency = 0;
    /**
     * Set true in onResume and cleared by the first of onOnline, onBitcoin or onCash, so a quick
     * double tap starts only one child screen until this one resumes again.
     */
    private boolean clickAllowed;
    /**
     * Time of the last onScroll in milliseconds, shifted by App.mDiffNosServerTimeVsLocalTime
     * seconds; the scroll listener compares against it to tell a touch that left the list still
     * from a real scroll.
     */
    long lastScrollTime = 0L;

    /**
     * Watched Bitcoin transactions, each made of fields joined by '#': id, a second number, time
     * in seconds and block index, with an optional second id as the last field. A block index of
     * -1 marks a double spend. onCreate and the monitoring thread split the entries into the two
     * lists below.
     */
    String[] txids = new String[0];
    /**
     * Pending incoming entries, drawn as the first rows of the list. txidsOut holds outgoing ones
     * and is used only to mark matching wallet transactions as pending.
     */
    ArrayList<String> txidsIn = new ArrayList<>();
    ArrayList<String> txidsOut = new ArrayList<>();
    /**
     * Cleared by onPause; the monitoring thread reads it once per round and ends when it is false.
     */
    boolean keepEntertaining = false;
    /**
     * The monitoring thread of the latest onResume; an older one ends at its next check.
     */
    volatile Thread entertainThread;
    /**
     * Index of the newest block from the last successful block poll; it stays 0 until then, which
     * makes bindView show 0 confirmations.
     */
    long lastBlock;

    /**
     * Sets up the display for the chosen currency, wires the long press and scroll listeners and
     * loads the watched Bitcoin entries. It then draws the wallet and starts a first server fetch
     * through onMagic, and scans the current transactions for a rating request or pending trustee
     * checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counts how often this screen has been created, kept as a long in shared preferences
        // through FileTransferActivity's helpers.
        FileTransferActivity.putSharedPreferencesLong("numberOfOMStarts", FileTransferActivity.getSharedPreferencesLong("numberOfOMStarts") + 1);

        Intent i = this.getIntent();
        mCurrency = i.getIntExtra("currency", 0);
        if (mCurrency == 0) {
            mainFormat = "%.8f ₿";
            mainFactor = 1e-12d;
        } else {
            mainFormat = "%.2f $";
            mainFactor = 1e-6d;
        }

        this.setContentView(R.layout.omega);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        ((ImageView) this.findViewById(R.id.onlineIcon)).setImageResource(mCurrency == 0 ? R.drawable.online : R.drawable.vou_online);
        (this.findViewById(R.id.bitcoinLayout)).setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);
        ((ImageView) this.findViewById(R.id.cashIcon)).setImageResource(mCurrency == 0 ? R.drawable.cash_wallet : R.drawable.vou_cash);

        mCurrencyTransactions = new ArrayList<>();
        TransactionAdapter adapter = new TransactionAdapter(this, mCurrencyTransactions);
        ListView transactionList = this.findViewById(R.id.list);
        transactionList.setAdapter(adapter);

        LinearLayout onlineLayout = this.findViewById(R.id.onlineLayout);
        // A long press on the online area offers to discard the wallet. After confirmation the
        // wallet is terminated, registered anew and the screen redrawn with the progress bar.
        onlineLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog dlg = new AlertDialog.Builder(OmegaActivity.this)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.deleteWallet)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                App.wallet.terminate();
                                App.wallet.ensureRegisteredWallet(false);
                                update(true);
                            }})
                        .setNegativeButton(android.R.string.no, null).create();
                dlg.show();
                App.fixDlgStyle(dlg);
                return true;
            }
        });

        // Turns a drag into a refresh gesture: 200 ms after a finger drag begins, onMagic runs
        // only if no onScroll call has arrived in the last 333 ms, that is when the drag did not
        // move the list.
        transactionList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    new Handler(OmegaActivity.this.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                                // 1000L * 333L / 1000L is 333 ms. Both times carry the same server
                                // offset, so it cancels out in the difference.
                                if (now - lastScrollTime > 1000L * 333L / 1000L) {
                                    onMagic(null);
                                }
                            }
                        }, 200L);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastScrollTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
            }
        });

        // Only the Bitcoin view watches pending blockchain transactions. The stored string is
        // separated by ';', and an empty string keeps txids empty, so onResume then starts no
        // monitoring thread.
        if (mCurrency == 0) {
            String txids2Monitor = PreferenceManager.getDefaultSharedPreferences(this).getString("txids2Monitor", "");
            txids = txids2Monitor.length() > 0 ? txids2Monitor.split(";") : new String[0];
            txidsIn = new ArrayList<>();
            txidsOut = new ArrayList<>();
            for (String txid : txids) {
                String[] params = txid.split("#");
                // Two or four fields mean there is no trailing second id, so the entry is
                // incoming. Any other count, including the 3- and 5-field forms, lands in
                // txidsOut.
                if (params.length == 2 || params.length == 4) {
                    txidsIn.add(txid);
                } else {
                    txidsOut.add(txid);
                }
            }
        }

        // updateWallet fills mCurrencyTransactions here, and the loop below depends on that.
        // onMagic's fetch runs on its own thread and may not have finished when the loop runs.
        updateWallet();

        onMagic(null);

        // ask for a rating on a trustee transaction, otherwise re-check pending trustee transactions
        for (int t = 0; t < mCurrencyTransactions.size(); t++) {
            // With state 7 the bit 4 test wins and only the rating screen opens. With state 3,
            // masking out bit 4 leaves 3, so the trustee check starts. Only the first matching
            // transaction acts, because both branches break out of the loop.
            long state = mCurrencyTransactions.get(t).state;
            if ((state & 4) > 0) {
                Intent requestIntent = new Intent(App.getContext(), RateActivity.class);
                // NEW_TASK is needed because the start goes through the application context rather
                // than this activity; SINGLE_TOP keeps a second rating screen from stacking on a
                // running one.
                requestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getContext().startActivity(requestIntent);
                break;
            }
            if ((state & ~4L) == 3) {
                // The thread reads a copy, as the UI thread rebuilds the list on every update.
                final ArrayList<Transaction> transactions = new ArrayList<>(mCurrencyTransactions);
                // A single thread walks the whole copy, not just this transaction, and checks
                // every entry whose state without bit 4 is 3.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int t = 0; t < transactions.size(); t++) {
                            Transaction transaction = transactions.get(t);
                            if ((transaction.state & ~4L) == 3) {
                                // A negative result leaves the state untouched. A non-negative one
                                // is written to the shared Transaction object, and the wallet's
                                // transactions are saved at once.
                                int state = Wallet.checkTrusteeState(transaction.transactionId);
                                if (state >= 0) {
                                    transaction.state = state;
                                    App.wallet.saveTransactions();
                                }
                                try {
                                    // Spaces the server checks 500 ms apart; the pause follows
                                    // each checked entry whatever its result.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    // ignore exception
                                }
                            }
                        }
                    }
                }, "checkTrusteeTransactions").start();
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this screen as App's current activity each time it becomes visible.
        App.setCurrentActivity(this);
    }

    /**
     * Re-enables the buttons and redraws without the progress bar, which in Bitcoin mode also
     * refreshes the rate. For Bitcoin with watched entries it then starts a new monitoring thread
     * that replaces any older one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        clickAllowed = true;

        update(false);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (mCurrency == 0 && txids.length > 0) {
            keepEntertaining = true;
            entertainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // get current status
                    long newestBlock = 0;
                    // First pass: queries each watched transaction once, so times and block
                    // indexes are known before the periodic loop. Failures are printed and leave
                    // the entry as it was.
                    for (int t = 0; t < txids.length; t++) {
                        String[] params = txids[t].split("#");
                        String txid = params.length > 0 ? params[0] : "";
                        // Missing fields default to 0, or to null for the second id, so shorter
                        // entries still parse.
                        long txBlock = params.length > 1 ? Long.parseLong(params[1]) : 0;
                        String txid2 = params.length == 3 || params.length == 5 ? params[params.length - 1] : null;
                        try {
                            // Asks the block explorer for the raw transaction, with 7-second
                            // connect and read timeouts.
                            HttpsURLConnection connection = (HttpsURLConnection) (new URL("https" + "://blockchain.info/rawtx/" + txid)).openConnection();
                            connection.setAllowUserInteraction(false);
                            connection.setInstanceFollowRedirects(true);
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(7000);
                            connection.setReadTimeout(7000);
                            connection.setRequestMethod("GET");
                            connection.connect();
                            // Only responses below 400 are read; for any other status the entry
                            // keeps its old fields.
                            if (connection.getResponseCode() < 400) {
                                BufferedReader buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                // read the output from the server
                                StringBuilder stringBuilder = new StringBuilder();
                                String line = null;
                                while ((line = buffer.readLine()) != null) {
                                    stringBuilder.append(line);
                                }
                                buffer.close();
                                JSONObject response = new JSONObject(stringBuilder.toString());
                                String result = response.getString("block_index");
                                long newBlock = 0;
                                // org.json's getString turns a JSON null into the text null, which
                                // the explorer returns while the transaction is unmined; newBlock
                                // then stays 0.
                                if (result != null && !result.equals("null")) {
                                    newBlock = Integer.parseInt(result);
                                }
                                // newestBlock keeps the smallest positive block index among the
                                // entries. The loop below only tests whether it is above 0, so
                                // block polling waits until at least one watched transaction is in
                                // a block.
                                if (newBlock > 0 && (newestBlock == 0 || newestBlock > newBlock)) {
                                    newestBlock = newBlock;
                                }
                                boolean doubleSpend = response.getBoolean("double_spend");
                                long txTime = Long.parseLong(response.getString("time"));
                                // A double spend is stored as block -1. The next block poll turns
                                // that into 999999 confirmations, so the entry is dropped.
                                if (doubleSpend) {
                                    newBlock = -1;
                                }
                                if (txid2 == null) {
                                    // The entry is rewritten in the four-field form, or in the
                                    // five-field form with the second id kept last, so later
                                    // splits find the time at index 2 and the block at index 3.
                                    txids[t] = txid + "#" + txBlock + "#" + txTime + "#" + newBlock;
                                } else {
                                    txids[t] = txid + "#" + txBlock + "#" + txTime + "#" + newBlock + "#" + txid2;
                                }
                            } else {
                                new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // All three values are in seconds. avgBlockTime starts at 600 and is
                    // recalculated after each successful block poll.
                    long lastTransactionUpdate = 0;
                    long lastBlockUpdate = 0;
                    long avgBlockTime = 600;

                    while (txids.length > 0) {
                        // Ends when onPause cleared the flag or a later onResume installed another
                        // thread.
                        if (!keepEntertaining || entertainThread != Thread.currentThread()) {
                            break;
                        }

                        // Current time in seconds, shifted by the server offset so it can be
                        // compared with block times from the explorer.
                        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

                        // get current block info
                        if (newestBlock > 0 && lastBlockUpdate + avgBlockTime / 2 < now && lastTransactionUpdate + avgBlockTime / 4 < now) {
                            // A block poll runs only when some entry is mined, the newest known
                            // block is older than half an average block time, and the last poll is
                            // older than a quarter of one. With avgBlockTime 600 that means a
                            // block over 300 s old and no poll in the last 150 s.
                            // lastTransactionUpdate is set even after a failed poll, so a retry
                            // also waits.
                            try {
                                // Asks for the list of blocks up to the current time, given in
                                // milliseconds.
                                HttpsURLConnection connection = (HttpsURLConnection) (new URL("https" + "://blockchain.info/blocks/" + now * 1000 + "?format=json")).openConnection();
                                connection.setAllowUserInteraction(false);
                                connection.setInstanceFollowRedirects(true);
                                connection.setUseCaches(false);
                                connection.setConnectTimeout(7000);
                                connection.setReadTimeout(7000);
                                connection.setRequestMethod("GET");
                                connection.connect();
                                BufferedReader buffer;
                                int responseCode = connection.getResponseCode();
                                if (responseCode < 400) {
                                    buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                } else {
                                    buffer = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                                }
                                // read the output from the server
                                StringBuilder stringBuilder = new StringBuilder();
                                String line = null;
                                while ((line = buffer.readLine()) != null) {
                                    stringBuilder.append(line);
                                }
                                buffer.close();
                                JSONArray response = new JSONArray(stringBuilder.toString());
                                // Element 0 is taken as the latest block and element 9 as the
                                // tenth. With fewer than ten blocks, getJSONObject throws and this
                                // round is skipped.
                                JSONObject lastResponse = response.getJSONObject(0);
                                lastBlock = Long.parseLong(lastResponse.getString("block_index"));
                                lastBlockUpdate = lastResponse.getLong("time");
                                // Average block time over the ten blocks, plus 60 s: if the newest
                                // and tenth blocks are 5400 s apart, (5400 + 600) / 10 gives 600
                                // s. lastBlockUpdate holds the newest block's own time, not the
                                // time of this poll.
                                avgBlockTime = (lastBlockUpdate - response.getJSONObject(9).getLong("time") + 10 * 60) / 10;
                                // txIds collects every still-pending entry, txIds2 those without a
                                // second id and txIds3 those with one; all three replace the
                                // fields together below.
                                ArrayList<String> txIds = new ArrayList<>();
                                ArrayList<String> txIds2 = new ArrayList<>();
                                ArrayList<String> txIds3 = new ArrayList<>();
                                for (int t = 0; t < txids.length; t++) {
                                    String[] params = txids[t].split("#");
                                    String txid = params.length > 0 ? params[0] : "";
                                    String txid2 = params.length == 3 || params.length == 5 ? params[params.length - 1] : null;
                                    long txBlock = params.length > 1 ? Long.parseLong(params[1]) : 0;
                                    long txTime = params.length > 2 ? Long.parseLong(params[2]) : 0;
                                    long newBlock = params.length > 3 ? Integer.parseInt(params[3]) : 0;
                                    // The containing block counts as a confirmation: with
                                    // lastBlock 800010 and the entry in block 800008 the result is
                                    // 3. Unmined entries get 0.
                                    int confirmations = newBlock > 0 ? (int) (lastBlock - newBlock + 1) : 0;
                                    // The second field selects the required depth: up to 500000
                                    // needs 3 confirmations, anything above needs 4.
                                    int blocks2Wait = txBlock <= 500000 ? 3 : 4;
                                    if (newBlock < 0) {
                                        confirmations = 999999;
                                    }
                                    // An entry is kept only while it is below its required depth,
                                    // so the example above, with 3 confirmations against a need of
                                    // 3, is dropped.
                                    if (confirmations < blocks2Wait) {
                                        if (txid2 == null) {
                                            txIds.add(txid + "#" + txBlock + "#" + txTime + "#" + newBlock);
                                            txIds2.add(txid + "#" + txBlock + "#" + txTime + "#" + newBlock);
                                        } else {
                                            txIds.add(txid + "#" + txBlock + "#" + txTime + "#" + newBlock + "#" + txid2);
                                            txIds3.add(txid + "#" + txBlock + "#" + txTime + "#" + newBlock + "#" + txid2);
                                        }
                                    }
                                }
                                txids = txIds.toArray(new String[0]);
                                txidsIn = txIds2;
                                txidsOut = txIds3;
                                // The remaining entries are written back, or the key is removed
                                // once none remain, so the next onCreate watches only what is
                                // still pending.
                                if (txids.length == 0) {
                                    preferences.edit().remove("txids2Monitor").apply();
                                } else {
                                    preferences.edit().putString("txids2Monitor", String.join(";", txids)).apply();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            lastTransactionUpdate = now;
                        }

                        // Redraws every round, whether or not a poll ran, so confirmation counts
                        // and pending rows follow lastBlock and the lists.
                        OmegaActivity.this.update(false);

                        // Waits 10 s between rounds; once the list is empty the loop ends without
                        // sleeping.
                        if (txids.length > 0) {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // When watching ends, one more server fetch runs. This also happens when
                    // onPause or a newer thread ends the loop.
                    onMagic(null);
                }
            }, "updateTroopEntertain");
            entertainThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The monitoring thread notices this only at the top of its next round, after any running
        // poll and sleep, and then calls onMagic once more.
        keepEntertaining = false;
    }

    /**
     * Runs the server fetch on a new thread. It makes sure the wallet is registered, finishes any
     * pending transaction and offers to buy Bitcoin when everything is empty. It then asks the
     * coinage server for received bitcoins and for money sent back, booking each returned coin as
     * a new wallet transaction. Callers here pass null.
     */
    public void onMagic(View v) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Without a public key nothing can be fetched, so this only starts registration
                // and returns; a later call does the fetch.
                if (App.wallet.pubKey == null) {
                    App.wallet.ensureRegisteredWallet(false);
                    return;
                }

                OmegaActivity.this.update(true);

                // cancel notification
                ((NotificationManager) OmegaActivity.this.getSystemService(NOTIFICATION_SERVICE)).cancel(1);

                // Notification 1 is cancelled just before this. A pending transaction must finish
                // before new coins are booked, so this call only retries it and returns.
                if (App.wallet.pending_type > 0) {
                    OmegaActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OmegaActivity.this, R.string.finishPending, Toast.LENGTH_SHORT).show();
                        }
                    });
                    App.wallet.tryFinishingTransaction(false);
                    return;
                }

                // Only in Bitcoin mode, and only with both the online and the cash total at zero,
                // a dialog offers BitcoinActivity with requestBtc. The fetch below continues in
                // the meantime.
                if (App.wallet.getTotal() == 0 && App.wallet.getCashTotal() == 0 && mCurrency == 0) {
                    OmegaActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dlg = new AlertDialog.Builder(OmegaActivity.this)
                                    .setMessage(R.string.walletEmpty)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @SuppressLint("NewApi")
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent i = new Intent(OmegaActivity.this, BitcoinActivity.class);
                                            i.putExtra("requestBtc", true);
                                            startActivityForResult(i, 12345);
                                        }})
                                    .setNegativeButton(android.R.string.no, null).create();
                            dlg.show();
                            App.fixDlgStyle(dlg);
                        }
                    });
                }

                Sodium sodium = new SodiumAndroid();

                // fetch received bitcoins
                byte[] idBytes = new byte[65];
                // The 32-byte public key becomes 64 hex characters plus a terminating zero byte.
                // That is why the buffer has 65 bytes and only 64 of them go into the query
                // string.
                sodium.sodium_bin2hex(idBytes, 65, App.wallet.pubKey, 32);

                try {
                    App.HttpsResponse response = Wallet.SendCoinageHttpsRequest("https" + "://coins.example/coinage/getbtc.php?wallet=" + (new String(idBytes, 0, 64)), App.wallet.wallet4Coinage());
                    // A reply longer than 40 bytes is treated as an encrypted coin; a shorter,
                    // non-empty one is read as text below.
                    if (response.statusCode == 200 && response.retData.length > 40) {
                        // The reply is a 24-byte nonce followed by the crypto_box ciphertext,
                        // whose 16-byte authentication tag makes the plaintext 16 bytes shorter.
                        byte[] nonce = Arrays.copyOf(response.retData, 24);
                        byte[] ciphertext = Arrays.copyOfRange(response.retData, 24, response.retData.length);
                        byte[] decrypted = new byte[ciphertext.length - 16];

                        // crypto_box_open_easy returns 0 only when the ciphertext authenticates
                        // with App.coinagePubkey and the wallet's private key; any other result is
                        // reported as a failed transaction.
                        if (sodium.crypto_box_open_easy(decrypted, ciphertext, ciphertext.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                            // The plaintext starts with a 16-byte transaction id, followed by one
                            // coin of Wallet.COINSIZE bytes.
                            byte[] transactionId = Arrays.copyOfRange(decrypted, 0, 16);
                            byte[] newCoin = Arrays.copyOfRange(decrypted, 16, 16 + Wallet.COINSIZE);
                            String usage = OmegaActivity.this.getString(R.string.bitcoinsReceived);

                            // current coins plus the new one
                            ArrayList<byte[]> attachedCoins = new ArrayList<>();
                            // The new coin is booked together with every coin already held. This
                            // builds a new list rather than adding to App.wallet.coins.
                            for (int t = 0; t < App.wallet.coins.size(); t++) {
                                attachedCoins.add(App.wallet.coins.get(t));
                            }
                            attachedCoins.add(newCoin);

                            // Type 3 with currency 0 books received bitcoins. Finishing is tried
                            // only when the start succeeds, and a failed finish shows a toast
                            // instead of a redraw.
                            if (App.wallet.transactionStarted(3, transactionId, newCoin, attachedCoins, null, null, null, usage, 0)) {

                                if (App.wallet.tryFinishingTransaction(false)) {

                                    OmegaActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            OmegaActivity.this.update(false);
                                        }
                                    });
                                } else {
                                    OmegaActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(OmegaActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            OmegaActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(OmegaActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else if (response.statusCode == 200 && response.retData.length > 0) {
                        String str = new String(response.retData, "UTF-8");
                        // The literal reply Cheater10 with an online total of zero only starts
                        // registration again on a separate thread. With money present, the wallet
                        // is terminated, and it is registered again only when an XMPP user id
                        // exists. In both cases the fetch stops here.
                        if (str.equals("Cheater10") && App.wallet.getTotal() == 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    App.wallet.registerWalletCore();
                                }
                            }).start();
                            return;
                        }
                        if (str.equals("Cheater10")) {
                            App.wallet.terminate();
                            if (App.XMPPGlobals.getMyXmppUserid().length() > 0) {
                                App.wallet.ensureRegisteredWallet(false);
                            }
                            OmegaActivity.this.update(true);
                            return;
                        }
                    }

                    // fetch money transferred back
                    response = Wallet.SendCoinageHttpsRequest("https" + "://coins.example/coinage/transback.php?wallet=" + (new String(idBytes, 0, 64)), App.wallet.wallet4Coinage());
                    // The money-back reply is parsed exactly like the one above. This fetch runs
                    // whenever the first one did not return early, including after a coin was
                    // booked.
                    if (response.statusCode == 200 && response.retData.length > 40) {
                        byte[] nonce = Arrays.copyOf(response.retData, 24);
                        byte[] ciphertext = Arrays.copyOfRange(response.retData, 24, response.retData.length);
                        byte[] decrypted = new byte[ciphertext.length - 16];

                        if (sodium.crypto_box_open_easy(decrypted, ciphertext, ciphertext.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                            byte[] transactionId = Arrays.copyOfRange(decrypted, 0, 16);
                            byte[] newCoin = Arrays.copyOfRange(decrypted, 16, 16 + Wallet.COINSIZE);
                            String usage = OmegaActivity.this.getString(R.string.moneyBack);

                            ArrayList<byte[]> attachedCoins = new ArrayList<>();
                            for (int t = 0; t < App.wallet.coins.size(); t++) {
                                attachedCoins.add(App.wallet.coins.get(t));
                            }
                            attachedCoins.add(newCoin);

                            // A returned coin carries its own currency, read from the coin bytes,
                            // and is booked as type 8 in that currency.
                            int currency = Wallet.getCoinCurrency(newCoin);

                            if (App.wallet.transactionStarted(8, transactionId, newCoin, attachedCoins, null, null, null, usage, currency)) {

                                if (App.wallet.tryFinishingTransaction(false)) {

                                    OmegaActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            OmegaActivity.this.update(false);
                                        }
                                    });
                                } else {
                                    OmegaActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(OmegaActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            OmegaActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(OmegaActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    OmegaActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Redraws on the UI thread and can be called from any thread. It optionally shows the progress
     * bar, starts a rate refresh in Bitcoin mode, redraws the totals and the list, and hides the
     * bar 333 ms later.
     */
    public void update(final boolean showProgressBar) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final ProgressBar bar = OmegaActivity.this.findViewById(R.id.indicator);
                if (showProgressBar) {
                    bar.setVisibility(View.VISIBLE);
                    bar.animate();
                }

                if (mCurrency == 0) {
                    OmegaActivity.this.updateBtcRate();
                }
                OmegaActivity.this.updateWallet();

                if (showProgressBar) {
                    new Handler(OmegaActivity.this.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.GONE);
                        }
                    }, 1000*333/1000);
                }
            }
        });
    }

    /**
     * Touches views, so it must run on the UI thread; update and updateBtcRate post their calls
     * there.
     */
    public void updateWallet() {

        ((TextView) this.findViewById(R.id.creditLabel)).setText(String.format(mainFormat, mainFactor * App.wallet.getTotal(mCurrency)));
        ((TextView) this.findViewById(R.id.bitcoinLabel)).setText(String.format(mainFormat, mainFactor * App.wallet.getTotal(mCurrency)));
        ((TextView) this.findViewById(R.id.cashLabel)).setText(String.format(mainFormat, mainFactor * App.wallet.getCashTotal(mCurrency)));

        // App.btcRateTime is in milliseconds and marks the last successful rate fetch; it is shown
        // next to each dollar value.
        Date rateTime = new Date(App.btcRateTime);
        String currentTime = DateFormat.getDateFormat(this).format(rateTime) + " ";
        currentTime += DateFormat.getTimeFormat(this).format(rateTime);

        TextView creditUSD = this.findViewById(R.id.creditUSD);
        TextView bitcoinUSD = this.findViewById(R.id.bitcoinUSD);
        TextView cashUSD = this.findViewById(R.id.cashUSD);

        // Bitcoin mode converts with the dollar rate, so 0.25 ₿ at a rate of 60000 shows 15000.00
        // $. The other mode divides the amount by App.goldRate, so 2.50 $ at 62.5 shows 0.040 g.
        if (mCurrency == 0) {
            creditUSD.setText(String.format("%.2f $ (%s)", mainFactor * App.wallet.getTotal(mCurrency) * App.btcRate, currentTime));
            bitcoinUSD.setText(String.format("%.2f $ (%s)", mainFactor * App.wallet.getTotal(mCurrency) * App.btcRate, currentTime));
            cashUSD.setText(String.format("%.2f $ (%s)", mainFactor * App.wallet.getCashTotal(mCurrency) * App.btcRate, currentTime));
        } else {
            creditUSD.setText(String.format("%.3f g", mainFactor * App.wallet.getTotal(mCurrency) / App.goldRate));
            cashUSD.setText(String.format("%.3f g", mainFactor * App.wallet.getCashTotal(mCurrency) / App.goldRate));
        }

        // Refilled in place from the wallet's transactions in their stored order; the adapter
        // reverses that order itself.
        mCurrencyTransactions.clear();
        for (int t = 0; t < App.wallet.transactions.size(); t++) {
            Transaction tr = App.wallet.transactions.get(t);
            if (tr.currency == mCurrency) {
                mCurrencyTransactions.add(tr);
            }
        }
        ListView transactionList = this.findViewById(R.id.list);
        // Setting the same adapter again makes the ListView rebuild all its rows, which also picks
        // up changes to txidsIn.
        transactionList.setAdapter(transactionList.getAdapter());
    }

    /**
     * Fetches the rate for the current mode on a new thread. Bitcoin uses the public Coinbase spot
     * price in USD; the other mode reads a plain-text gold rate from the coinage server. On
     * success the value goes to App and to shared preferences and the screen is redrawn. An
     * exception or a non-200 reply keeps the old rate and skips the redraw.
     */
    public void updateBtcRate() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (mCurrency == 0) {
                        HttpsURLConnection connection = (HttpsURLConnection) (new URL("https" + "://api.coinbase.com/v2/prices/spot?currency=USD")).openConnection();
                        connection.setAllowUserInteraction(false);
                        connection.setInstanceFollowRedirects(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(7000);
                        connection.setReadTimeout(7000);
                        connection.setRequestMethod("GET");
                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        BufferedReader buffer;
                        if (responseCode < 400) {
                            buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        } else {
                            buffer = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                        }
                        // read the output from the server
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = buffer.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        buffer.close();
                        // The body is read in full even for error statuses, and any status other
                        // than 200 then stops before parsing.
                        if (responseCode != 200) {
                            return;
                        }
                        JSONObject response = new JSONObject(stringBuilder.toString());
                        App.btcRate = Double.parseDouble(((JSONObject) response.get("data")).getString("amount"));
                        App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                        // Preferences hold longs, so the rate is stored in hundredths: 65432.17
                        // becomes 6543217.
                        FileTransferActivity.putSharedPreferencesLong("btcRate", (long) (App.btcRate * 100));
                        FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);
                    } else {
                        HttpsURLConnection connection = (HttpsURLConnection) (new URL("https" + "://coins.example/coinage/goldrate.php")).openConnection();
                        connection.setAllowUserInteraction(false);
                        connection.setInstanceFollowRedirects(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(7000);
                        connection.setReadTimeout(7000);
                        connection.setRequestMethod("GET");
                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        BufferedReader buffer;
                        if (responseCode < 400) {
                            buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        } else {
                            buffer = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                        }
                        // read the output from the server
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = buffer.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        buffer.close();
                        if (responseCode != 200) {
                            return;
                        }
                        App.goldRate = Double.parseDouble(stringBuilder.toString());
                        // Stored in ten-thousandths, so a rate of 62.5 is kept as 625000.
                        FileTransferActivity.putSharedPreferencesLong("goldRate", (long) (App.goldRate * 10000));
                    }
                } catch (Exception e) {
                    return;
                }
                // The redraw is posted to the UI thread because this thread must not touch views.
                OmegaActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        OmegaActivity.this.updateWallet();
                        ListView transactionList = OmegaActivity.this.findViewById(R.id.list);
                        transactionList.setAdapter(transactionList.getAdapter());
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onOnline, onBitcoin and onCash each open a child screen with request code 12345. The
     * currency extra goes to the online and cash screens but not to BitcoinActivity.
     */
    public void onOnline(View v) {
        if (clickAllowed) {
            clickAllowed = false;
            Intent i = new Intent(this, OnlineWalletActivity.class);
            i.putExtra("currency", mCurrency);
            startActivityForResult(i, 12345);
        }
    }

    public void onBitcoin(View v) {
        if (clickAllowed) {
            clickAllowed = false;
            Intent i = new Intent(this, BitcoinActivity.class);
            startActivityForResult(i, 12345);
        }
    }

    public void onCash(View v) {
        if (clickAllowed) {
            clickAllowed = false;
            Intent i = new Intent(this, CashActivity.class);
            i.putExtra("currency", mCurrency);
            startActivityForResult(i, 12345);
        }
    }

    /**
     * Adapter over mCurrencyTransactions that also shows the pending incoming Bitcoin entries from
     * txidsIn as extra leading rows, reading both lists from the activity.
     */
    public class TransactionAdapter extends ArrayAdapter<Transaction> {

        public TransactionAdapter(Context context, ArrayList<Transaction> transactions) {
            super(context, R.layout.transaction, transactions);
        }

        @Override
        public int getCount() {
            // Pending rows plus transactions, or 1 when both are empty so that a placeholder row
            // appears: 2 pending entries and 3 transactions give 5.
            return txidsIn.size() + mCurrencyTransactions.size() > 0 ? txidsIn.size() + mCurrencyTransactions.size() : 1;
        }

        @Override
        public Transaction getItem(int position) {
            int currentPending = txidsIn.size();
            // Pending rows have no Transaction and give null. The other positions map in reverse
            // so the newest transaction comes first: with 2 pending entries and 3 transactions,
            // position 2 gives index 2 and position 4 gives index 0.
            return position < currentPending ? null : mCurrencyTransactions.get(mCurrencyTransactions.size() - 1 - (position - currentPending));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final View view;
            // Reuses a recycled row when ListView offers one; bindView overwrites the row's texts
            // in every branch.
            if (convertView == null) {
                view = OmegaActivity.this.getLayoutInflater().inflate(R.layout.transaction, parent, false);
            } else {
                view = convertView;
            }

            // Populate the data into the template view using the data object
            bindView(position, view);

            // Return the completed view to render on screen
            return view;
        }

        /**
         * Fills a row in one of three ways, chosen by position: a pending incoming Bitcoin entry,
         * a wallet transaction, or the placeholder when the list is empty.
         */
        private void bindView(int position, View view) {

            TextView nameView = view.findViewById(R.id.nameView);
            TextView dateView = view.findViewById(R.id.dateView);
            TextView usageView = view.findViewById(R.id.usageView);
            Button stateView = view.findViewById(R.id.stateView);
            TextView amountView = view.findViewById(R.id.amountView);
            TextView dollarView = view.findViewById(R.id.dollarView);

            int currentPendingIn = txidsIn.size();
            if (position < currentPendingIn) {
                String tx = txidsIn.get(position);
                String[] params = tx.split("#");
                // Fields missing from a short entry read as 0, so an entry not yet queried shows 0
                // confirmations and ? as its date.
                long txBlockBitcoin = params.length > 1 ? Long.parseLong(params[1]) : 0;
                long txTime = params.length > 2 ? Long.parseLong(params[2]) : 0;
                long txBlockChain = params.length > 3 ? Integer.parseInt(params[3]) : 0;
                int blocks2Wait = txBlockBitcoin <= 500000 ? 3 : 4;
                int color = getResources().getColor(R.color.colorPrimary);
                // Tints the row with the primary colour at alpha 255 * 15 / 100 = 38, about 15
                // percent opacity.
                view.setBackgroundColor(Color.argb(255 * 15 / 100, Color.red(color), Color.green(color), Color.blue(color)));
                // Shows lastBlock minus the entry's block, or 0 while either is unknown: with
                // lastBlock 800010 and block 800008 it reads 2/3 confirmations.
                nameView.setText("" + (lastBlock > 0 && txBlockChain > 0 ? lastBlock - txBlockChain : 0) + "/" + blocks2Wait + " " + OmegaActivity.this.getText(R.string.confirmations));
                Format formatter = DateFormat.getDateFormat(OmegaActivity.this);
                String time = formatter.format(txTime * 1000L) + " ";
                formatter = DateFormat.getTimeFormat(OmegaActivity.this);
                time += formatter.format(txTime * 1000L);
                dateView.setText(txTime == 0 ? "?" : time);
                usageView.setText(R.string.futureBitcoins);
                stateView.setText(R.string.pending);
                stateView.setBackgroundResource(R.drawable.round_yellow14);
                // The second field is shown as the amount, scaled by 1e-8: 250000 shows as
                // 0.00250000 ₿ and is converted to dollars at App.btcRate.
                amountView.setText(String.format("%.8f ₿", txBlockBitcoin * 1e-8));
                dollarView.setText(String.format("%.2f $", txBlockBitcoin * 1e-8 * App.btcRate));
                ((ImageView) view.findViewById(R.id.typeImage)).setImageResource(R.drawable.bitcoin);
                return;
            }

            if (position < currentPendingIn + mCurrencyTransactions.size()) {
                view.setBackgroundColor(0);
                Transaction transaction = getItem(position);
                // User id 0 gets a fixed name. Other ids are looked up in the contact database
                // with argument 30 first, and with 3 when that gives nothing.
                if (transaction.userid.equals("0")) {
                    nameView.setText("Example Corp.");
                } else {
                    String name = XMPPTransfer.getStringFromContactDBbyUserid(transaction.userid, 30);
                    if (name == null || name.length() == 0) {
                        name = XMPPTransfer.getStringFromContactDBbyUserid(transaction.userid, 3);
                    }
                    nameView.setText(name);
                }
                // An outgoing watched entry that contains this transaction's id marks the row as
                // pending, whatever its state says.
                boolean isPendingOut = false;
                for (String tx : txidsOut) {
                    if (tx.contains(transaction.transactionId)) {
                        isPendingOut = true;
                    }
                }
                // The low two state bits pick the badge: 3 gives yellow pending, 0 gray pending, 1
                // red canceled and 2 green completed.
                if ((transaction.state & 3) == 3 || isPendingOut) {
                    stateView.setText(R.string.pending);
                    stateView.setBackgroundResource(R.drawable.round_yellow14);
                } else if ((transaction.state & 3) == 0) {
                    stateView.setText(R.string.pending);
                    stateView.setBackgroundResource(R.drawable.round_gray14);
                } else if ((transaction.state & 3) == 1) {
                    stateView.setText(R.string.canceled);
                    stateView.setBackgroundResource(R.drawable.round_red14);
                } else {
                    stateView.setText(R.string.completed);
                    stateView.setBackgroundResource(R.drawable.round_green14);
                }
                // A finished transaction shows its finish time and any other its start time, both
                // in seconds.
                long timeStamp = transaction.finishTime == 0 ? transaction.startTime : transaction.finishTime;
                Format formatter = DateFormat.getDateFormat(OmegaActivity.this);
                String time = formatter.format(timeStamp * 1000L) + " ";
                formatter = DateFormat.getTimeFormat(OmegaActivity.this);
                time += formatter.format(timeStamp * 1000L);
                dateView.setText(time);
                usageView.setText(transaction.usage);
                amountView.setText(String.format(mainFormat, mainFactor * transaction.amount));
                if (mCurrency == 0) {
                    // A non-zero cents field is shown as it is, 12345 as 123.45 $; only rows
                    // without it are converted at the current App.btcRate.
                    dollarView.setText(String.format("%.2f $", transaction.cents != 0 ? transaction.cents * 1e-2 : transaction.amount * mainFactor * App.btcRate));
                } else {
                    dollarView.setText(String.format("%.3f g", mainFactor * transaction.amount / App.goldRate));
                }
                ImageView typeImage = view.findViewById(R.id.typeImage);
                // The icon is chosen by comparing the usage text with the app's cash and Bitcoin
                // strings; any other usage gets the online icon of the mode.
                if (transaction.usage.equals(OmegaActivity.this.getString(R.string.cashBought)) || transaction.usage.equals(OmegaActivity.this.getString(R.string.cashDeposited))) {
                    typeImage.setImageResource(mCurrency == 0 ? R.drawable.cash_wallet : R.drawable.vou_cash);
                } else if (transaction.usage.equals(OmegaActivity.this.getString(R.string.bitcoinsReceived)) || transaction.usage.equals(OmegaActivity.this.getString(R.string.bitcoinsSent))) {
                    typeImage.setImageResource(R.drawable.bitcoin);
                } else {
                    typeImage.setImageResource(mCurrency == 0 ? R.drawable.online : R.drawable.vou_online);
                }
                return;
            }

            // Placeholder for an empty list: the current server-adjusted time, the no-transactions
            // text and a zero amount in the mode's format.
            nameView.setText("");
            long time = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
            Format formatter = DateFormat.getDateFormat(OmegaActivity.this);
            String str = formatter.format(time) + " ";
            formatter = DateFormat.getTimeFormat(OmegaActivity.this);
            str += formatter.format(time);
            dateView.setText(str);
            usageView.setText(R.string.noTransactions);
            stateView.setText("");
            amountView.setText(String.format(mainFormat, 0.0d));
            if (mCurrency == 0) {
                dollarView.setText("0.00 $");
            } else {
                dollarView.setText("0.000 g");
            }
            ((ImageView) view.findViewById(R.id.typeImage)).setImageDrawable(null);
        }
    }
}
