/*
 * Lists the wallet's cash coins of one currency and runs every action on them: showing a coin,
 * verifying it with the coinage server, sending it to a contact, depositing selected coins, and
 * taking in coins scanned from QR links. Coins are byte arrays kept in App.wallet.cashCoins.
 * mCurrencyCoins is the filtered view that the list adapter reads, and mSelected holds each row's
 * check state at the same index. Network and near-field work runs on worker threads and returns
 * through runOnUiThread, and update() then rebuilds the rows and totals. The actionRunning and
 * selectionRunning flags turn away new taps while work is in progress; dialog buttons, dismiss
 * listeners and worker threads reset them. Coins in different lists are matched by comparing their
 * first COINSIZE bytes.
 */
package com.misatix.android.get2coin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.SodiumAndroid;
import com.sun.jna.Memory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CashActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Set by reInit from mCurrency. mainFormat formats the amount and mainFactor turns a raw coin
     * value into display units, e.g. 150000000000 × 1e-12 = 0.15, shown as "0.15000000 ₿".
     */
    private String mainFormat;
    private double mainFactor;
	/**
	 * 0 selects bitcoin formatting with a dollar conversion; any other value selects dollar
	 * formatting with a gold conversion. Taken from the launching intent and replaced by the
	 * currency of a verified scanned coin.
	 */
	private int mCurrency = 0;

	/**
	 * Toggled by a long press; while set, rows show checkboxes and the deposit button replaces the
	 * scan and buy buttons.
	 */
	private boolean mSelectMode = false;
	/**
	 * Check state per row of mCurrencyCoins, by index. Several places pad it with false before
	 * indexing, because mCurrencyCoins can grow past it.
	 */
	private final ArrayList<Boolean> mSelected = new ArrayList<>();
	/**
	 * Set while a deposit or a post-scan rescan is pending. Long presses, row taps and onGetCoins
	 * are ignored while it is set.
	 */
	private boolean actionRunning = false;
	/**
	 * Set from a row tap until that coin's dialog or action ends, so a second tap cannot open a
	 * second dialog.
	 */
	private boolean selectionRunning = false;

	/**
	 * Coin the user last tapped, or the scanned coin picked for auto-verify. It is read by
	 * showCoin, verifyCurrentCoin and the contact-picker result.
	 */
	private byte[] mCoin;
	/**
	 * Filled by onDepositCoins from the checked rows. The deposit worker removes these coins and
	 * passes the list itself to the transaction.
	 */
	private List<byte[]> mCoins; 		// selected for deposit
	/**
	 * Coins from App.wallet.cashCoins whose currency equals mCurrency, in wallet order. Refilled
	 * only on the UI thread by update().
	 */
	private List<byte[]> mCurrencyCoins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent _intent = getIntent();
		// With no extra the screen opens on currency 0.
		mCurrency = _intent.getIntExtra("currency", 0);
		setContentView(R.layout.cash);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Must run before update(), which formats its labels with mainFormat and mainFactor.
		reInit();

        ImageView img = findViewById(R.id.profilePicture);
		String pictureFilename = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
		// A missing or empty stored file name falls back to the bundled profile image. Otherwise
		// the file is loaded from the app's files directory.
		if ((pictureFilename == null) || (pictureFilename.length() <= 0)) {
            img.setImageResource(R.drawable.user_profile);
		} else {
			String path = App.getContext().getFilesDir().getPath() + File.separator + pictureFilename;
			img.setImageURI(Uri.fromFile(new File(path)));
		}

		// Created before the adapter is attached, because getCount reads it.
		mCurrencyCoins = new ArrayList<>();

		final CoinAdapter mCoinAdapter = new CoinAdapter(this, R.layout.coinrow);
		ListView listView = findViewById(R.id.list);
		listView.setAdapter(mCoinAdapter);
		listView.setOnItemClickListener(this);
		// A long press toggles select mode. Entering it also checks the pressed row unless that
		// coin is blocked; leaving it clears every check.
		listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?>adapterView, View view, int i, long l) {
				if (actionRunning) return true;
				mSelectMode = !mSelectMode;
				findViewById(R.id.scanButton).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
				findViewById(R.id.buyButton).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
				findViewById(R.id.depositButton).setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
				if (mSelectMode) {
					// Pads mSelected so that index i exists before set(i, true).
					for (int j = mSelected.size(); j < mCurrencyCoins.size(); j++) {
						mSelected.add(false);
					}
					byte[] coin = mCurrencyCoins.get(i);
					long showtime = Wallet.getCoinShowTime(coin);
					long now = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
					// A coin of this wallet shown less than 86400 seconds ago, by server-adjusted
					// time, cannot be selected. For example, showtime 1000 and now 50000 gives
					// 50000 < 87400, so the row is blocked and a warning is shown.
					if ((showtime > 0) && (now < showtime + 86400) && !Wallet.getCoinFromOther(coin)) {
						Toast.makeText(CashActivity.this, R.string.coinBlockWarning, Toast.LENGTH_SHORT).show();
					} else {
						mSelected.set(i, true);
					}
				} else {
					mSelected.clear();
				}
				mCoinAdapter.notifyDataSetChanged();
				return true;
			}
		});
		update();

        // Starts one shared near-field session if no other screen has started it.
        if (App.nearField == null) {
			App.nearField = new NearField();
			App.nearField.startStuff(this, true);
		}

		// A link handed over by the launching screen is processed once. Replacing the extras means
		// a later read of this intent no longer finds it.
		String qrString = getIntent().getStringExtra("qrString");
		if (qrString != null) {
			getIntent().replaceExtras(new Bundle());
			handleScannedQRCode(qrString);
		}
	}

    /**
     * Picks the display format, scale and header icon for mCurrency. For example, currency 1 with
     * a value of 2500000 gives 2500000 × 1e-06 = 2.50, shown as "2.50 $". It is called again when
     * a scanned coin switches the currency.
     */
    void reInit() {
    	if (mCurrency == 0) {
    		mainFormat = "%.8f \u20bf";
    		mainFactor = 1e-12;
		} else {
    		mainFormat = "%.2f $";
    		mainFactor = 1e-06;
		}
		ImageView img = findViewById(R.id.cashIcon);
		img.setImageResource(mCurrency == 0 ? R.drawable.cash_wallet : R.drawable.vou_cash);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this screen as the app's current activity each time it becomes visible.
		App.setCurrentActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the list on return from other screens, such as CoinActivity or
		// GetCashActivity, which may have changed the wallet.
		update();
	}
	
	/**
	 * Rebuilds the coin list for the current currency; it may be called on worker threads, and
	 * the list and the views are rebuilt on the UI thread, where the list's adapter reads them.
	 * mSelected only grows here and stays index-aligned with mCurrencyCoins.
	 */
	public void update() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCurrencyCoins.clear();
				// Filters the wallet's cash coins down to the current currency, keeping wallet
				// order.
				for (int i = 0; i < App.wallet.cashCoins.size(); i++) {
					byte[] coin = App.wallet.cashCoins.get(i);
					if (Wallet.getCoinCurrency(coin) == mCurrency) {
						mCurrencyCoins.add(coin);
						if (mSelected.size() < mCurrencyCoins.size()) {
							mSelected.add(false);
						}
					}
				}
				TextView tv = findViewById(R.id.cashLabel);
				// Shows the sum of the current currency's coins in display units.
				tv.setText(String.format(mainFormat, (mainFactor * App.wallet.getCashTotal(mCurrency))));
				// btcRateTime is in milliseconds. The java.sql.Date is used as a plain
				// java.util.Date for the local date and time formatters.
				java.util.Date date = new Date(App.btcRateTime);
				String strTime = DateFormat.getDateFormat(CashActivity.this).format(date) + " ";
				strTime += DateFormat.getTimeFormat(CashActivity.this).format(date);
				tv = findViewById(R.id.cashUSD);
				// Currency 0 shows the dollar value at App.btcRate together with the rate's time.
				// Otherwise grams of gold are shown; for example, 2.50 / goldRate 60 gives "0.042
				// g".
				if (mCurrency == 0) {
					tv.setText(String.format("%.2f $ (%s)", (mainFactor * App.wallet.getCashTotal(mCurrency) * App.btcRate), strTime));
				} else {
					tv.setText(String.format("%.3f g", (mainFactor * App.wallet.getCashTotal(mCurrency) / App.goldRate)));
				}
				((ListView)findViewById(R.id.list)).setAdapter(((ListView)findViewById(R.id.list)).getAdapter());
			}
		});
	}
	
	/**
	 * Takes a coin out of the last path segment of a link, checks its signature against
	 * App.coinageSignkey, and sorts it out on a worker thread. A new coin from another wallet is
	 * kept if its show time is fresh, then confirmed back to the shower. A coin already in the
	 * wallet leads to the own-coin screen, an approval or a duplicate warning. Input of the wrong
	 * size or with a bad signature gets the cashFake toast and a log entry.
	 */
	public void handleScannedQRCode(String link) {
		// Created on the calling thread, so the delayed rescan posted from the worker below runs
		// on that thread's looper.
		Handler cashHandler = new Handler();

		int feIndex = link.lastIndexOf('/');
		// Reverses the URL-safe Base64 alphabet before decoding; for example, the segment "ab_c-"
		// becomes "ab/c+".
		String coinsStr = link.substring(feIndex + 1).replace('_','/').replace('-','+');
		byte[] cash;
		try {
			cash = Base64.decode(coinsStr, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Not Base64 at all: no coin, so it ends as a fake below.
			cash = new byte[0];
		}
		// Bytes past CASHCOINSIZE form a trailer whose last byte is a type tag. With at least 32
		// extra bytes, the 32 right after the coin are the shower's public key, kept only for tags
		// 'a' and 'b'. The trailer is then cut off so only the coin remains. With no trailer both
		// shower fields are cleared.
		if (cash.length > Wallet.CASHCOINSIZE) {
			// Read before the trailer is cut off at the copyOfRange below.
			byte type = cash[cash.length-1];
			if (cash.length >= (Wallet.CASHCOINSIZE + 32)) {
				App.showerPubkey = Arrays.copyOfRange(cash, Wallet.CASHCOINSIZE, Wallet.CASHCOINSIZE + 32);
				// Tags 'b' and 'j' mark the shower as online.
				App.showerIsOnline = (type == 'b') || (type == 'j');
				if ((type != 'a') && (type != 'b')) {
					App.showerPubkey = null;
				}
			} else {
				App.showerPubkey = null;
				// Without a full key, only tag 'x' marks the shower as online.
				App.showerIsOnline = (type == 'x');
			}
			cash = Arrays.copyOfRange(cash, 0, Wallet.CASHCOINSIZE);
		} else {
			App.showerPubkey = null;
			App.showerIsOnline = false;
		}
		// Only exactly CASHCOINSIZE bytes go on. A shorter decode, including the empty array from
		// a Base64 failure, ends at the cashFake toast.
		if (cash.length == Wallet.CASHCOINSIZE) {
			SodiumAndroid sodium = new SodiumAndroid();
			// Bytes 0 to 47 are the signed data and bytes 48 up to COINSIZE the detached
			// signature. Any bytes after COINSIZE are not covered by the check.
			byte[] data = Arrays.copyOfRange(cash, 0, 48);
			byte[] signature = Arrays.copyOfRange(cash, 48, Wallet.COINSIZE);
			int result = sodium.crypto_sign_verify_detached(signature, data, data.length, App.coinageSignkey);
			// A result of 0 means the signature is valid; any other value falls through to the
			// fake handling.
			if (result == 0) {
				// The screen switches to the scanned coin's currency so that the list, totals and
				// any auto-verify use it.
				mCurrency = Wallet.getCoinCurrency(cash);
				reInit();
				final byte[] finalCashCoin = cash;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						long showtime = Wallet.getCoinShowTime(finalCashCoin);
						long now = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
						// A coin without a show time is ignored silently: no toast, nothing
						// stored.
						if (showtime > 0) {
							int found = -1;
							for (int i = 0; i < App.wallet.cashCoins.size(); i++) {
								byte[]coin = App.wallet.cashCoins.get(i);
								byte[]cstr1 = Arrays.copyOfRange(finalCashCoin, 0, Wallet.COINSIZE);
								byte[]cstr2 = Arrays.copyOfRange(coin, 0, Wallet.COINSIZE);
								if (Arrays.equals(cstr1, cstr2)) {
									found = i;
									break;
								}
							}
							// XORs bytes 0 to 15 with bytes 128 to 143. myZeros is 16 only when
							// the two ranges are equal; otherwise p2Match holds a 16-byte id used
							// below.
							int i, myZeros = 0, p2Zeros = 0;
							byte[] p2Match = new byte[16];
							for (i = 0; i < 16; i++) {
								p2Match[i] = (byte) (finalCashCoin[i] ^ finalCashCoin[i + 128]);
								if (p2Match[i] == 0) {
									myZeros++;
								}
							}
							// Coins that are not in the wallet and not marked as from another
							// wallet reach neither branch, so nothing happens.
							if ((found == -1) && Wallet.getCoinFromOther(finalCashCoin)) {
								// Accepted only when now is between showtime and showtime + 30.
								// For example, with showtime 1000, now 1015 is accepted, while 999
								// or 1031 is rejected as expired.
								if ((showtime > now) || (showtime + 30 < now)) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(CashActivity.this, R.string.cashExpired, Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									App.wallet.cashCoins.add(finalCashCoin);
									App.wallet.save();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(CashActivity.this, R.string.cashScanned, Toast.LENGTH_SHORT).show();
										}
									});
									// update() posts its rebuild to the UI thread ahead of
									// anything the code below posts, so the auto-verify search
									// sees the new coin.
									update();

									String userId;
									// bin2hex writes 32 hex characters plus a terminating zero
									// into the 33 bytes; the string drops the terminator, leaving
									// a 32-character user id that addresses the shower.
									byte hex[] = new byte[33];
									sodium.sodium_bin2hex(hex, hex.length, p2Match, p2Match.length);
									userId = new String(hex, 0, hex.length - 1);

									// For auto-verify coins, the copy now in mCurrencyCoins
									// (refreshed on the UI thread by update() above, before this
									// runs there) becomes mCoin and is verified at once. The
									// return skips both the near-field and note paths.
									if (Wallet.getCoinAutoverify(finalCashCoin) == 1) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												for (int j = 0; j < mCurrencyCoins.size(); j++) {
													byte[]coin = mCurrencyCoins.get(j);
													byte[]cstr1 = Arrays.copyOfRange(finalCashCoin, 0, Wallet.COINSIZE);
													byte[]cstr2 = Arrays.copyOfRange(coin, 0, Wallet.COINSIZE);
													if (Arrays.equals(cstr1, cstr2)) {
														mCoin = coin;
														verifyCurrentCoin();
														break;
													}
												}
											}
										});
										return;
									}

									// Near-field is started here only when no session exists, the
									// link carried a shower key, and the shower is not online. The
									// permission counter is stored as 1 first.
									if ((App.nearField == null) && (App.showerPubkey != null) && !App.showerIsOnline) {
										App.nearField = new NearField();
										SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(CashActivity.this);
										sharedprefs.edit().putInt("backchannelPermissionCount", 1).apply();
										if (!App.nearField.startStuff(CashActivity.this, true)) {
											// When startStuff reports false, this worker waits up
											// to 100 × 500 ms = 50 s for a peer to connect or for
											// the session to be cleared elsewhere.
											for (i = 0; i < 100; i++) {
												if ((App.nearField == null) || (App.nearField.connectedPeers.size() >= 1)) {
													break;
												}
												try {
													Thread.sleep(500);
												} catch (InterruptedException e) {
												}
											}
										}
										// A further wait of up to 10 × 200 ms = 2 s for a peer.
										for (i = 0; i < 10; i++) {
											if ((App.nearField == null) || (App.nearField.connectedPeers.size() >= 1)) {
												break;
											}
											try {
												Thread.sleep(200);
											} catch (InterruptedException e) {
											}
										}
									}

									boolean sent = false;
									// confirmCoin is set before sending; the delayed check below
									// opens the scanner again only while it is still set.
									App.confirmCoin = finalCashCoin;
									if (App.nearField != null) sent = App.nearField.sendStuff(userId);
									// When near-field did not send, a note valid for 7 days
									// carries the coin link to the shower instead. Server offset
									// seconds are scaled by 1000 to match the millisecond clock
									// values.
									if (!sent) {
										Calendar cal = Calendar.getInstance();
										cal.add(Calendar.DAY_OF_YEAR, 7);
										long created_at = System.currentTimeMillis() + (1000L * App.mDiffNosServerTimeVsLocalTime);
										long valid_till = cal.getTimeInMillis() + (1000L * App.mDiffNosServerTimeVsLocalTime);
										DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0x00040000, created_at, valid_till, -1);
										note.setMsgGroup(userId);
										note.setMsgTo(userId);
										// The coin goes out in unpadded URL-safe Base64, the form
										// that handleScannedQRCode decodes.
										String msg = "https://payserver.example/coin/" + Base64.encodeToString(finalCashCoin, Base64.NO_WRAP).replace('/', '_').replace('+', '-').replace("=", "");
										note.setText(msg);
										note.setBugMeMode(2);
										note.setSelfieCheck(false);
										XMPPTransfer xmppM = new XMPPTransfer(true);
										XMPPTransfer.SyncContactViaUserID(note.getMsgGroup(), false);
										xmppM.SendGroupNote(note, note.getMsgGroup(), null);
									}

									// After 2400 ms the scanner reopens with a null view, which
									// picks the scanDeleteConfirm prompt. actionRunning is set
									// first and is cleared again by onScanQR.
									cashHandler.postDelayed(new Runnable() {
										public void run() {
											if (App.confirmCoin != null) {
												actionRunning = true;
												onScanQR(null);
											}
										}
									}, 2400);
								}
							} else {
								// found >= 0 means the scanned coin is already in the wallet.
								if (found >= 0) {
									byte[] bin = new byte[16];
									Memory m1 = new Memory(8);
									Memory m2 = new Memory(8);
									// Converts this device's 32-character hex user id into 16
									// bytes for comparison with p2Match; m1 and m2 are 8-byte
									// native buffers for the call's output pointers.
									sodium.sodium_hex2bin(bin, 16, App.XMPPGlobals.getMyXmppUserid().getBytes(StandardCharsets.UTF_8), 32, null, m1, m2);
									// When the scanned copy carries this device's own id, the coin
									// opens in CoinActivity with deleteIt set, and the rest is
									// skipped.
									if (Arrays.equals(p2Match, bin)) {
										App.wallet.userHandlesCash = true;
										Intent myIntent = new Intent(CashActivity.this, CoinActivity.class);
										myIntent.putExtra("coin", finalCashCoin);
										myIntent.putExtra("deleteIt", true);
										startActivity(myIntent);
										return;
									}
									byte[]coin = App.wallet.cashCoins.get(found);
									byte[] c2Match = new byte[16];
									for (i = 0; i < 16; i++) {
										c2Match[i] = (byte) (coin[i] ^ coin[i + 128]);
										if (c2Match[i] == 0) {
											p2Zeros++;
										}
									}
									// Approval happens when the scanned copy's two ranges are
									// equal while the stored copy's differ. The stored show time
									// is reset to 0 and saved on the UI thread, and then
									// silentCashcoinVerify runs on this worker.
									if ((myZeros == 16) && (p2Zeros < 16)) {
										final int finalFound = found;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												App.wallet.setCoinShowTime(finalFound, null, 0);
												App.wallet.save();
												Toast.makeText(CashActivity.this, getString(R.string.coinApproved), Toast.LENGTH_SHORT).show();
											}
										});
										App.wallet.silentCashcoinVerify();
									} else {
										// In every other case a duplicate warning is shown and the
										// scanner opens again.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(CashActivity.this, R.string.cashDuplicate, Toast.LENGTH_SHORT).show();
												onScanQR(null);
											}
										});
									}
								}
							}
						}
					}
				}, "handleCashcoin");
				thread.start();
				return;
			}
		}
		// Reached on a size mismatch or a failed signature check, because a valid coin returns
		// after starting its thread.
		Toast.makeText(this, R.string.cashFake, Toast.LENGTH_SHORT).show();
		XMPPTransfer.writeToLogFile(getString(R.string.cashFake) + ": " + link);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action bar's home button closes this screen; other items go to the default handling.
		if (itemId == android.R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Opens mCoin in CoinActivity. userHandlesCash stays set for the whole time the coin screen is
	 * open.
	 */
	void showCoin() {
		App.wallet.userHandlesCash = true;
		Intent myIntent = new Intent(CashActivity.this, CoinActivity.class);
		myIntent.putExtra("coin", mCoin);
		startActivity(myIntent);
	}

	/**
	 * Shows a non-cancelable dialog for a coin marked invalid. When the coin's bytes 0 to 15 and
	 * 128 to 143 differ, their XOR is turned into a hex user id, and the title either says the
	 * coin was shown here before or names the contact it came from. OK removes the coin from the
	 * wallet by prefix match, saves, refreshes and clears selectionRunning.
	 */
	public void handleInvalidCoin(final byte[] coin) {
		String text = getString(R.string.coinInvalid);
		int i, myZeros = 0;
		byte[]c2Match = new byte[16];
		for (i = 0; i < 16; i++) {
			c2Match[i] = (byte) (coin[i] ^ coin[i + 128]);
			if (c2Match[i] == 0) {
				myZeros++;
			}
		}
		// With 16 zero bytes there is no embedded id, so only the plain invalid text is shown.
		if (myZeros < 16) {
			SodiumAndroid sodium = new SodiumAndroid();
			String userId;
			byte hex[] = new byte[33];
			sodium.sodium_bin2hex(hex, hex.length, c2Match, c2Match.length);
			userId = new String(hex, 0, hex.length - 1);
			if (userId.equals(App.XMPPGlobals.getMyXmppUserid())) {
				text += " " + getString(R.string.coinShownBefore);
			} else {
				String name = XMPPTransfer.getStringFromContactDBbyUserid(userId, 30);
				String jid;
				// With a stored name the source reads "name (jid)". Without one it reads just the
				// jid, and with no jid no source is added.
				if ((name != null) && (name.length() != 0)) {
					jid = name + " (" + XMPPTransfer.getStringFromContactDBbyUserid(userId, 3) + ")";
				} else {
					jid = XMPPTransfer.getStringFromContactDBbyUserid(userId, 3);
				}
				if (jid != null) {
					text += " " + getString(R.string.blameCoinSource).replace("%USER%", jid);
				}
			}
		}
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(text)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						//Remove coin from wallet
						for (int j = 0; j < App.wallet.cashCoins.size(); j++) {
							byte[] coin2 = App.wallet.cashCoins.get(j);
							byte[] cstr1 = Arrays.copyOfRange(coin, 0, Wallet.COINSIZE);
							byte[] cstr2 = Arrays.copyOfRange(coin2, 0, Wallet.COINSIZE);
							if (Arrays.equals(cstr1, cstr2)) {
								App.wallet.cashCoins.remove(j);
								break;
							}
						}
						App.wallet.save();
						update();
						selectionRunning = false;
					}
				});
		Dialog dlg = dlgBuilder.create();
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	/**
	 * Asks whether to verify the tapped coin. buttonClicked lets the dismiss listener, which also
	 * fires after a button press, clear selectionRunning only when the dialog was closed without a
	 * button.
	 */
	public void startVerify() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		final boolean[] buttonClicked = {false};
		dlgBuilder.setTitle(R.string.coinUnverified)
				.setMessage(R.string.verifyCoin)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!buttonClicked[0]) selectionRunning = false;
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						buttonClicked[0] = true;
						selectionRunning = false;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						buttonClicked[0] = true;
						// Verification is refused while the wallet has a pending transaction; the
						// flag is cleared so the user can tap again.
						if (App.wallet.pending_type > 0) {
							Toast.makeText(CashActivity.this, R.string.finishPending, Toast.LENGTH_SHORT).show();
							selectionRunning = false;
						} else {
							verifyCurrentCoin();
						}
					}
				});
		Dialog dlg = dlgBuilder.create();
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	/**
	 * Sends mCoin to the coinage server for verification. On an approved, decryptable reply it
	 * records a transaction that exchanges the cash coin for the returned coin, removes the cash
	 * coin and tries to finish the transaction. A plain "Cheater6" reply marks the coin invalid
	 * and opens handleInvalidCoin; other outcomes only clear the flags.
	 */
	public void verifyCurrentCoin() {
		//Webcall to verify cashcoin - if successful (approved) remove cashcoin and add coin to the wallet
		byte[] pack = new byte[Wallet.COINSIZE + 1];
		// The request is a 0x01 marker byte followed by the first COINSIZE bytes of the coin.
		pack[0] = 0x01;
		// The request, the transaction and the removal below all use this copy of the coin.
		byte[] oldcashcoin = mCoin;
		System.arraycopy(oldcashcoin, 0, pack, 1, Wallet.COINSIZE);
		final SodiumAndroid sodium = new SodiumAndroid();
		final byte[] hex = new byte[65];
		// The wallet's 32-byte public key as 64 hex characters plus a terminator; the terminator
		// is dropped when it is put in the query.
		sodium.sodium_bin2hex(hex, hex.length, App.wallet.pubKey, 32);
		final byte[] transferpackEnc = App.wallet.dataPlusWallet4Coinage(pack);
		new Thread(new Runnable() {
			public void run() {
				try {
					App.HttpsResponse response = Wallet.SendCoinageHttpsRequest("https://payserver.example/coinage/vericash.php?wallet=" + (new String(hex, 0, hex.length-1)), transferpackEnc);
					if (response.statusCode == 200) {
						int plainLength;
						// The reply is a 24-byte nonce followed by a box ciphertext whose
						// plaintext is 16 bytes shorter. More than 40 bytes means at least 17
						// bytes of ciphertext, so at least one plaintext byte.
						if (response.retData.length > 40) {
							byte[] nonce = Arrays.copyOf(response.retData, 24);
							byte[] ciphertext = Arrays.copyOfRange(response.retData, 24, response.retData.length);
							plainLength = ciphertext.length - 16;
							byte[] decrypted = new byte[plainLength];
							int result = sodium.crypto_box_open_easy(decrypted, ciphertext, ciphertext.length, nonce, App.coinagePubkey, App.wallet.privKey);
							if (result == 0) {
								// The plaintext starts with a 16-byte transaction id, followed by
								// COINSIZE bytes of the new coin.
								byte[] tranid = Arrays.copyOfRange(decrypted, 0, 16);
								byte[] newcoin = Arrays.copyOfRange(decrypted, 16,  Wallet.COINSIZE+16);
								final String title = getString(R.string.cashVerified);
								ArrayList<byte[]> oldcoins = new ArrayList<byte[]>();
								for (int i = 0; i < App.wallet.coins.size(); i++) {
									oldcoins.add(App.wallet.coins.get(i));
								}
								// Builds a CASHCOINSIZE record from the new coin by the offsets
								// below, leaving every other byte zero. It is passed as the coin
								// to verify, next to the old cash coin.
								byte[] templaceholder = new byte[Wallet.CASHCOINSIZE]; //Write block coin at this position
								System.arraycopy(newcoin, 0, templaceholder, 0, Wallet.COINSIZE);
								System.arraycopy(newcoin, 16, templaceholder, Wallet.COINSIZE, 8);
								System.arraycopy(newcoin, 24, templaceholder, Wallet.COINSIZE+8, 8);
								System.arraycopy(newcoin, 0, templaceholder, Wallet.COINSIZE+16, 16);
								System.arraycopy(newcoin, 32, templaceholder, Wallet.COINSIZE+32, 16);
								List<byte[]> cash2verify = new ArrayList<byte[]>();
								cash2verify.add(templaceholder);
								List<byte[]> cashnew = new ArrayList<byte[]>();
								cashnew.add(oldcashcoin);
								// Only after the transaction is recorded is the cash coin removed
								// and the wallet saved. A failed start or finish falls through to
								// the reply-text check below.
								if (App.wallet.transactionStarted(7, tranid, null, oldcoins, cash2verify, cashnew, null, title, mCurrency)) {
									for (int i = 0; i < App.wallet.cashCoins.size(); i++) {
										byte[]cstr1 = Arrays.copyOfRange(oldcashcoin, 0, Wallet.COINSIZE);
										byte[]cstr2 = Arrays.copyOfRange(App.wallet.cashCoins.get(i), 0, Wallet.COINSIZE);
										if (Arrays.equals(cstr1, cstr2)) {
											App.wallet.cashCoins.remove(i);
											break;
										}
									}
									App.wallet.save();
									if (App.wallet.tryFinishingTransaction(false)) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(CashActivity.this, title, Toast.LENGTH_SHORT).show();
												update();
												actionRunning = false;
												selectionRunning = false;
											}
										});
										return;
									}
								}
							}
						}
						// Decryption failure, a short reply or a failed transaction all arrive
						// here. Only a plain "Cheater6" reply marks the coin invalid.
						if (response.retData.length > 0) {
							String msg = new String(response.retData, "UTF-8");
							if (msg.equals("Cheater6")) {
								//Set cashcoin state to invalid
								for (int i = 0; i < App.wallet.cashCoins.size(); i++) {
									byte[]cstr1 = Arrays.copyOfRange(oldcashcoin, 0, Wallet.COINSIZE);
									byte[]cstr2 = Arrays.copyOfRange(App.wallet.cashCoins.get(i), 0, Wallet.COINSIZE);
									if (Arrays.equals(cstr1, cstr2)) {
										// State 1 is what onItemClick and the row images treat as
										// invalid.
										App.wallet.setCoinState(i, 1);
										break;
									}
								}
								update();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										handleInvalidCoin(mCoin);
									}
								});
							} else {
								// Any other reply only lets the user pick a coin again. After
								// "Cheater6" the flag stays set until the invalid-coin dialog's
								// OK.
								selectionRunning = false;
							}
						} else {
							selectionRunning = false;
						}
					} else {
						selectionRunning = false;
					}
					actionRunning = false;
				} catch (Exception e) {
					actionRunning = false;
					selectionRunning = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CashActivity.this, R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View view, final int index, long id) {
		if (mSelectMode) {
			CheckBox cb = view.findViewById(R.id.selected);
			cb.setChecked(!cb.isChecked());
			return;
		}
		if (actionRunning) return;
		if (selectionRunning) return;
		selectionRunning = true;
		mCoin = mCurrencyCoins.get(index);
		long showtime = Wallet.getCoinShowTime(mCoin);
		boolean before = false;
		boolean canShow = false;
		int state = Wallet.getCoinState(mCoin);
		if (state == 1) {
			// Coin is invalid!
			handleInvalidCoin(mCoin);
		} else if (showtime == 0) {
			// Coin was never marked as shown
			App.wallet.userHandlesCash = true;
			// Lets onDismiss clear selectionRunning only when the menu closed without a choice.
			// The menu ids are local values matched in the switch.
			final boolean[] buttonClicked = {false};
			IconContextMenu iconContextMenu = new IconContextMenu(this);
			iconContextMenu.addItem(getString(R.string.show), mCurrency == 0 ? R.drawable.coin_v : R.drawable.voucher_v, 3454001);
			iconContextMenu.addItem(getString(R.string.sendPayment), mCurrency == 0 ? R.drawable.coin_v : R.drawable.voucher_v, 3454002);
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					buttonClicked[0] = true;
					switch (menuId) {
						case 3454001:
							AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(CashActivity.this);
							final boolean[] buttonClicked2 = {false};
							dlgBuilder.setTitle(R.string.showCoin);
							dlgBuilder.setMessage(R.string.showCoinWarning);
							dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									buttonClicked2[0] = true;
									// Cancelling hands cash handling back by clearing
									// userHandlesCash, which was set before the menu opened.
									App.wallet.userHandlesCash = false;
									selectionRunning = false;
								}
							});
							dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									buttonClicked2[0] = true;
									//Updating showing timestamp
									for (int j = 0; j < App.wallet.cashCoins.size(); j++) {
										byte[] coin = App.wallet.cashCoins.get(j);
										byte[] cstr1 = Arrays.copyOfRange(mCoin, 0, Wallet.COINSIZE);
										byte[] cstr2 = Arrays.copyOfRange(coin, 0, Wallet.COINSIZE);
										if (Arrays.equals(cstr1, cstr2)) {
											App.wallet.setCoinShowTime(j);
											break;
										}
									}
									App.wallet.save();
									showCoin();
									selectionRunning = false;
								}
							});
							dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (!buttonClicked2[0]) selectionRunning = false;
								}
							});
							Dialog dlg = dlgBuilder.create();
							dlg.show();
							App.fixDlgStyle(dlg);
							break;
						case 3454002:
							// Picks a recipient; the result comes back to onActivityResult under
							// request code 438798, where the coin is sent.
							Intent intent = new Intent(CashActivity.this, ContactPickerActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("allow_groups", false);
							startActivityForResult(intent, 438798);
							selectionRunning = false;
							break;
					}
				}

				@Override
				public void onDismiss() {
					if (!buttonClicked[0]) selectionRunning = false;
				}
			});
			Dialog iconContextMenuDialog = iconContextMenu.createMenu("", 0);
			iconContextMenuDialog.show();
			App.fixDlgStyle(iconContextMenuDialog);
		} else {
			//Coin was marked as shown earlier. Check if it can be used anyways and if we have setup the coin by ourself or is from another wallet
			if (Wallet.getCoinFromOther(mCoin)) {
				before = true;
			} else {
				long timenow = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
				// For example, showtime 1000: at 90000 (> 87400) the user may show or verify; at
				// 50000 the coin opens directly.
				if ((showtime > 0) && (timenow > showtime + 86400)) {
					before = true;
					canShow = true;
				} else {
					canShow = true;
				}
			}
			if (canShow && before) {
				// Coin was shown some time ago and it can still be shown.
				// Ask the user how to handle the coin (show coin or verify coin)
				final boolean[] buttonClicked = {false};
				IconContextMenu iconContextMenu = new IconContextMenu(this);
				iconContextMenu.addItem(getString(R.string.show), mCurrency == 0 ? R.drawable.coin_o : R.drawable.voucher_o, 3454001);
				iconContextMenu.addItem(getString(R.string.verifyCoin), mCurrency == 0 ? R.drawable.coin_v : R.drawable.voucher_v, 3454003);
				iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					@Override
					public void onClick(int menuId) {
						buttonClicked[0] = true;
						switch (menuId) {
							case 3454001:
								showCoin();
								selectionRunning = false;
								break;
							case 3454003:
								startVerify();
								break;
						}
					}

					@Override
					public void onDismiss() {
						if (!buttonClicked[0]) selectionRunning = false;
					}
				});
				Dialog iconContextMenuDialog = iconContextMenu.createMenu("", 0);
				iconContextMenuDialog.show();
				App.fixDlgStyle(iconContextMenuDialog);
			} else if (before) {
				startVerify();
			} else {
				showCoin();
				selectionRunning = false;
			}
		}
	}

	/**
	 * Launches the QR scanner, whose result returns to onActivityResult. A null view means the
	 * call came from code after a scan, which picks the delete-confirm prompt instead of the scan
	 * prompt. With a near-field session the prompt ends in " [N]" when peers are connected and "
	 * [n]" when none are.
	 */
	public void onScanQR(View v) {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		integrator.setOrientationLocked(true);
		String msg = getString((v == null) ? R.string.scanDeleteConfirm : R.string.scanCash);
		if (App.nearField != null) {
			msg += ((App.nearField.connectedPeers.size() > 0) ? " [N]" : " [n]");
		}
		integrator.setPrompt(msg);
		integrator.setBeepEnabled(false);
		integrator.initiateScan();
		// Cleared once the scanner is launched, ending the hold set by the delayed rescan.
		actionRunning = false;
	}
	
	/**
	 * Opens GetCashActivity for the current currency unless an action is in progress.
	 */
	public void onGetCoins(View v) {
		if (actionRunning) return;
		Intent newActivity = new Intent(CashActivity.this, GetCashActivity.class);
		newActivity.putExtra("currency", mCurrency);
		startActivityForResult(newActivity, 12345);
	}

	/**
	 * Deposits the checked coins to this wallet. The pack is one count byte followed by COINSIZE
	 * bytes per coin; for example, 3 coins give 3 × COINSIZE + 1 bytes. After confirmation the
	 * worker posts the pack, and on a decryptable reply removes the coins and records a
	 * transaction that adds the returned coin. A plain "Cheater6" reply for a single coin marks
	 * that coin invalid.
	 */
	public void onDepositCoins(View v) {
		if (App.wallet.pending_type > 0) {
			Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
			return;
		}
		// Pads mSelected so that each row of mCurrencyCoins has a state.
		for (int j = mSelected.size(); j < mCurrencyCoins.size(); j++) {
			mSelected.add(false);
		}
		mCoins = new ArrayList<>();
		int selected = 0;
		for (int i = 0; i < mSelected.size(); i++) {
			if (mSelected.get(i)) {
				selected++;
				mCoins.add(mCurrencyCoins.get(i));
			}
		}
		if (selected == 0) {
			Toast.makeText(this, R.string.selectCoinsFirst, Toast.LENGTH_SHORT).show();
			return;
		}
		final byte[] transferpack = new byte[Wallet.COINSIZE * selected + 1];
		transferpack[0] = (byte) (selected);
		long total = 0;
		for (int i = 0; i < mCoins.size(); i++) {
			// total is the sum of raw values, scaled by mainFactor only for the dialog text.
			total += Wallet.getCoinValue(mCoins.get(i));
			System.arraycopy(mCoins.get(i), 0, transferpack, i * Wallet.COINSIZE + 1, Wallet.COINSIZE);
		}
		// The check comes after the pack is built, so a repeated press while a deposit runs shows
		// nothing new.
		if (actionRunning) return;
		actionRunning = true;

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.depositCoins);
		dialog.setIcon(R.mipmap.ic_launcher);
		String msg;
		msg  = getString(R.string.receiver) + ": " + getString(R.string.you) + "\n";
		msg += String.format(mainFormat, (mainFactor * total));
		if (mCurrency == 0) {
			msg += String.format(" (~%.2f $)", (mainFactor * total * App.btcRate));
		} else {
			msg += String.format(" (~%.3f g)", (mainFactor * total / App.goldRate));
		}
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Cancel releases the hold taken above; the dialog cannot be dismissed any other
				// way.
				actionRunning = false;
			}
		});
		final int finalSelected = selected;
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//POST /coinage/depocash.php?wallet=...&currency=...
				final SodiumAndroid sodium = new SodiumAndroid();
				final byte[] hex = new byte[65];
				sodium.sodium_bin2hex(hex, hex.length, App.wallet.pubKey, 32);
				final byte[] transferpackEnc = App.wallet.dataPlusWallet4Coinage(transferpack);
				new Thread(new Runnable() {
					public void run() {
						try {
							App.HttpsResponse response = Wallet.SendCoinageHttpsRequest("https://payserver.example/coinage/depocash.php?wallet=" + (new String(hex, 0, hex.length-1)) + "&currency=" + mCurrency, transferpackEnc);
							if (response.statusCode == 200) {
								int plainLength;
								if (response.retData.length > 40) {
									byte[] nonce = Arrays.copyOf(response.retData, 24);
									byte[] ciphertext = Arrays.copyOfRange(response.retData, 24, response.retData.length);
									plainLength = ciphertext.length - 16;
									byte[] decrypted = new byte[plainLength];
									int result = sodium.crypto_box_open_easy(decrypted, ciphertext, ciphertext.length, nonce, App.coinagePubkey, App.wallet.privKey);
									if (result == 0) {
										byte[] tranid = Arrays.copyOfRange(decrypted, 0, 16);
										byte[] newcoin = Arrays.copyOfRange(decrypted, 16,  Wallet.COINSIZE+16);
										final String title = getString(R.string.cashDeposited);
										// The list object itself is passed as the coins to verify;
										// mCoins is not reassigned during the deposit.
										List<byte[]> cash2verify = mCoins;
										for (int i = 0; i < mCoins.size(); i++) {
											byte[] mCoin = mCoins.get(i);
											byte[] coin = null;
											for (int j = 0; j < App.wallet.cashCoins.size(); j++) {
												coin = App.wallet.cashCoins.get(j);
												byte[] cstr1 = Arrays.copyOfRange(mCoin, 0, Wallet.COINSIZE);
												byte[] cstr2 = Arrays.copyOfRange(coin, 0, Wallet.COINSIZE);
												if (Arrays.equals(cstr1, cstr2)) {
													App.wallet.cashCoins.remove(j);
													break;
												}
											}
										}
										// Clears the selection and leaves select mode; the
										// UI-thread blocks below bring back the scan and buy
										// buttons.
										mSelected.clear();
										mSelectMode = false;
										ArrayList<byte[]> oldcoins = new ArrayList<byte[]>();
										for (int i = 0; i <App.wallet.coins.size(); i++) {
											oldcoins.add(App.wallet.coins.get(i));
										}
										// The returned coin is appended to a copy of the wallet's
										// coins for the transaction.
										oldcoins.add(newcoin);
										if (App.wallet.transactionStarted(6, tranid, newcoin, oldcoins, null, cash2verify, null, title, mCurrency)) {
											App.wallet.save();
											if (App.wallet.tryFinishingTransaction(false)) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														findViewById(R.id.scanButton).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
														findViewById(R.id.buyButton).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
														findViewById(R.id.depositButton).setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
														Toast.makeText(CashActivity.this, R.string.cashDeposited, Toast.LENGTH_SHORT).show();
														update();
														actionRunning = false;
													}
												});
												return;
											}
										}
										// Reached when the transaction could not be started or
										// finished, after the cash coins were already removed from
										// the in-memory list.
										actionRunning = false;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												findViewById(R.id.scanButton).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
												findViewById(R.id.buyButton).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
												findViewById(R.id.depositButton).setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
												Toast.makeText(CashActivity.this, R.string.transactionFailed, Toast.LENGTH_SHORT).show();
											}
										});
									}
								} else if (response.retData.length > 0) {
									String msg = new String(response.retData, "UTF-8");
									// Only a single-coin deposit can be blamed, because the
									// rejected coin is then unambiguous.
									if (msg.equals("Cheater6") && (finalSelected == 1)) {
										//Set coin state to invalid
										byte[] coin = null;
										// Searches from the end for the first checked row;
										// mSelected was not cleared on this path.
										for (int i = mSelected.size()-1; i >= 0; i--) {
											if (mSelected.get(i)) {
												coin = mCurrencyCoins.get(i);
												break;
											}
										}
										if (coin == null) {
											return;
										}
										for (int j = 0; j < App.wallet.cashCoins.size(); j++) {
											byte[] coin2 = App.wallet.cashCoins.get(j);
											byte[] cstr1 = Arrays.copyOfRange(coin, 0, Wallet.COINSIZE);
											byte[] cstr2 = Arrays.copyOfRange(coin2, 0, Wallet.COINSIZE);
											if (Arrays.equals(cstr1, cstr2)) {
												App.wallet.setCoinState(j, 1);
												break;
											}
										}
										update();
										final byte[] finalCoin = coin;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												handleInvalidCoin(finalCoin);
											}
										});
										actionRunning = false;
										return;
									}
								}
							}
							// Any other status or reply ends with the transactionNotPossible
							// toast.
							actionRunning = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(CashActivity.this, R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							actionRunning = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(CashActivity.this, R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}
		});
		Dialog dlg = dialog.create();
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		if (requestCode == 1) {
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			if ((App.nearField == null) || !granted) {
				App.nearField = null;
				return;
			}
			App.nearField.startStuff(this, true);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 718) {
			BluetoothManager bluetoothManager = (BluetoothManager)App.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

			if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
				App.nearField = null;
				return;
			}
			if (App.nearField != null) {
				App.nearField.startStuff(this, true);
			}
		} else if (requestCode == 719) {
			LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
			boolean enabledGPS = false;
			boolean enabledWiFi = false;

			// A provider that throws counts as disabled; near-field needs GPS or network location.
			try {
				enabledGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch(Exception ex) {}

			try {
				enabledWiFi = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch(Exception ex) {}

			if (!enabledGPS && !enabledWiFi) {
				App.nearField = null;
				return;
			}
			if (App.nearField != null) {
				App.nearField.startStuff(this, true);
			}
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				if (scanResult.getContents() != null) {
					//Handle Cashcoin scan
					String link = scanResult.getContents();
					// Other scanned text is ignored silently.
					if (link.startsWith("https://") && link.contains("/coin/")) {
						handleScannedQRCode(link);
					}
				}
			}
		} else if (requestCode == 438798) {
			// Every path clears userHandlesCash.
			if (resultCode == Activity.RESULT_CANCELED) {
				App.wallet.userHandlesCash = false;
			} else {
				if (resultCode == Activity.RESULT_OK) {
					String contactData[] = data.getStringArrayExtra("contact_data");
					if (contactData.length > 0) {
						// Verify userID
						if ((contactData[0] != null) && (contactData[0].length() == 32)) {
							String jid = XMPPTransfer.getStringFromContactDBbyUserid(contactData[0], 6);
							if ((jid != null) && (jid.length() != 0)) {
								String userId = contactData[0];
								if (!userId.equals(App.XMPPGlobals.getMyXmppUserid())) {
									int i;
									Calendar cal = Calendar.getInstance();
									cal.add(Calendar.DAY_OF_YEAR, 7);
									long created_at = System.currentTimeMillis() + (1000L * App.mDiffNosServerTimeVsLocalTime);
									long valid_till = cal.getTimeInMillis() + (1000L * App.mDiffNosServerTimeVsLocalTime);
									DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0x00010000, created_at, valid_till, -1);
									byte[] coin = mCoin;
									long showtime = Wallet.getCoinShowTime(coin);
									// A coin sent without ever being shown gets a show time first,
									// so the wallet treats it as handed out.
									if (showtime == 0) {
										//Coin marked as shown (if not marked yet)
										for (i = 0; i < App.wallet.cashCoins.size(); i++) {
											byte[]coin2 = App.wallet.cashCoins.get(i);
											byte[]cstr1 = Arrays.copyOfRange(coin, 0, Wallet.COINSIZE);
											byte[]cstr2 = Arrays.copyOfRange(coin2, 0, Wallet.COINSIZE);
											if (Arrays.equals(cstr1, cstr2)) {
												App.wallet.setCoinShowTime(i);
												break;
											}
										}
									}
									// The note carries 16 zero bytes followed by the full cash
									// coin, in Base64 with a fixed label suffix.
									byte[] attachment = new byte[Wallet.CASHCOINSIZE + 16];
									System.arraycopy(coin, 0, attachment, 16, Wallet.CASHCOINSIZE);
									note.setText(Base64.encodeToString(attachment, Base64.NO_WRAP).trim() + ";d=a Cash Coin");
									note.setMsgTo(userId);
									note.setMsgGroup(userId);
									note.setBugMeMode(2);
									note.setSelfieCheck(false);
									note.setSendState(4);
									// The note is stored locally with send state 4 before it is
									// sent.
									DataAdapter localDB = new DataAdapter();
									localDB.open(false);
									localDB.createBotherMeNote(note);
									localDB.close();
									XMPPTransfer xmppM = new XMPPTransfer(true);
									xmppM.SendGroupNote(note, userId, null);
									//Update Coins
									for (i = 0; i < App.wallet.cashCoins.size(); i++) {
										byte[]coin2 = App.wallet.cashCoins.get(i);
										byte[]cstr1 = Arrays.copyOfRange(coin, 0, Wallet.COINSIZE);
										byte[]cstr2 = Arrays.copyOfRange(coin2, 0, Wallet.COINSIZE);
										if (Arrays.equals(cstr1, cstr2)) {
											App.wallet.cashCoins.remove(i);
											break;
										}
									}
									App.wallet.save();
									Toast.makeText(CashActivity.this, R.string.cashCoinSent, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(CashActivity.this, R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
				App.wallet.userHandlesCash = false;
			}
		}
	}

	/**
	 * List adapter with no items of its own: its count and rows come from mCurrencyCoins and
	 * mSelected of the enclosing activity.
	 */
	public class CoinAdapter extends ArrayAdapter<String> {
		public CoinAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return (mCurrencyCoins.size());
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			// Reuses a recycled row when the ListView offers one.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.coinrow, parent, false);
			}
			bindView(position, row);
			return row;
		}

		private void bindView(final int position, View row) {
			TextView textView1 = row.findViewById(R.id.coinNumber);
			TextView dateView = row.findViewById(R.id.dateView);
			ImageView imageView = row.findViewById(R.id.coinView);
			TextView amountView = row.findViewById(R.id.amountView);
			TextView dollarView = row.findViewById(R.id.dollarView);

			if (position < mCurrencyCoins.size()) {
				byte[] coin = mCurrencyCoins.get(position);
				// The row label is the first 20 characters of the coin in unpadded URL-safe
				// Base64, followed by "...".
				String addr = Base64.encodeToString(coin, Base64.NO_WRAP).replace('/', '_').replace('+', '-').replace("=", "");
				addr = addr.substring(0, 20) + "...";
				textView1.setText(addr);
				final long cash = Wallet.getCoinValue(coin);
				long date = Wallet.getCoinTime(coin);
				long showtime = Wallet.getCoinShowTime(coin);
				int showcount = Wallet.getCoinShowCount(coin);
				int state = Wallet.getCoinState(coin);
				//Determine image
				boolean before = false;
				boolean canShow = false;
				// Coins from another wallet get an image by state, show count and show time:
				// invalid, never shown (count 0 or less), count above 0 with no show time, or
				// opened. The rest are this wallet's own coins.
				if (Wallet.getCoinFromOther(coin)) {
					before = true;
				} else {
					long timenow = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
					// canShow is true only when the show time lies 0 to 86400 seconds in the past;
					// a future show time does not count.
					if ((showtime != 0) && ((timenow - showtime) >= 0) && ((timenow - showtime) <= 86400)) {
						canShow = true;
					}
				}
				if (before) {
					if (state == 1) {
						//Cash coin is invalid
						imageView.setImageResource(mCurrency == 0 ? R.drawable.coin_invalid : R.drawable.voucher_invalid);
					} else {
						if (showcount <= 0) {
							if (mCurrency == 0) {
								imageView.setImageResource(R.drawable.coin_ovs);
							} else {
								imageView.setImageResource(R.drawable.voucher_ovs);
							}
						} else {
							if (showtime == 0) {
								if (mCurrency == 0) {
									imageView.setImageResource(R.drawable.coin_ov);
								} else {
									imageView.setImageResource(R.drawable.voucher_ov);
								}
							} else {
								// Default display of CoinOrVoucher (opened)
								if (mCurrency == 0) {
									imageView.setImageResource(R.drawable.coin_o);
								} else {
									imageView.setImageResource(R.drawable.voucher_o);
								}
							}
						}
					}
				} else {
					// Own coins: shown within the last day, never shown, or shown over a day ago.
					if ((showtime != 0) && canShow) {
						// Cash coin was shown within the last day
						if (mCurrency == 0) {
							imageView.setImageResource(R.drawable.coin_x);
						} else {
							imageView.setImageResource(R.drawable.voucher_x);
						}
					} else {
						if (showtime == 0) {
							// Cash coin was never shown before
							imageView.setImageResource(mCurrency == 0 ? R.drawable.coin_v : R.drawable.voucher_v);
						} else {
							// The showtime expired - "que sera sera", the coin still could be valid
							if (mCurrency == 0) {
								imageView.setImageResource(R.drawable.coin_o);
							} else {
								imageView.setImageResource(R.drawable.voucher_o);
							}
						}
					}
				}
				//Selected/Checked
				CheckBox cb = row.findViewById(R.id.selected);
				// The listener is attached before setChecked below, so a change of box state while
				// binding also passes through it.
				cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
						byte[] curCoin = mCurrencyCoins.get(position);
						if (isChecked) {
							long showtime = Wallet.getCoinShowTime(curCoin);
							long now = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
							ListView list = findViewById(R.id.list);
							if (showtime > 0) {
								// A coin of this wallet shown within the last day stays unchecked
								// in mSelected, and invalidateViews then redraws its box from that
								// value.
								if ((now < showtime + 86400) && !Wallet.getCoinFromOther(curCoin)) {
									// Recently shown coin is still blocked
									Toast.makeText(CashActivity.this, R.string.coinBlockWarning, Toast.LENGTH_SHORT).show();
									isChecked = false;
								} else {
									// A shown coin is selected alone
									for (int i = 0; i < mSelected.size(); i++) {
										if (i == position) continue;
										mSelected.set(i, false);
									}
								}
							} else {
								// Deselect coins which were shown
								for (int i = 0; i < mSelected.size(); i++) {
									if (mSelected.get(i) && (Wallet.getCoinShowTime(mCurrencyCoins.get(i)) > 0)) {
										mSelected.set(i, false);
									}
								}
							}
							list.invalidateViews();
						}
						mSelected.set(position, isChecked);
					}
				});
				cb.setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
				// Pads mSelected so that get(position) below cannot go out of range.
				for (int j = mSelected.size(); j < mCurrencyCoins.size(); j++) {
					mSelected.add(false);
				}
				cb.setChecked(mSelected.get(position));
				//Date, Cash-Amount, $-Amount
				String strDate = DateFormat.getDateFormat(CashActivity.this).format(date * 1000) + " ";
				strDate += DateFormat.getTimeFormat(CashActivity.this).format(date * 1000);
				dateView.setText(strDate);
				amountView.setText(String.format(mainFormat, (mainFactor * cash)));
				// The second amount is dollars at btcRate for currency 0, otherwise grams of gold
				// at goldRate.
				if (mCurrency == 0) {
					dollarView.setText(String.format("%.2f $", (mainFactor * cash * App.btcRate)));
				} else {
					dollarView.setText(String.format("%.3f g", (mainFactor * cash / App.goldRate)));
				}
			}
		}
	}
}
