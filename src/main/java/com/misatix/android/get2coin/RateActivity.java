/*
 * Shows the first wallet transaction flagged for a rating and sends the user's star rating for its
 * seller to the payment server. The flag is cleared and the transactions saved before the request,
 * so the same purchase is not offered again whatever the server answers. When no transaction is
 * flagged the screen closes right away.
 */
package com.misatix.android.get2coin;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Rates the seller of a finished service purchase: the first transaction whose state asks for a
 * rating (bit 4). The rating goes to the payment server once; the bit is cleared either way.
 */
public class RateActivity extends AppCompatActivity {

    Transaction mTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate);
        // Takes the first flagged transaction in list order; the others wait for later visits.
        for (Transaction t : App.wallet.transactions)
            if ((t.state & 4) != 0) {
                mTransaction = t;
                break;
            }
        if (mTransaction == null) {
            finish();
            return;
        }
        // The contact's name is prefixed, e.g. "Alex: cleaning"; without a name only the usage
        // shows.
        String name = XMPPTransfer.getStringFromContactDBbyUserid(mTransaction.userid, 2);
        ((TextView) findViewById(R.id.name)).setText((name == null || name.isEmpty() ? "" : name + ": ") + mTransaction.usage);
    }

    public void onRate(View v) {
        final int rating = Math.round(((RatingBar) findViewById(R.id.rating)).getRating());
        // Ratings that round below 1 star, e.g. 0.4, send nothing and leave the flag set.
        if (rating < 1)
            return;
        final Transaction t = mTransaction;
        // Cleared and saved before the request leaves the phone.
        t.state &= ~4L;
        App.wallet.saveTransactions();
        new Thread(new Runnable() {
            public void run() {
                try {
                    final int status = Wallet.SendCoinageHttpsRequest("https://coin-server.example/coinage/rateuser.php?userid=" + t.userid
                            + "&rating=" + rating + "&trid=" + t.transactionId, null).statusCode;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A 200 reply shows OK, any other status shows cancel; either way the
                            // screen then closes.
                            Toast.makeText(RateActivity.this, status == 200 ? android.R.string.ok : android.R.string.cancel, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, "rate").start();
    }

    public void onLater(View v) {
        // Leaves the flag set, so the screen offers this purchase again next time.
        finish();
    }
}
