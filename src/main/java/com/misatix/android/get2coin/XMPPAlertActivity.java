/*
 * Shows alerts, toasts, a password prompt and a choice between the local and the cloud wallet. Any
 * thread can ask for one: it starts this activity in a new task with a MSG_TYPE extra, and
 * onCreate builds the matching dialog. State passes through static fields. The cloud wallet
 * snapshot is stored before launch, and the blocking callers (ShowAlert with wait, and
 * AskForEncPW) check a flag every 500 ms until a button handler clears it. Those callers must run
 * off the main thread, because the handlers that end the wait run on the main thread.
 */
package com.misatix.android.get2coin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XMPPAlertActivity extends Activity {
	
	/**
	 * Used only by the TOAST type, which shows the toast again every second for 3 s. It is
	 * cancelled on back press.
	 */
	private CountDownTimer mTimer = null;
	private Toast mToast = null;
	/**
	 * Handle to the open password dialog. The OK and Cancel handlers set it to null, which the
	 * text watcher checks.
	 */
	public static AlertDialog encPWAlert;
	/**
	 * Last password answer. The empty string means no answer yet, and the "cAnCeLeD#NOS" marker
	 * means the user cancelled. It is volatile so that the polling caller thread sees what the UI
	 * thread writes.
	 */
	private static volatile String mEncPW = "";
	/**
	 * True from the moment a password request starts the activity until OK or Cancel is pressed.
	 * Every waiting AskForEncPW caller polls it.
	 */
	private static volatile boolean mEncPWDialogOpen;
	/**
	 * Text typed so far into the password field. If a new password dialog is built while this is
	 * still set, the text is restored.
	 */
	public static String encPWFromUser;
	
	private AlertDialog mAskForOverwriteAlert = null;
	/**
	 * Index of the selected item: 0 is the local wallet, which is checked by default, and 1 is the
	 * cloud wallet.
	 */
	private int mAskForOverwriteAlertChoice = 0;
	/**
	 * Set by ShowAskForOverwriteWalletAlert before launch and read by AskForOverwriteWallet. A
	 * second call before the dialog is built overwrites them.
	 */
	private static String mLocalFilename;
	private static byte[] mCloudData;
	private static java.util.Date mCloudLastModified;
	private static long mCloudCoins;
	private static boolean mIsWallet;
	private static boolean mIsCashCoins;

	/**
	 * Raised by ShowAlert before launch and cleared by the OK handler of every ALERT dialog. A
	 * ShowAlert call with wait polls it.
	 */
	private static boolean mOkAlertIsOpen;
	
	/**
	 * Can be called from any thread, because the toast is posted to the main looper. Connection
	 * warnings are throttled through the preference "lastNoInternetNag", stored in seconds. For
	 * example, with the last warning at 1000 s, a warning at 2700 s is dropped because 2700 < 1000
	 * + 1800, while one at 2800 s is shown and the stored time becomes 2800.
	 */
	public static void ShowToast(final String msg) {
		if (msg.startsWith(App.getContext().getResources().getString(R.string.weak_connection)) || msg.startsWith(App.getContext().getResources().getString(R.string.noInternet))) {
			long nowSecs = System.currentTimeMillis() / 1000;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			// The timestamp is updated only when the warning is actually shown, so warnings
			// dropped in the background do not restart the 30-minute window.
			if (App.isForeground() && !App.isLocked()) {
				long lastApiWarning;
				lastApiWarning = prefs.getLong("lastNoInternetNag", 0);
				if (nowSecs < (lastApiWarning + 30 * 60)) {
					return;
				}
				prefs.edit().putLong("lastNoInternetNag", nowSecs).apply();
			} else {
				return;
			}
		}
		// Every other message is also dropped while the app is in the background or locked.
		if (!App.isForeground() || App.isLocked()) {
			return;
		}
		Handler handler = new Handler(App.getContext().getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

    /**
     * With wait, the calling thread sleeps in 500 ms steps until the user presses OK. Messages
     * starting with the verification code text also clear the task, so the other activities in it
     * are removed.
     */
    public static void ShowAlert(String msg, boolean wait) {
		Intent resultIntent = new Intent(App.getContext(), XMPPAlertActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (msg.startsWith(App.getContext().getString(R.string.verificationCode))) {
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		resultIntent.putExtra("ALERT_MSG", msg);
		resultIntent.putExtra("MSG_TYPE", "ALERT");
		resultIntent.putExtra("OPEN_SETTINGS", false);
		resultIntent.putExtra("DEFAULTPHONENUMBER", "");
        // Raised before the activity starts, so the wait loop cannot end before the dialog has
        // appeared.
        mOkAlertIsOpen = true;
		App.getContext().startActivity(resultIntent);
		while (wait && mOkAlertIsOpen) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Same as ShowAlert, but it never waits, and OK opens the phone number entry.
     */
    public static void ShowAlertAndOpenPhoneNumberSettings(String msg) {
		Intent resultIntent = new Intent(App.getContext(), XMPPAlertActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("ALERT_MSG", msg);
		resultIntent.putExtra("MSG_TYPE", "ALERT");
		resultIntent.putExtra("OPEN_SETTINGS", true);
		resultIntent.putExtra("DEFAULTPHONENUMBER", "");
		App.getContext().startActivity(resultIntent);
    }

    /**
     * The cloud wallet snapshot goes into static fields rather than intent extras. The activity
     * reads it when it builds the dialog.
     */
    public static void ShowAskForOverwriteWalletAlert(boolean isWallet, boolean isCashCoins, String localFilename, byte[] cloudData, java.util.Date cloudLastModified, long cloudCoins) {
		mLocalFilename = localFilename;
		mCloudData = cloudData;
		mCloudLastModified = cloudLastModified;
		mCloudCoins = cloudCoins;
		mIsWallet = isWallet;
		mIsCashCoins = isCashCoins;
		Intent resultIntent = new Intent(App.getContext(), XMPPAlertActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("MSG_TYPE", "AskForOverwriteWallet");
		App.getContext().startActivity(resultIntent);
    }

    /**
     * Blocks until the user answers. It returns the typed password or the cancel marker. A caller
     * that arrives while a dialog is open waits inside the lock, and a cancelled answer is not
     * shared, so that caller then opens its own dialog.
     */
    public static String AskForEncPW(String title, String msg) {
		Intent resultIntent = new Intent(App.getContext(), XMPPAlertActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("MSG_TYPE", "ASKFORENCPW");
		resultIntent.putExtra("ALERT_TITLE", title);
		resultIntent.putExtra("ALERT_MSG", msg);
		// The last answer is kept only while another request is still open, so that the request
		// can share it. One caller at a time checks and raises the flag.
		synchronized (XMPPAlertActivity.class) {
			if (!mEncPWDialogOpen) {
				mEncPW = "";
			}
	        while (mEncPWDialogOpen) { // Wait for end of older activation
	            try {
	                Thread.sleep(500);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }
			if (!mEncPW.isEmpty() && !mEncPW.equals("cAnCeLeD" + "#NOS")) {
				return mEncPW;
			}
			mEncPWDialogOpen = true;
		}
		// The activity starts after the lock is released. The raised flag keeps later callers
		// waiting inside the synchronized block.
		App.getContext().startActivity(resultIntent);
		while (mEncPWDialogOpen) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The value is set before the flag is cleared, so it is already final when the loop ends.
		return mEncPW;
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Dispatches on MSG_TYPE. A missing type, or an ALERT or TOAST with an empty message,
		// returns without building any dialog.
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
        String msg = intent.getStringExtra("ALERT_MSG");
        String title = intent.getStringExtra("ALERT_TITLE");
        String msgType = intent.getStringExtra("MSG_TYPE");
        final boolean openSettings = intent.getBooleanExtra("OPEN_SETTINGS", false);
        final String defaultPhoneNumber = intent.getStringExtra("DEFAULTPHONENUMBER");
		if (msgType == null || msgType.equals("")) {
			return;
		}
        if (msgType.equals("ALERT")) {
			if (msg == null || msg.equals(""))
				return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens phone number entry, or otherwise stores a non-empty default number.
                    // Both senders shown here put "" as the default number.
                    if(openSettings) {
						XMPPPhonenumber.EnterPhonenumber(false, false);
                    } else if (!defaultPhoneNumber.equals("")) {
						 App.XMPPGlobals.setDefaultPhonenumber(defaultPhoneNumber);
					}
                    // Releases any ShowAlert caller that is waiting on this alert.
                    mOkAlertIsOpen = false;
                    finish();
                }
            });
            Dialog dlg = builder.create();
            dlg.show();
			App.fixDlgStyle(dlg);
        }
		else if (msgType.equals("TOAST")) {
			if (msg == null || msg.equals(""))
				return;
			mToast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
			mToast.show();
			// Counts down 3000 ms in 1000 ms ticks, showing the toast again on each tick so it
			// stays visible. The activity finishes at the end.
			mTimer = new CountDownTimer(3000, 1000) {
				public void onTick(long millisUntilFinished) {
					mToast.show();
				}

				public void onFinish() {
					mToast.show();
					finish();
				}
			};
			mTimer.start();
        } else if (msgType.equals("ASKFORENCPW")) {
			ShowEncPWDialog(title, msg);
        } else if (msgType.equals("AskForOverwriteWallet")) {
			AskForOverwriteWallet();
        }
    }

	@Override
	public void onBackPressed() {
		// The timer is cancelled first, so its onFinish cannot show the toast again or finish a
		// second time.
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this activity with App as the current one.
		App.setCurrentActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Builds the password dialog, with an EditText in a RelativeLayout. OK stays enabled only
	 * while the text has 6 or more characters, which is checked both on show and after every edit.
	 * OK stores the text and Cancel stores the marker. Both then clear the dialog handle, the
	 * typed text and the open flag, which releases the AskForEncPW caller.
	 */
	public void ShowEncPWDialog(String title, String msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setMessage(msg);
		builder.setCancelable(false);
		
		final EditText input = new EditText(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
			// Converts 20 dp to pixels with the system density. At density 2.0 this gives 40 px of
			// margin on the left and right.
			lp.setMargins(
				(int) (20 * Resources.getSystem().getDisplayMetrics().density),
				0,
				(int) (20 * Resources.getSystem().getDisplayMetrics().density),
				0
				);
		input.setLayoutParams(lp);
        final RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rl.addView(input);
        if (encPWFromUser != null) {
            input.setText(encPWFromUser);
        }
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(rl);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The answer is written before the flag is cleared, so the polling thread
					// reads the new answer as soon as it sees false.
					mEncPW = input.getText().toString();
					encPWFromUser = null;
					encPWAlert = null;
					mEncPWDialogOpen = false;
					finish();
				}
			});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					encPWFromUser = null;
					encPWAlert = null;
					// Cancel also writes its marker before the flag is cleared, for the same
					// reason.
					mEncPW = "cAnCeLeD" + "#NOS";
					mEncPWDialogOpen = false;
					finish();
				}
			});

		encPWAlert = builder.create();
        // getButton only returns the buttons after the dialog is shown, so the first enable check
        // runs here. Restored text of 6 or more characters enables OK at once.
        encPWAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                encPWFromUser = input.getText().toString();
                if (encPWFromUser.length() >= 6)
                    encPWAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                else
                    encPWAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (encPWAlert == null)
                    return; // Avoid crash on fast input and Alert closes itself
                encPWFromUser = input.getText().toString();
                if (encPWFromUser.length() >= 6) {
                    encPWAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    encPWAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        encPWAlert.show();
		App.fixDlgStyle(encPWAlert);
	}

	
    /**
     * If "XmppPhoneNrForWallet" is missing, the cloud data replaces the local wallet file without
     * asking. Otherwise the dialog offers two items, each showing a phone number, a dollar value
     * and a time: the local file and the cloud copy. Only OK with the cloud item selected rewrites
     * the file.
     */
    private void AskForOverwriteWallet() {
		String s = App.getContext().getResources().getString(R.string.whichCoinsShouldBeUsed);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
		TextView myMsg = new TextView(this);
		myMsg.setPadding(20, 10, 20, 10);
		myMsg.setTypeface(null, Typeface.BOLD);
		myMsg.setTextColor(Color.BLACK);
		myMsg.setText(s);
		builder.setCustomTitle(myMsg);
		String localPhoneNr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrForWallet");
		if (localPhoneNr == null) {
			XMPPTransfer.writeBackupToLogFile("Backup: AskForOverwriteWallet: key \"XmppPhoneNrForWallet\" not exists -> local wallet never saved -> use wallet from cloud");
			try {
				// Written beside the wallet first, so a failed write leaves the wallet whole
				java.io.File partFile = new java.io.File(mLocalFilename + ".part");
				FileOutputStream fos = new FileOutputStream(partFile);
				fos.write(mCloudData);
				fos.close();
				if (!partFile.renameTo(new java.io.File(mLocalFilename)))
					throw new IOException("The wallet file could not be replaced");
				// Records the phone number the wallet now belongs to, so later calls offer the
				// choice instead of overwriting.
				XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrForWallet", XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr"));
				ShowToast(App.getContext().getResources().getString(R.string.walletBackupLoaded));
				// Replaces the in-memory wallet object after the file has been written.
				App.wallet = new Wallet();
			} catch (IOException e) {
				e.printStackTrace();
				ShowToast(App.getContext().getResources().getString(R.string.walletBackupNotLoaded));
			}
			finish();
			return;
		}
		String cloudPhoneNr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
		java.io.File localFile = new java.io.File(mLocalFilename);
		// If the file does not exist, File.lastModified returns 0, so the epoch date is shown.
		java.util.Date localLastModified = new java.util.Date(localFile.lastModified());
		long localCoins = 0;
		// Which total is shown depends on the flags. If neither flag is set, the local value is 0.
		if (mIsWallet) {
			localCoins = App.wallet.getTotal();
		} else if (mIsCashCoins) {
			localCoins = App.wallet.getCashTotal();
		}
		String localLastModifiedStr;
		localLastModifiedStr = DateFormat.getDateFormat(App.getContext()).format(localLastModified) + " " + DateFormat.getTimeFormat(App.getContext()).format(localLastModified);
		String cloudLastModifiedStr = "";
		// If the cloud time is null, the cloud item shows an empty time.
		if (mCloudLastModified != null)
			cloudLastModifiedStr = DateFormat.getDateFormat(App.getContext()).format(mCloudLastModified) + " " + DateFormat.getTimeFormat(App.getContext()).format(mCloudLastModified);
		// Coin amounts are scaled by 1e-12 and multiplied by App.btcRate. For example,
		// 500000000000 × 1e-12 = 0.5, and at a rate of 60000 that gives "30000.00 $". The format
		// uses the default locale.
		String localChoice = localPhoneNr + String.format(" (%.2f $, %s)", localCoins*1e-12*App.btcRate, localLastModifiedStr);
		String cloudChoice = cloudPhoneNr + String.format(" (%.2f $, %s)", mCloudCoins*1e-12*App.btcRate, cloudLastModifiedStr);
		XMPPTransfer.writeBackupToLogFile("Backup: AskForOverwriteWallet: local choice: '" + localChoice + "', cloud choice: '" + cloudChoice + "'");
		List<String> tmp = new ArrayList<>();
		tmp.add(localChoice);
		tmp.add(cloudChoice);
		final String[] items = tmp.toArray(new String[0]);

        // Item 0 starts checked, which matches the field's initial 0, so pressing OK without
        // touching the list keeps the local wallet.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int choice) {
				mAskForOverwriteAlertChoice = choice;
			}
		});

        // Cancel and back only close the dialog and its screen, so the local wallet is kept.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				mAskForOverwriteAlert.dismiss();
				finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mAskForOverwriteAlert.dismiss();
				finish();
			}
		});

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				mAskForOverwriteAlert.dismiss();
				// Choice 0 writes nothing; the screen just finishes.
				if (mAskForOverwriteAlertChoice == 1) {
					XMPPTransfer.writeBackupToLogFile("Backup: AskForOverwriteWallet: cloud chosen -> overwrite the local wallet with the wallet from the cloud");
					try {
						// Written beside the wallet first, so a failed write leaves the wallet whole
						java.io.File partFile = new java.io.File(mLocalFilename + ".part");
						FileOutputStream fos = new FileOutputStream(partFile);
						fos.write(mCloudData);
						fos.close();
						if (!partFile.renameTo(new java.io.File(mLocalFilename)))
							throw new IOException("The wallet file could not be replaced");
						XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrForWallet", XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr"));
						App.wallet = new Wallet();
					} catch (IOException e) {
						e.printStackTrace();
						// A failed write only shows a toast. The wallet in memory and the stored
						// phone number are left as they were.
						ShowToast(App.getContext().getResources().getString(R.string.walletBackupNotLoaded));
					}
				}
				finish();
            }
        });

        mAskForOverwriteAlert = builder.create();
        mAskForOverwriteAlert.show();
		App.fixDlgStyle(mAskForOverwriteAlert);
    }	
}
