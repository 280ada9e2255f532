/*
 * Shows the wallet balance and transaction list for one currency, chosen by the "currency" intent
 * extra: 0 selects the coin view and any other value the dollar view. onCreate picks the number
 * format and scaling factor, attaches the list adapter and calls updateWallet. updateWallet fills
 * the balance labels and rebuilds the filtered transaction list that the adapter reads. In the
 * coin view each onResume fetches the USD spot price on a worker thread, stores it in App and
 * redraws on the UI thread. The send and request buttons open the same payment screen with a flag.
 */
package com.misatix.android.get2coin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.Format;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OnlineWalletActivity extends AppCompatActivity {
    /**
     * Currency code from the intent; 0 switches to coin formatting and the price lookup, every
     * other value to dollar formatting with gram conversion.
     */
    private int mCurrency;

    private String mainFormat;
    /**
     * Turns raw stored amounts into display units; in the coin view 1,500,000,000,000 times 1e-12
     * gives 1.5, printed as "1.50000000 ₿".
     */
    private double mainFactor;
    /**
     * Holds only the transactions of mCurrency, in wallet order; updateWallet rebuilds it and the
     * adapter reads it by index.
     */
    private ArrayList<Transaction> mCurrencyTransactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mCurrency = intent.getIntExtra("currency", 0);

        setContentView(R.layout.online_wallet);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if(mCurrency == 0) {
            mainFormat = "%.8f \u20BF";
            mainFactor = 1e-12;
        } else {
            mainFormat = "%.2f $";
            mainFactor = 1e-6;
        }

        ImageView image = findViewById(R.id.onlineIcon);
        image.setImageResource((mCurrency == 0) ? R.drawable.online : R.drawable.vou_online);

        // Must exist before the adapter is attached, since getCount reads its size.
        mCurrencyTransactions = new ArrayList<>();
        TransactionAdapter listAdapter = new TransactionAdapter(OnlineWalletActivity.this, R.layout.transaction);
        ListView list = findViewById(R.id.list);
        list.setAdapter(listAdapter);

        ImageView profilePicture = findViewById(R.id.profilePicture);
        String fileName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        // Without a stored file name the default picture is shown; otherwise the name is resolved
        // inside the app's files directory.
        if(fileName == null || fileName.length() <= 0) {
            profilePicture.setImageResource(R.drawable.user_profile);
        } else {
            fileName = App.getContext().getFilesDir().getPath() + File.separator + fileName;
            File imageFile = new File(fileName);
            profilePicture.setImageURI(Uri.fromFile(imageFile));
        }

        updateWallet();
    }

    protected void onStart() {
        super.onStart();

        // Records this screen in App as the current activity on every start.
        App.setCurrentActivity(this);
    }

    protected void onResume() {
        super.onResume();

        // Only the coin view needs the USD price, and it is fetched again on every resume.
        if (mCurrency == 0)
            updateBtcRate();
    }

    public void updateWallet() {
        TextView label = findViewById(R.id.creditLabel);
        // The balance is the wallet total for this currency times mainFactor.
        label.setText(String.format(mainFormat, mainFactor * App.wallet.getTotal(mCurrency)));

        // App.btcRateTime is in milliseconds, so it goes straight into the date; the label shows
        // the local date and time at which the rate was taken.
        java.sql.Date date = new java.sql.Date(App.btcRateTime);
        String rateTime = DateFormat.getDateFormat(this).format(date) + " ";
        rateTime += DateFormat.getTimeFormat(this).format(date);

        TextView usd = findViewById(R.id.creditUSD);
        // The coin view converts to dollars with the stored rate; the dollar view divides by
        // App.goldRate to show grams, e.g. 120 $ at a gold rate of 60 gives "2.000 g".
        if(mCurrency == 0)
            usd.setText(String.format("%.2f $ (%s)", mainFactor * App.wallet.getTotal(mCurrency) * App.btcRate, rateTime));
        else
            usd.setText(String.format("%.3f g", mainFactor * App.wallet.getTotal(mCurrency) / App.goldRate));

        // Cleared and rebuilt on each call so that repeated updates do not duplicate entries;
        // wallet order is kept.
        mCurrencyTransactions.clear();
        for(int i = 0; i < App.wallet.transactions.size(); i++) {
            Transaction transaction = App.wallet.transactions.get(i);
            if(transaction.currency != mCurrency)
                continue;
            mCurrencyTransactions.add(transaction);
        }
    }

    public void updateBtcRate() {
        // Network I/O runs on a separate thread; UI changes are posted back with runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL("https://api.coinbase.com/v2/prices/spot?currency=USD");
                    HttpsURLConnection httpCon = (HttpsURLConnection)url.openConnection();
                    httpCon.setAllowUserInteraction(false);
                    httpCon.setInstanceFollowRedirects(true);
                    httpCon.setUseCaches(false);
                    // max. x seconds to establish a connection
                    httpCon.setConnectTimeout(7000);
                    // max. x seconds to read data
                    httpCon.setReadTimeout(7000);
                    httpCon.setRequestMethod("GET");
                    httpCon.connect();

                    // For codes of 400 and above the body is read from the error stream; only a
                    // 200 response is parsed.
                    int responseCode = httpCon.getResponseCode();
                    BufferedReader in;
                    if(responseCode >= 400)
                        in = new BufferedReader(new InputStreamReader(httpCon.getErrorStream()));
                    else
                        in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while((inputLine = in.readLine()) != null)
                        response.append(inputLine);
                    in.close();

                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        // Expects an object whose "data" member holds the price as a string under
                        // "amount".
                        JSONObject json = new JSONObject(response.toString());
                        JSONObject data = (JSONObject)json.get("data");
                        String amount = data.getString("amount");
                        App.btcRate = Double.parseDouble(amount);
                        // The server-to-local offset is in seconds, so it is scaled by 1000 to
                        // match the millisecond clock.
                        App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                        // Preferences keep the rate as hundredths in a long, e.g. 43210.57 becomes
                        // 4321057 and any further digits are dropped.
                        FileTransferActivity.putSharedPreferencesLong("btcRate", (long) (App.btcRate * 100.0));
                        FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                updateWallet();
                                ListView list = findViewById(R.id.list);
                                // Setting the same adapter again makes the list rebuild its rows
                                // from the refreshed mCurrencyTransactions.
                                list.setAdapter(list.getAdapter());
                            }
                        });
                    }
                } catch(Exception e) {
                }
            }
        }).start();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up button just closes this screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Blocks a second payment screen while one is open; both buttons set it, and onActivityResult
     * clears it whatever the request code or result.
     */
    private boolean subActivityStarted = false;
    public void onSendPayment(View view) {
        if(subActivityStarted) return;
        subActivityStarted = true;

        Intent intent = new Intent(this, RequestPaymentActivity.class);
        intent.putExtra("currency", mCurrency);
        intent.putExtra("isRequest", false);
        // isRequest false marks a send; the request code is not checked on return.
        startActivityForResult(intent, 456);
    }

    public void onRequestPayment(View view) {
        if(subActivityStarted) return;
        subActivityStarted = true;

        Intent intent = new Intent(this, RequestPaymentActivity.class);
        intent.putExtra("currency", mCurrency);
        intent.putExtra("isRequest", true);
        startActivityForResult(intent, 123);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        subActivityStarted = false;
    }

    /**
     * Ignores the ArrayAdapter's own data: the count and the rows come from the enclosing
     * activity's mCurrencyTransactions.
     */
    public class TransactionAdapter extends ArrayAdapter<String> {
        public TransactionAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }


        public int getCount() {
            // Reports one row for an empty list, so a placeholder row is drawn instead of blank
            // space.
            return (mCurrencyTransactions.size() > 0) ? mCurrencyTransactions.size() : 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View transactionView = convertView;
            // Recycled rows are reused and only missing ones are inflated; bindView overwrites
            // every field, so no old content survives.
            if(transactionView == null) {
                LayoutInflater inflater = getLayoutInflater();
                transactionView = inflater.inflate(R.layout.transaction, parent, false);
            }
            bindView(position, transactionView);
            return transactionView;
        }

        private void bindView(int position, View view) {
            TextView nameView = view.findViewById(R.id.nameView);
            TextView dateView = view.findViewById(R.id.dateView);
            TextView usageView = view.findViewById(R.id.usageView);
            Button stateView = view.findViewById(R.id.stateView);
            TextView amountView = view.findViewById(R.id.amountView);
            TextView dollarView = view.findViewById(R.id.dollarView);

            if(position < mCurrencyTransactions.size()) {
                // Rows run in reverse: position 0 shows the last entry of the list, position 1 the
                // one before it.
                Transaction transaction = mCurrencyTransactions.get(mCurrencyTransactions.size() - 1 - position);

                // User id "0" gets a fixed name; other ids are looked up in the contact database,
                // and the second field is used when the first is empty.
                if(transaction.userid.equals("0")) {
                    nameView.setText("NOS Ltd.");
                } else {
                    String nickname = XMPPTransfer.getStringFromContactDBbyUserid(transaction.userid, 30);
                    if(nickname == null || nickname.length() == 0)
                        nickname = XMPPTransfer.getStringFromContactDBbyUserid(transaction.userid, 3);
                    nameView.setText(nickname);
                }

                // Only the two low bits of state pick the badge: 0 and 3 both read pending, in
                // gray and yellow, 2 reads completed and 1 canceled; higher bits are ignored, so
                // state 6 shows completed.
                switch((int)(transaction.state) & 3) {
                    case 0:
                        stateView.setText(R.string.pending);
                        stateView.setBackgroundResource(R.drawable.round_gray14);
                        break;
                    case 3:
                        stateView.setText(R.string.pending);
                        stateView.setBackgroundResource(R.drawable.round_yellow14);
                        break;
                    case 2:
                        stateView.setText(R.string.completed);
                        stateView.setBackgroundResource(R.drawable.round_green14);
                        break;
                    case 1:
                        stateView.setText(R.string.canceled);
                        stateView.setBackgroundResource(R.drawable.round_red14);
                        break;
                    default:
                        break;
                }

                // Prefers the finish time and falls back to the start time when it is 0; both are
                // in seconds, hence the multiplication by 1000.
                long transactionDate = transaction.finishTime;
                if(transactionDate == 0)
                    transactionDate = transaction.startTime;
                String date = DateFormat.getDateFormat(OnlineWalletActivity.this).format(transactionDate * 1000) + " ";
                date += DateFormat.getTimeFormat(OnlineWalletActivity.this).format(transactionDate * 1000);
                dateView.setText(date);

                usageView.setText(transaction.usage);

                amountView.setText(String.format(mainFormat, mainFactor * transaction.amount));

                // In the coin view a nonzero cents field wins and is shown directly as dollars,
                // e.g. 1250 cents gives "12.50 $"; otherwise the amount is priced at App.btcRate.
                if(mCurrency == 0) {
                    double nosValue = mainFactor * transaction.amount * ((transaction.cents != 0) ? 0.01 : App.btcRate);
                    dollarView.setText(String.format("%.2f $", (transaction.cents != 0) ? transaction.cents * 0.01 : nosValue));
                } else
                    dollarView.setText(String.format("%.3f g", mainFactor * transaction.amount / App.goldRate));
            } else {
                // Placeholder row for the empty list: the current server-adjusted time, a
                // no-transactions text and zero amounts in this view's format.
                nameView.setText("");

                long transactionDate = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                String date = DateFormat.getDateFormat(OnlineWalletActivity.this).format(transactionDate) + " ";
                date += DateFormat.getTimeFormat(OnlineWalletActivity.this).format(transactionDate);
                dateView.setText(date);

                usageView.setText(R.string.noTransactions);

                stateView.setText("");
                stateView.setBackgroundResource(R.drawable.round_banner14);

                amountView.setText(String.format(mainFormat, 0.0));
                if(mCurrency == 0)
                    dollarView.setText("0.00 $");
                else
                    dollarView.setText("0.000 g");
            }
        }
    }
}
