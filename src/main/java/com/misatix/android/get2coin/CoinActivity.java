/*
 * Shows one cash coin from the wallet: its value, a converted amount, a QR code carrying the coin,
 * and a 30-second countdown from the coin's show time. onResume starts a one-second timer while
 * the countdown runs. onCountdownTimer updates the label on the UI thread and, once time is up,
 * calls onDelete. deleteIt removes the coin from App.wallet.cashCoins, saves, strikes through the
 * amounts and renders the QR again from altered coin bytes. A "deleteIt" extra runs that removal
 * straight away.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.sql.Date;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CoinActivity extends AppCompatActivity {
	/**
	 * Its first Wallet.COINSIZE bytes identify the coin in App.wallet.cashCoins.
	 */
	byte []mCoin;
	/**
	 * Show time in seconds on the server-adjusted clock; 0 counts as expired.
	 */
	long shown;
	/**
	 * Set by a background reachability check in onResume and read when the QR payload is built.
	 */
	boolean mOnline;
  /**
   * True when opened to delete; it suppresses the countdown and the tip hint.
   */
  boolean deleteAndConfirm;
  private String mainFormat;
	private double mainFactor;

	Timer mCountdownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coin);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mCoin = getIntent().getByteArrayExtra("coin");
		
		if (mCoin == null) {
			finish();
			return;
		}
		
		// Currency 0 is counted in 1e-12 units and shown with eight decimals; any other currency
		// is in 1e-6 dollars, so 1500000 shows 1.50 $.
		int currency = Wallet.getCoinCurrency(mCoin);
		if (currency == 0) {
			mainFormat = "%.8f ₿";
			mainFactor = 1e-12;
		}
		else {
			mainFormat = "%.2f $";
			mainFactor = 1e-6;
		}
		
		TextView t = findViewById(R.id.cashLabel);
		t.setText(String.format(mainFormat, mainFactor * Wallet.getCoinValue(mCoin)));
		
		// App.btcRateTime is read as milliseconds and shown in the device's date and time formats.
		Date date = new Date(App.btcRateTime);
		String s = android.text.format.DateFormat.getDateFormat(this).format(date);
		s += " " + android.text.format.DateFormat.getTimeFormat(this).format(date);

		t = findViewById(R.id.cashUSD);
		if (currency == 0) {
			t.setText(String.format("%.2f $ (%s)", mainFactor * Wallet.getCoinValue(mCoin) * App.btcRate, s));
		}
		else {
			// Coins in other currencies show their dollar value divided by App.goldRate as grams.
			t.setText(String.format("%.3f g", mainFactor * Wallet.getCoinValue(mCoin) / App.goldRate));
		}

		showQRCoin(mCoin);
		
    deleteAndConfirm = getIntent().getBooleanExtra("deleteIt", false);
    if (deleteAndConfirm) {
    	deleteIt();
    }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
    // Same delete path for an intent delivered to an existing instance.
    deleteAndConfirm = intent.getBooleanExtra("deleteIt", false);
    if (deleteAndConfirm) {
    	deleteIt();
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
    
	  // mOnline only affects QR codes built after this thread finishes.
	  new Thread(new Runnable() {
      @Override
      public void run() {
      	mOnline = XMPPTransfer.isInternetReachable(true, true);
      }
    }).start();
	
	  // Starts only if no timer runs and no delete is pending; onStop clears the timer so a later
	  // resume can start it again.
	  if (mCoin != null && !deleteAndConfirm && mCountdownTimer == null) {
			shown = Wallet.getCoinShowTime(mCoin);
			long time = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
			// Example: shown at 1000 and now 1012 is inside the window, so a timer ticks every
			// second. Outside the window a single call marks the coin expired.
			if (shown != 0 && time - shown >= 0 && time - shown <= 30) { // if shown within last 30s
				mCountdownTimer = new Timer();
				mCountdownTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						onCountdownTimer();
					}
				}, 0, 1000);
			}
			else {
				onCountdownTimer();
			}
		}
  }
  
  @Override
	protected void onStop() {
		super.onStop();

  	// Clears the wallet flag and stops ticks while the screen is not visible.
  	App.wallet.userHandlesCash = false;
  	if (mCountdownTimer != null) {
  		mCountdownTimer.cancel();
  		mCountdownTimer = null;
  	}
	}

  void onCountdownTimer() {
  	// Runs on the timer thread: the clock is read here, and only the view changes go to the UI
  	// thread.
  	final long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
  	
		final TextView expireLabel = findViewById(R.id.expire);
	  final Button deleteButton = findViewById(R.id.deleteButton);

  	runOnUiThread(new Runnable() {
      @Override
      public void run() {
      	// Sync timer:
      	if (shown != 0 && now - shown >= 0 && now - shown <= 30) { // if shown within last 30s
    			// Remaining seconds: shown 1000 and now 1012 give 18.
    			expireLabel.setText(String.format("%d", shown + 30 - now));
  	  	  deleteButton.setVisibility(View.VISIBLE);
      	}
      	else {
    			// Also reached when shown is 0 or lies in the future, since both fail the window
    			// test.
    			expireLabel.setText(getString(R.string.expired) + " (for 24h)");
  	    	expireLabel.setTextColor(0xffff0000);
  	    	deleteButton.setVisibility(View.VISIBLE);
  	    	if (mCountdownTimer != null) {
  	    		mCountdownTimer.cancel();
  	    		mCountdownTimer = null;
  	    	}
    			// The timer is cancelled first, so further ticks do not reach this branch.
    			onDelete(null); // because time is up
    		}

        // show confirm buton after 15s
      	if (shown != 0 && now - shown >= 15) {
    			Button confirmButton = findViewById(R.id.confirmButton);
          confirmButton.setVisibility(View.VISIBLE);
    		}
      }
  	});
	}

	void showQRCoin(byte []coinData) {
		// With App.nearField present, the payload is the coin plus 32 bytes of the wallet public
		// key plus one mode byte. Otherwise it is the coin plus 'x' when online, or the coin
		// alone.
		byte []data=coinData;

		if (App.nearField != null) {
			data = new byte [coinData.length + 33];

			System.arraycopy(coinData, 0, data, 0, coinData.length);
			System.arraycopy(App.wallet.pubKey, 0, data, coinData.length, 32);
			
			// add mode flag 'a' for BT only, 'b' for BT and online
			data[coinData.length + 32] = mOnline ? (byte) 'b' : (byte) 'a';
		}
		else {
			// add mode flag 'x' only if there is no BT
			if (mOnline) {
				data = new byte [coinData.length + 1];
				
				System.arraycopy(coinData, 0, data, 0, coinData.length);
				data[coinData.length] = 'x';
			}
		}
		
		// Converted to the URL-safe Base64 alphabet with padding dropped, so it fits in the URL
		// path.
		String s = Base64.encodeToString(data, Base64.NO_WRAP);
		s = s.replace('/', '_');
		s = s.replace('+', '-');
		s = s.replace("=", "");

		QRCodeWriter writer = new QRCodeWriter();
		try {
			// ZXing returns a 512x512 matrix, copied pixel by pixel into an RGB_565 bitmap.
			BitMatrix bitMatrix = writer.encode("https://coin-wallet.example/coin/" + s, BarcodeFormat.QR_CODE, 512, 512);
			int w = bitMatrix.getWidth();
			int h = bitMatrix.getHeight();
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK : Color.WHITE);
				}
			}
			
			ImageView iv = findViewById(R.id.qrImage);
			iv.setImageBitmap(bmp);
			
			iv = findViewById(R.id.btIndicator);
			// Green when App.nearField has connected peers, blue otherwise; hidden when
			// App.nearField is null.
			if (App.nearField != null)
				iv.setImageResource(App.nearField.connectedPeers.size() > 0 ? R.drawable.bt_green : R.drawable.bt_blue);
			iv.setVisibility(App.nearField != null ? View.VISIBLE : View.GONE);
		} catch (WriterException e) {
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void deleteIt() {
  	if (mCountdownTimer != null) {
  		mCountdownTimer.cancel();
  		mCountdownTimer = null;
  	}

		int i = 0;
		// Searches from the end for the wallet coin whose first COINSIZE bytes match; without a
		// match, i ends at -1.
		for(i = App.wallet.cashCoins.size() - 1; i >= 0; i--) {
			if (Arrays.equals(Arrays.copyOfRange(mCoin, 0, Wallet.COINSIZE), Arrays.copyOfRange(App.wallet.cashCoins.get(i), 0, Wallet.COINSIZE))
				) {
				break;
			}
		}
		
		// A coin no longer in the wallet just closes the screen.
		if (i == -1) {
			finish();
			return;
		}
		
		byte []coin = App.wallet.cashCoins.get(i);
		// Copies bytes 0..15 of the stored coin into 128..143 before removal, so the stored array
		// must hold at least 144 bytes; this altered array is what the QR shows below.
		for(int k = 0; k < 16; k ++)
			coin[128 + k] = coin[k];
		// Saved at once so the removal persists even if the screen is left.
		App.wallet.cashCoins.remove(i);
		App.wallet.save();
		
		TextView tv = findViewById(R.id.cashLabel);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tv = findViewById(R.id.cashUSD);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		tv = findViewById(R.id.expire);
		tv.setText(R.string.deleteConfirm);
		tv.setTextColor(0xffff0000);
		
		tv = findViewById(R.id.deleteButton);
		tv.setVisibility(View.GONE);
	  tv = findViewById(R.id.confirmButton);
		tv.setVisibility(View.GONE);
		
		showQRCoin(coin);
	}
	
	public void onDelete(View view) {
		// When Wallet.getCoinFromOther is true, nothing is deleted; CashActivity is brought to the
		// top with the activities above it cleared.
		if (Wallet.getCoinFromOther(mCoin)) {
			Intent intent = new Intent(this, CashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK +
											Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.deleteCoin)
		.setIcon(R.mipmap.ic_launcher)
		.setMessage(R.string.deleteCoinWarning)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deleteIt();
			}
		});
	
		Dialog dlg = alertDialogBuilder.create();
    // Skipped while the activity is finishing.
    if (!isFinishing()) {
  		dlg.show();
  		
  		App.fixDlgStyle(dlg);
    }
	}

	public void onCancel(View view) {
		// The hint is shown until the preference is set. Only answer 1 records it and closes; any
		// other answer keeps the screen open.
		boolean isTip = getIntent().getBooleanExtra("itIsATip", false);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (isTip && !sharedPreferences.getBoolean("tipCancelHintShown", false) && !deleteAndConfirm ) {
   		// YesNoMessageBox returns the answer as a value, so it is called on its own thread.
   		new Thread(new Runnable() {
	      public void run() {
	    		// Converted as 1e-12 units at App.btcRate whatever the coin's currency.
	    		String s = String.format("%.2f", Wallet.getCoinValue(mCoin) * 1e-12 * App.btcRate);
	    		int i = ToastActivity.YesNoMessageBox(getString(R.string.tipCancelHint).replace("%DOLLAR%", s));
	    		if (i != 1)
	    			return;
	    		
	    		sharedPreferences.edit().putBoolean("tipCancelHintShown", true).apply();
	    		finish();
	      }
	    }, "tipCancelHint").start();
		}
		else {
			finish();
		}
	}

	public void onConfirm(View view) {
		// Hidden at once; deleteIt hides it again together with the delete button.
		Button b = findViewById(R.id.confirmButton);
		b.setVisibility(View.GONE);
		
		deleteIt();
	}
}
