/*
 * Lets the user set the phone number to register, either a real number with a dialing prefix
 * chosen from a spinner or a self-generated number marked by a leading "555". Binding the dialog
 * view builds a proposed number from one-shot globals, the stored number, SIM subscriptions and
 * the me profile, then fills the prefix spinner and wires the radio buttons, change checkbox and
 * random-number button. showDialog picks the initial text and prefix and replaces the OK handler;
 * that handler cleans up the entry and calls chooseNumberAndCloseDialog, which may first resolve
 * the SIM number and then calls onDialogClosed. onDialogClosed formats the final number, asks for
 * confirmation when it is not backed by the SIM or me profile, and starts verification through
 * XMPPPhonenumber. EnableOKButton runs after every edit, prefix change or checkbox change, and
 * entered text, prefix and checkbox state survive recreation through the saved-state bundle.
 */
package com.misatix.android.get2coin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The fields below are shared by the dialog-building code, the widget listeners, the background
 * SIM pickers and the close path, so most of them carry state from one of these stages to the
 * next.
 */
@SuppressLint("NewApi")
public class XMPPEnterPhonenumberPref  extends DialogPreference {

	/**
	 * Holds the number without its dialing prefix; background pickers write to it only through
	 * post() so the text is set on the UI thread.
	 */
	private EditText mEnterPhonenumberEditText;
	/**
	 * Initial text chosen in showDialog; onSaveInstanceState saves the entered text only when it
	 * differs from this value.
	 */
	private String mEnterPhonenumberEditTextDefault;
	/**
	 * Prefix shown first by showDialog, either mCountryPrefix or the "555" entry.
	 */
	private String mEnterPrefixEditTextDefault;
	/**
	 * Items are country display names (or "555"); every read maps a name through name2country and
	 * then country2phone to get the dialing prefix.
	 */
	private Spinner mEnterPrefixSpinner;
	private CheckBox mChangePhonenumberCheckbox;
	private RadioButton mUseRealPhonenumberRadioButton;
	private RadioButton mCreateSelfGenNumberRadioButton;
	/**
	 * Proposed dialing prefix read from the proposed number; when still empty, showDialog and the
	 * real-number radio derive it from the locale tables.
	 */
	private String mCountryPrefix="";
	/**
	 * Up to three SIM dialing prefixes; getSimCountrys fills slots 0 and 1 by SIM slot,
	 * getMyPhonenumber may add the SIM prefix to the first free slot or slot 2, and any non-empty
	 * entry narrows the spinner to those countries.
	 */
	private String[] mSimPrefixes={"","",""};
	/**
	 * Full proposed number, loaded by getMyPhonenumber only while it is still empty, so later
	 * bindings reuse it.
	 */
	private String mPhonenumber="";
	/**
	 * Proposed number with the prefix and all leading zeros removed.
	 */
	private String mPhonenumberWithoutPrefix="";
	/**
	 * Restored from saved state; an empty string means nothing was saved and the defaults apply.
	 */
	private String mEnteredPhonenumber="";
	private String mEnteredPrefix="";
	/**
	 * Restored change-checkbox state; when true, onBindDialogView unlocks every input.
	 */
	private boolean mChangeCBChecked=false;
	/**
	 * True while the "555" entry is in use; onDialogClosed then prepends "555" instead of a
	 * country prefix.
	 */
	private boolean mSelfGeneratedPhonenumber=false;
	/**
	 * Stays null until showDialog runs, so EnableOKButton does nothing during onBindDialogView.
	 */
	private Button mOK=null;
	/**
	 * Set when a stored number exists; the dialog then opens locked and OK stays disabled until
	 * the change checkbox is ticked.
	 */
	private boolean mInitialChangePhonenumber=false;
	private boolean mGotNumberFromSIM = false;
	/**
	 * In simple mode the explanation, help icon, radios and checkbox are hidden, and closing with
	 * OK first tries to resolve the SIM number.
	 */
	public boolean mSimpleMode=false;
	public boolean mUserHasCancelled = false;
	/**
	 * Once set, radioOn never re-enables the real-number radio, and verification is started as if
	 * no SIM were present.
	 */
	private boolean mPhoneStatePermissionsDenied=false;
	/**
	 * Counts permission requests made by chooseNumberAndCloseDialog; after two, the next attempt
	 * cancels the dialog.
	 */
	private int mReadPhoneStatePermissionsRequests=0;
	/**
	 * SIM number that differs from the typed one; in simple mode onDialogClosed uses it instead of
	 * the field.
	 */
	private String mLine1NumberWhichOverwritesEnteredNumber="";
	/**
	 * Set after the user picked a number from the SIM list, which removes the simple-mode reason
	 * for the confirmation prompt.
	 */
	private boolean mUserHasNumberConfirmed=false;
	/**
	 * Fills the field with random digits; shown only in self-generated mode.
	 */
	private Button mAuto555;

	/**
	 * The cast means the preference must be created with an Activity context, otherwise the
	 * constructor throws ClassCastException.
	 */
	private Activity mContext;
	/**
	 * Verification object started by the last confirmed close; static, so it outlives this
	 * preference instance.
	 */
	public static XMPPPhonenumber mXMPPpn;
	/**
	 * Last button reported to onClick; onDialogClosed checks it for BUTTON_NEGATIVE and resets it
	 * to 0.
	 */
	private int mButtonPress=0;
	/**
	 * Captured once at construction and not refreshed later, unlike getLine1Number's local check.
	 */
	private boolean mSimAbsent = false;
	
	/**
	 * Sets the dialog's title and layout, and records SIM absence for both this dialog and
	 * analytics.
	 */
	public XMPPEnterPhonenumberPref(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mContext= (Activity)ctx;
		setDialogTitle(R.string.enterPhonenumber);
		setDialogIcon(null);
		setDialogLayoutResource(R.layout.enter_phonenumber_pref);
		
        mSimAbsent = XMPPPhonenumber.IsSimAbsent();

        App.owAnalytics.hasSIM = ! mSimAbsent;
	}

	/**
	 * Picks the proposed number in priority order: a pending default number, a pending not-found
	 * number, the stored number of the active profile, the SIM number, then the me profile number.
	 * The two pending globals are one-shot and cleared once read, so a second call no longer sees
	 * them. As side effects it sets mCountryPrefix, mPhonenumberWithoutPrefix,
	 * mSelfGeneratedPhonenumber, mSimPrefixes and several analytics fields.
	 */
	private String getMyPhonenumber() {

		String myPhonenumber = App.XMPPGlobals.getDefaultPhonenumber2();
		if( ! myPhonenumber.equals(""))
		{
			// Clears the pending default so it is offered only once.
			App.XMPPGlobals.setDefaultPhonenumber2("");
		}
		else
		{
			myPhonenumber = "";
		}
		
		// A pending not-found number overrides even the default number and is likewise consumed.
		if(!App.XMPPGlobals.mNotFoundPhonenumber.isEmpty()) {
			myPhonenumber = App.XMPPGlobals.mNotFoundPhonenumber;
			App.XMPPGlobals.mNotFoundPhonenumber = "";
		}
		
		if(myPhonenumber.equals(""))
		{
			if(MessSettingsActivity.mIsSecondaryProfile) 
				myPhonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
			else
				myPhonenumber = XMPPPhonenumber.ReadPhonenumber();
			// A stored number makes the dialog open locked, with the change checkbox as the only
			// way to edit.
			if( ! myPhonenumber.equals("")) mInitialChangePhonenumber=true;
		}
		// Called even when a number is already known, because it also sets mGotNumberFromSIM, may
		// request permission and may start the multi-SIM picker.
		String line1Number = getLine1Number();
		if(myPhonenumber.equals(""))
		{
			// if we have no phonenumber, we use the line1number if available
			myPhonenumber = line1Number;
		}
		
		// The me profile number is cached in globals whether or not it becomes the proposal;
		// onDialogClosed compares against it later.
		String meProfileNumber = XMPPPhonenumber.ReadPhonenumberFromMeProfile();
		if( meProfileNumber != null && meProfileNumber.length() > 0) {
			App.owAnalytics.gotNumberFromMeProfile = true;
			App.XMPPGlobals.setMeProfileNumber(XMPPTransfer.NormalizePhonenumber(meProfileNumber));
		}

		// if we have no phonenumber yet, we use the number of the me profile
		myPhonenumber = XMPPTransfer.NormalizePhonenumber(myPhonenumber.equals("") ? meProfileNumber : myPhonenumber);

		// The prefix is read from the chosen number and becomes the analytics baseline that
		// onDialogClosed compares with.
		mCountryPrefix=XMPPPhonenumber.ReadPhonenumberPrefix(myPhonenumber);
		App.owAnalytics.proposedPrefix = mCountryPrefix;
		if(!mSimAbsent) {
			String simPrefix=XMPPPhonenumber.ReadPhonenumberPrefix(""); // if we do not pass a phonenumber, we get the simPrefix
			// SIM prefixes are collected only when the SIM's prefix agrees with the proposed
			// number's prefix; the SIM prefix is then added to the first free slot, or overwrites
			// slot 2 when slots 0 and 1 are both taken and neither matches.
			if(!simPrefix.isEmpty() && simPrefix.equals(mCountryPrefix)) {
				getSimCountrys();
				if(mSimPrefixes[0].equals(simPrefix) || mSimPrefixes[1].equals(simPrefix)) { // ok, we already have the prefix
				} else {
					if(mSimPrefixes[0].isEmpty()) {
						mSimPrefixes[0] = simPrefix; 
					} else if(mSimPrefixes[1].isEmpty()) {
						mSimPrefixes[1] = simPrefix;
					} else {
						mSimPrefixes[2] = simPrefix;
					}
				}
			}
		}
		
		// The prefix is stripped only when the number really starts with it; otherwise the whole
		// number is kept as the local part.
		if(!XMPPTransfer.PhonenumberIncludesPrefix(myPhonenumber,mCountryPrefix))
			mPhonenumberWithoutPrefix = myPhonenumber;
		else
 			mPhonenumberWithoutPrefix=XMPPTransfer.RemovePrefixFromPhonenumber(myPhonenumber, mCountryPrefix);
		
		// Leading zeros go as well, so a local part "0171234" becomes "171234".
		while(mPhonenumberWithoutPrefix.startsWith("0")) {
			mPhonenumberWithoutPrefix = mPhonenumberWithoutPrefix.substring(1);
		}

		App.owAnalytics.proposedNumber = mPhonenumberWithoutPrefix;

		// self generated phonenumbers are created when neither SIM nor permission to read phone state is available.
		mSelfGeneratedPhonenumber = myPhonenumber.startsWith("555") || (
				((mSimAbsent || mPhoneStatePermissionsDenied ) && (myPhonenumber.equals(""))) && ! mSimpleMode );
		// The analytics prefix is set to "555" here so onDialogClosed can detect when the user
		// switched between a real and a self-generated number.
		if( mSelfGeneratedPhonenumber ) {
			App.owAnalytics.proposedPrefix = "555";
		}

		return myPhonenumber;
	}

	/**
	 * Returns the SIM number: the cached global when set, otherwise a number queried from the
	 * active subscriptions when the permissions are granted. With several candidates it returns ""
	 * right away and a background thread finishes the choice later; without permission it requests
	 * one, and the answer arrives in onRequestPermissionsResult. In both of those cases the caller
	 * gets "" for now.
	 */
	private String getLine1Number() {
		boolean simAbsent = XMPPPhonenumber.IsSimAbsent();
		
		String line1Number = 	"";
		TelephonyManager telephonyMng = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephonyMng.getSimCountryIso();
		if( country != null && ! country.equals("")) {
			country = country.toUpperCase(Locale.ENGLISH);
		} else {
			if( ! simAbsent) {
				country = App.getContext().getResources().getConfiguration().locale.getCountry();
				if(country != null && ! country.equals("")) {
					country = country.toUpperCase(Locale.ENGLISH);
				}
			}
		}
		  
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// Real-number registration without SMS is turned on whenever a SIM is present; nothing in
		// this method ever turns it off.
		if( ! simAbsent) {
			if(prefs.getBoolean("realNumberRegistrationWithoutSMSisAllowed", false) == false) { // allow such registrations when there is a SIM
				SharedPreferences.Editor editor2 = prefs.edit();
				editor2.putBoolean("realNumberRegistrationWithoutSMSisAllowed", true);
				editor2.apply();
			}
		}
		
		// The cached number takes precedence, so the subscriptions are queried only while the
		// cache is empty.
		line1Number = App.XMPPGlobals.getLine1Number();
		
		// Querying is skipped in simple mode, where chooseNumberAndCloseDialog resolves the SIM
		// number at close time instead.
		if(! mSimpleMode  && line1Number.length() == 0 && ! mSimAbsent && prefs.getBoolean("realNumberRegistrationWithoutSMSisAllowed", false)) {
			
			int SdkVersion = Build.VERSION.SDK_INT;

			// ask for permission to read phone state if necessary
			boolean permissionPhonestate = App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && 
					(SdkVersion < Build.VERSION_CODES.R || App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED);
			
 			// Needs READ_PHONE_STATE, and on R and later also READ_PHONE_NUMBERS.
 			if( permissionPhonestate ) {
 				
 				final List<String> choicesL = new ArrayList<String>();
 				SubscriptionManager sman = SubscriptionManager.from(App.getContext());
 				List<SubscriptionInfo> infol = sman. getActiveSubscriptionInfoList();
 				for(SubscriptionInfo i:infol) {
 					String number = i.getNumber();
 					if(number != null && number.length() > 0) {
 						choicesL.add(number);
 					}
 				}
 				if(choicesL.size() == 0) {
 					String simLine1Number = telephonyMng.getLine1Number();			 	                
 					if( simLine1Number != null && simLine1Number.length() > 0) {
 						choicesL.add(simLine1Number);
 					}
 				}
 				// Exactly one candidate is used at once and cached in normalized form.
 				if(choicesL.size() >= 1) {
 					if(choicesL.size() == 1) {
 						line1Number = choicesL.get(0);
 						App.owAnalytics.gotNumberFromSIM = true;
			        
 						App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(line1Number));
 					} else {
 						// Several candidates: the choice box blocks, so it runs on its own thread.
 						// The prompt and the numbers are joined with ';' and the returned choice
 						// counts from 1, so with two numbers a choice of 2 picks choicesL.get(1).
 						Thread t = new Thread(new Runnable() {
 							public void run() {
 								String text = App.getContext().getResources().getString(R.string.simChoice);
 								for(String i:choicesL) {
 									text = text + ";" + i;
 								}
 								int choice = ToastActivity.KeepChoiceMessageBox(text,false);
 								String number = choicesL.get(choice - 1);
 								App.owAnalytics.gotNumberFromSIM = true;
 								App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(number));
        
 								mGotNumberFromSIM=true;
 								String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(number);
 								if(XMPPTransfer.PhonenumberIncludesPrefix(number,prefix)) {
 									number=XMPPTransfer.RemovePrefixFromPhonenumber(number, prefix);
 								}
								// the pick is made on this thread; the field is set on the UI thread
								final String picked = number;
 								if(mEnterPhonenumberEditText != null)
 									mEnterPhonenumberEditText.post(() -> mEnterPhonenumberEditText.setText(picked));
 							}
 						});
 						t.start();
 					}
 				}
 			} else {		
 				// Request code 4879156 is the one onRequestPermissionsResult checks for.
 				if(SdkVersion >= Build.VERSION_CODES.R)  // Android 11
					mContext.requestPermissions( new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}, 4879156);
				else
					mContext.requestPermissions( new String[] {Manifest.permission.READ_PHONE_STATE}, 4879156);
			}
		}
		// Reflects only the synchronous result; the picker thread sets the flag to true later on
		// its own.
		if(! line1Number.isEmpty()) mGotNumberFromSIM=true;
		else mGotNumberFromSIM=false;
		return line1Number;
	}
	/**
	 * For each of two SIM slots, maps the SIM's country ISO code through country2phone into
	 * mSimPrefixes at that slot index. Runs only on Q and later with a SIM present. Newer releases
	 * look up one subscription id per slot; older ones loop over all ids of the slot, so the last
	 * valid one wins. A slot without a valid subscription or country keeps its previous value.
	 */
	private void getSimCountrys() {
		if(!mSimAbsent) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				TelephonyManager telephonyMng = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				SubscriptionManager sman = SubscriptionManager.from(App.getContext());	
	    		int simSlotIdx = 0;
		 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		 			while (simSlotIdx < 2) {
		 				int subId = SubscriptionManager.getSubscriptionId(simSlotIdx);
		 				if(subId != -1) {
	 		 				TelephonyManager tempTm = telephonyMng.createForSubscriptionId(subId);
	 		 	    		if(tempTm != null && tempTm.getSimCountryIso() != null &&  tempTm.getSimCountryIso().toString().isEmpty() == false) {
	 		 	    			mSimPrefixes[simSlotIdx] = XMPPPhonenumber.country2phone.get(tempTm.getSimCountryIso().toUpperCase());
	 		 	    		}
		 				}
		 				simSlotIdx++;
		 			}
		 		} else {
		 			while (simSlotIdx < 2) {
		 				int[] subId = sman.getSubscriptionIds(simSlotIdx);
		 				if(subId != null) {
		 					for(int i = 0; i < subId.length; ++i) {
		 						if(subId[i] != -1) {
		 		 	    			TelephonyManager tempTm = telephonyMng.createForSubscriptionId(subId[i]);
		 		 	    			if(tempTm != null && tempTm.getSimCountryIso() != null &&  tempTm.getSimCountryIso().toString().isEmpty() == false) {
		 		 	    				mSimPrefixes[simSlotIdx] = XMPPPhonenumber.country2phone.get(tempTm.getSimCountryIso().toUpperCase());
		 		 	    			}
		 						}
		 					}
		 				}
		 				simSlotIdx++;
		 			}	    				
		 		}
			}
		}
	}

	/**
	 * Handles the outcome for request code 4879156 and ignores other codes. In simple mode both
	 * outcomes go back to chooseNumberAndCloseDialog, which then retries, resolves or cancels.
	 * Otherwise a denial disables the real-number radio, and a grant repeats the SIM lookup of
	 * getLine1Number, checking only READ_PHONE_STATE.
	 */
	@SuppressLint("MissingPermission")
	public void onRequestPermissionsResult(int requestCode, boolean isGranted) {
        if (requestCode == 4879156) {
            if (isGranted == false) {
            	// Also keeps radioOn from re-enabling the real-number radio later on.
            	mPhoneStatePermissionsDenied = true;
            	if(mSimpleMode) chooseNumberAndCloseDialog();
            	else if(mUseRealPhonenumberRadioButton != null) 
            		mUseRealPhonenumberRadioButton.setEnabled(false);
            } else {
            	mPhoneStatePermissionsDenied = false;
            	if(mSimpleMode) chooseNumberAndCloseDialog();
            	else {
            		if(App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                		final List<String> choicesL = new ArrayList<String>();
                		SubscriptionManager sman = SubscriptionManager.from(App.getContext());
                		List<SubscriptionInfo> infol = sman. getActiveSubscriptionInfoList();
                		for(SubscriptionInfo i:infol) {
                			String number = i.getNumber();
                			if(number != null && number.length() > 0) {
                				choicesL.add(number);
                			}
                		}
                		if(choicesL.size() == 0) {
                			String line1Number;
                			TelephonyManager telephonyMng = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                		 	line1Number = telephonyMng.getLine1Number();  			             			 
        			        if(line1Number != null && line1Number.length() > 0) {
        			        	choicesL.add(line1Number);
        			        }
                		}
                		if(choicesL.size() >= 1) {
                			if(choicesL.size() == 1) {
            		        	// A single number is applied directly, since this callback runs on
            		        	// the UI thread: it is cached, flagged as coming from the SIM, and
            		        	// put into the field without its prefix.
            		        	String number = choicesL.get(0);
            		        	App.owAnalytics.gotNumberFromSIM = true;
            		        	App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(number));
            		        	mGotNumberFromSIM=true;
                 				String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(number);
                          		if(XMPPTransfer.PhonenumberIncludesPrefix(number,prefix)) {
                          			number=XMPPTransfer.RemovePrefixFromPhonenumber(number, prefix);
                          		}
                          		if(mEnterPhonenumberEditText != null)
            						mEnterPhonenumberEditText.setText(number);
                			} else {
                        		// Several numbers: the same blocking picker flow as in
                        		// getLine1Number.
                        		Thread t = new Thread(new Runnable() {
                        			public void run() {
                        				String text = App.getContext().getResources().getString(R.string.simChoice);
                        				for(String i:choicesL) {
                        					text = text + ";" + i;
                        				}
                        				int choice = ToastActivity.KeepChoiceMessageBox(text,false);
                        	        	String number = choicesL.get(choice - 1);
                        	        	App.owAnalytics.gotNumberFromSIM = true;
                        	        	App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(number));
                            			mGotNumberFromSIM=true;
                         				String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(number);
                                  		if(XMPPTransfer.PhonenumberIncludesPrefix(number,prefix)) {
                                  			number=XMPPTransfer.RemovePrefixFromPhonenumber(number, prefix);
                                  		}
                                  		// the pick is made on this thread; the field is set on the UI thread
                                  		final String picked = number;
                                  		if(mEnterPhonenumberEditText != null)
                    						mEnterPhonenumberEditText.post(() -> mEnterPhonenumberEditText.setText(picked));
                            		}
                        		});
                        		t.start();
                			} 
                		}
                	}
            	}
            }
        }
    }


	/**
	 * Shows the stored number of the active profile as a space-separated prefix and rest, for
	 * example prefix "+49" and rest "17012345" give "+49 17012345". A number still starting with
	 * "00" is shown with "+" in place of the zeros, and a self-generated one as "555 " plus the
	 * rest. With no stored number it shows the prompt text.
	 */
	@Override
	public CharSequence getSummary() {
		String phonenumber = "";

		if(MessSettingsActivity.mIsSecondaryProfile)
			phonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
		else
			phonenumber = XMPPPhonenumber.ReadPhonenumber();
		
		if(!phonenumber.equals(""))
		{
			String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
			if(XMPPTransfer.PhonenumberIncludesPrefix(phonenumber,prefix))
			{
				phonenumber = prefix + " " + XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
			}
			// Checked after the prefix split, so it applies only when the number was not split or
			// when the prefix itself starts with "00".
			if(phonenumber.startsWith("00"))
				phonenumber = "+" + phonenumber.substring(2);
			else if(phonenumber.startsWith("555")) {
				phonenumber = "555 " + phonenumber.substring(3);			
			}
			
			return phonenumber;
		}
		else
		{
			return App.getContext().getResources().getString(R.string.enterPhonenumberSummary);
		}
	}

	/**
	 * Opens the dialog without saved state; any exception is swallowed, so callers never see a
	 * failure.
	 */
	public void show() {
		try {
			showDialog(null);
		} catch (Exception e) {
		}

	}
	
	/**
	 * Refuses to open while a verification is running. Otherwise it opens the dialog, warns when
	 * no data connection is up, replaces the OK and Cancel handlers, and selects the initial text
	 * and prefix. onBindDialogView has already run inside super.showDialog, so the widget fields
	 * are set by the time they are used here.
	 */
	@Override
	protected void showDialog(Bundle state) {

		if( App.mPhonenumberVerificationIsRunning ) {
			XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.pleaseWait));
			return;
		}
		
	    super.showDialog(state);
		
		// Not cancelable, so only the two buttons can close it.
		getDialog().setCancelable(false);
	    App.fixDlgStyle(getDialog());

	    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Activity.CONNECTIVITY_SERVICE);
		if(cm != null)
		{
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// With no connected network, ConnectivityManager's hidden getMobileDataEnabled is
			// called through reflection; if that throws or returns false, the user is asked to
			// turn on mobile data.
			if(activeNetwork == null || ! activeNetwork.isConnected()){
				boolean isConnected = false;
				try {
					final Class<?> conmanClass = Class.forName(cm.getClass().getName());
				    final Method getIsConnected = conmanClass.getDeclaredMethod("getMobileDataEnabled");  
				    getIsConnected.setAccessible(true);    
				    isConnected = (Boolean)getIsConnected.invoke(cm);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if( ! isConnected) {
					XMPPTransfer.AskForMobileDataConnection(mContext,true);
				}
			}
		}
	    
		final AlertDialog ad = (AlertDialog) getDialog();

		// Setting its own listener keeps the button from dismissing the dialog automatically, so
		// the handler decides whether to stay open.
		mOK = ad.getButton(DialogInterface.BUTTON_POSITIVE);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Spinner name to country to dialing prefix.
            	String prefix = mEnterPrefixSpinner.getSelectedItem().toString();
            	String country = XMPPPhonenumber.name2country.get(prefix);
            	prefix = XMPPPhonenumber.country2phone.get(country);
            	String phonenumberWithoutPrefix = mEnterPhonenumberEditText.getText().toString();

            	// For "+55" at least 10 digits are required; a shorter entry gets a toast and the
            	// dialog stays open.
            	if(prefix.startsWith("+55") && phonenumberWithoutPrefix.length() < 10) {
            		Toast.makeText(App.getContext(),App.getContext().getResources().getString(R.string.areaCodeMissing),Toast.LENGTH_LONG).show();
            		return;
            	}
            	boolean phonenumberWasModified=false;
            	// "555" typed under "+1" turns the entry into a self-generated number:
            	// "5551234567" becomes "1234567" and the spinner moves to "555".
            	if(phonenumberWithoutPrefix.startsWith("555") && prefix.equals("+1")) {
            		mSelfGeneratedPhonenumber=true;
            		phonenumberWithoutPrefix=phonenumberWithoutPrefix.substring(3);
            		ArrayAdapter myAdap = (ArrayAdapter) mEnterPrefixSpinner.getAdapter(); //cast to an ArrayAdapter
            		int spinnerPosition = myAdap.getPosition("555");
            		mEnterPrefixSpinner.setSelection(spinnerPosition);
            		phonenumberWasModified=true;
            	}
            	
            	if(!mSelfGeneratedPhonenumber) {	            	
	            	// A number that already carries the selected prefix is only normalized.
	            	boolean includesPrefix = XMPPTransfer.PhonenumberIncludesPrefix(phonenumberWithoutPrefix,prefix);
	            	if(includesPrefix)
	            	{
	            		phonenumberWithoutPrefix = XMPPTransfer.NormalizePhonenumber(phonenumberWithoutPrefix);
	            	}
	            	else if(!prefix.equals(""))
	            	{
	            		// Leading zeros are dropped for every prefix except these three, so
	            		// "0171234" under "+49" becomes "171234".
	            		while(phonenumberWithoutPrefix.startsWith("0") && !prefix.equals("+39") && !prefix.equals("+378") && !prefix.equals("+379")) {
	            			phonenumberWithoutPrefix = phonenumberWithoutPrefix.substring(1);
	            			phonenumberWasModified=true;
	            		}
	            		// Under "+1", an entry of more than 10 digits starting with "1" loses that
	            		// digit: "12123456789" becomes "2123456789".
	            		if( prefix.equals("+1") && phonenumberWithoutPrefix.startsWith("1") && phonenumberWithoutPrefix.length() > 10) { // remove second 1 if no indication of +1 was given
	            			phonenumberWithoutPrefix = phonenumberWithoutPrefix.substring(1);
	            			phonenumberWasModified=true;
	            		}
	                	// check if a typical prefix was entered? Keep in mind that many countries use prefix 1 (USA) and many use 39 (Italy)
	                	if(phonenumberWithoutPrefix.startsWith(prefix.substring(1)) && phonenumberWithoutPrefix.length() - prefix.substring(1).length() >= 9) {
	                		phonenumberWithoutPrefix = phonenumberWithoutPrefix.substring(prefix.length()-1);
	                		phonenumberWasModified=true;
	                	}
	            	}
            	}
            	// Any change is written back and the dialog stays open so the user sees the
            	// corrected number; a second OK finds nothing left to change and proceeds.
            	if(phonenumberWasModified) {
            		mEnterPhonenumberEditText.setText(phonenumberWithoutPrefix);
            	} else {
                	try{
                    	ad.dismiss();
                	} catch(Exception e) {}
            		chooseNumberAndCloseDialog();
            	}
    		}
    	});
         
        // Cancel dismisses, runs the close logic with a negative result, marks the dialog as
        // cancelled and calls the host's onResume directly, so getContext() must be a
        // MessSettingsActivity.
        Button butCancel = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
        butCancel.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		try{
                	ad.dismiss();
            	} catch(Exception e) {}
        		onDialogClosed(false);
        		mUserHasCancelled=true;
        		((MessSettingsActivity) getContext()).onResume();
        	}
        });        
        
		// let's check initial settings
        EnableOKButton();
		// Initial text priority: restored entry, then a stored "555" number without its marker,
		// then the proposed local number unless self-generated; the last two also set the default
		// that onSaveInstanceState compares against.
		if( ! mEnteredPhonenumber.equals(""))
		{
			mEnterPhonenumberEditText.setText(mEnteredPhonenumber);
		}
		else if(mPhonenumber.startsWith("555"))
		{
			mEnterPhonenumberEditText.setText(mPhonenumber.substring(3));
			mEnterPhonenumberEditTextDefault = mPhonenumber.substring(3);
		}
		else if( ! mPhonenumberWithoutPrefix.equals("") && ! mSelfGeneratedPhonenumber)
		{
			mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
			mEnterPhonenumberEditTextDefault = mPhonenumberWithoutPrefix;
		}
			
		// Determine which phonecode to display
		Object obj;
		ArrayAdapter myAdap = (ArrayAdapter) mEnterPrefixSpinner.getAdapter(); //cast to an ArrayAdapter

		// A restored prefix selects the first spinner item whose mapped dialing prefix equals it.
		if( ! mEnteredPrefix.equals(""))
		{
			for (int x = 0; x < mEnterPrefixSpinner.getCount(); x++) {
				obj = mEnterPrefixSpinner.getItemAtPosition(x);
				String selectedCountry = obj.toString();
				String selectedCountryPrefix = XMPPPhonenumber.name2country.get(selectedCountry);
				selectedCountryPrefix = XMPPPhonenumber.country2phone.get(selectedCountryPrefix);
				if(mEnteredPrefix.equals(selectedCountryPrefix))
				{
					mEnterPrefixSpinner.setSelection(x);
					break;
				}
			}
		}
		else if(!mSelfGeneratedPhonenumber)
		{
			// Without a proposed prefix, the full locale string (such as "en_US") is compared
			// case-insensitively with countryLanguages, and the matching index picks the prefix
			// from countryPredials.
			if(mCountryPrefix.equals("")) {
				Locale aLocale = mContext.getResources().getConfiguration().locale;
				for( int i = 0; i < XMPPPhonenumber.countryLanguages.length; ++i )
				{
					if (aLocale.toString().equalsIgnoreCase(XMPPPhonenumber.countryLanguages[i]))
					{
						mCountryPrefix = XMPPPhonenumber.countryPredials[i];
						break;
					}
				}
				if(mCountryPrefix.equals("")) { // if we still do not have found a proper country, then we search only for the language, not for the country
					String language = aLocale.getLanguage();
					for( int i = 0; i < XMPPPhonenumber.countryLanguages.length; ++i )
					{
						if (language.startsWith(XMPPPhonenumber.countryLanguages[i]))
						{
							mCountryPrefix = XMPPPhonenumber.countryPredials[i];
							break;
						}
					}			 				
				}
				// Updates the analytics baseline to the locale-derived prefix.
				App.owAnalytics.proposedPrefix = mCountryPrefix;
			}
			
			// Selects the first spinner item whose mapped prefix equals mCountryPrefix; with no
			// match, the selection is left unchanged.
			for (int x = 0; x < mEnterPrefixSpinner.getCount(); x++) {
				obj = mEnterPrefixSpinner.getItemAtPosition(x);
				String selectedCountry = obj.toString();
				String selectedCountryPrefix = XMPPPhonenumber.name2country.get(selectedCountry);
				selectedCountryPrefix = XMPPPhonenumber.country2phone.get(selectedCountryPrefix);
				if(mCountryPrefix.equals(selectedCountryPrefix))
				{
					mEnterPrefixSpinner.setSelection(x);
					break;
				}
			}
			mEnterPrefixEditTextDefault = mCountryPrefix;
		}
		else {
			// Self-generated numbers start on the "555" entry.
			int spinnerPosition = myAdap.getPosition("555");
			mEnterPrefixSpinner.setSelection(spinnerPosition);
			mEnterPrefixEditTextDefault = "555";
		}
		
		// The help icon opens a video link in an external viewer; if no activity can handle it,
		// the in-app WebViewerActivity is opened instead.
		ImageView questionMark = ad.findViewById(R.id.questionMark);
		questionMark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=5gEom6fCVJk"));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					App.getContext().startActivity(i);
				} catch (Exception e) {
					// maybe the user doesn't have a suitable browser app installed
					Intent j = new Intent(App.getContext(), WebViewerActivity.class);
					j.putExtra("EXTRA_OAUTH_URL", "https://www.youtube.com/watch?v=5gEom6fCVJk");
					j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getContext().startActivity(j);
				}
				
			}});
		
        // Simple mode leaves only the prefix spinner and number field visible.
        if(mSimpleMode) {
			TextView tvEnterPhonenumber = ad.findViewById(R.id.tv_enterPhonenumber);
			tvEnterPhonenumber.setText("");
			questionMark.setVisibility(View.GONE);
			mCreateSelfGenNumberRadioButton.setVisibility(View.GONE);
			mUseRealPhonenumberRadioButton.setVisibility(View.GONE);
			mChangePhonenumberCheckbox.setVisibility(View.GONE);
        }
	}

	/**
	 * Enables or disables both radios, except that the real-number radio is never re-enabled while
	 * phone-state permission is denied; disabling always applies to both.
	 */
	void radioOn(boolean onOff) {
		if(! mPhoneStatePermissionsDenied || ! onOff)
			mUseRealPhonenumberRadioButton.setEnabled(onOff);
		mCreateSelfGenNumberRadioButton.setEnabled(onOff);
	}
	
	/**
	 * Builds the dialog content each time the view is bound. The spinner listener uses the radio
	 * buttons and mAuto555, which are looked up further down; this works because the listener runs
	 * only after the method returns. The final block decides whether the inputs start locked: a
	 * stored or SIM number locks them behind the change checkbox, and a restored ticked checkbox
	 * unlocks them again.
	 */
	@Override
	protected void onBindDialogView( View view ) {
		super.onBindDialogView(view);

		// let's try to load a prepared phonenumber
		if(mPhonenumber.isEmpty()) {
			// Loaded only once; later bindings keep the earlier proposal.
			mPhonenumber = getMyPhonenumber();
		}
		
		// self generated phonenumbers are created when neither SIM nor permission to read phone state is available.
		mSelfGeneratedPhonenumber = mPhonenumber.startsWith("555") || (
				((mSimAbsent || mPhoneStatePermissionsDenied ) && (mPhonenumber.equals(""))) && ! mSimpleMode );
		
		// The prompt depends on SIM absence and on whether the app's package name contains a
		// certain substring.
		TextView tvEnterPhonenumber = view.findViewById(R.id.tv_enterPhonenumber);
		if( mSimAbsent ) {
			tvEnterPhonenumber.setText(R.string.pleaseEnterPhonenumberNoSIM);
		} else {
 		   if(App.getContext().getPackageName().contains("checkr"))
		      tvEnterPhonenumber.setText(R.string.pleaseEnterPhonenumberSelfie);
		   else
			  tvEnterPhonenumber.setText(R.string.pleaseEnterPhonenumber);
		}
		
		// centralized prefix
		mEnterPrefixSpinner = view.findViewById(R.id.et_enterPhonenumberPrefix);
		List mCountries = null;
		// For each known SIM prefix, the first country in country2phone with that prefix is found,
		// then the first display name for that country; when several countries share a prefix, map
		// iteration order decides which one is shown.
		for(int i = 0; i < 3; ++ i) {
			if(mSimPrefixes[i].isEmpty() == false) {
				String country = "";
				for (Map.Entry<String, String> entry : XMPPPhonenumber.country2phone.entrySet()) {
					if(entry.getValue().equals(mSimPrefixes[i])) {
						country= entry.getKey();
						break;
					}
				}
				if(country.isEmpty() == false) {
					String name = "";
					for (Map.Entry<String, String> entry : XMPPPhonenumber.name2country.entrySet()) {
						if(entry.getValue().equals(country)) {
							name= entry.getKey();
							break;
						}
					}
					if(name.isEmpty() == false) {
						if(mCountries == null) mCountries = new ArrayList<String>();
						mCountries.add(name);
					}
				}
			}
		}
		// With no SIM countries, every country name is offered and "555" is not added; otherwise
		// only the SIM countries plus "555".
		if(mCountries == null || mCountries.isEmpty()) {
			mCountries = new ArrayList<String>(XMPPPhonenumber.name2country.keySet());
		} else {
			mCountries.add("555"); // allow user to choose 555 to simulate SIM absent
		}
		Collections.sort(mCountries);
		// Renders spinner rows from the country-name items: the dropdown shows the prefix, name
		// and flag, and the closed view shows the prefix and flag. Each row's ViewHolder is kept
		// as the view's tag so recycled rows skip the lookups.
		class PredialAdapter extends ArrayAdapter<String> {
			public PredialAdapter(Context context, int textViewResourceId,
					String[] objects) {
				super(context, textViewResourceId, objects);
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				ViewHolder viewHolder; 
				if(convertView == null){
					LayoutInflater mInflater = LayoutInflater.from(mContext);
					convertView = mInflater.inflate(R.layout.predialspinner_row_full, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.label = convertView.findViewById(R.id.predial);
					viewHolder.label2 = convertView.findViewById(R.id.name);
					viewHolder.icon = convertView.findViewById(R.id.icon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				String nameTemp = getItem(position);
				String countryTemp = XMPPPhonenumber.name2country.get(nameTemp);
				String phoneTemp = XMPPPhonenumber.country2phone.get(countryTemp);
				viewHolder.label.setText(phoneTemp);
				viewHolder.label2.setText(nameTemp);
				// country2flag yields a drawable resource id for the country.
				viewHolder.icon.setImageResource(XMPPPhonenumber.country2flag.get(countryTemp));
				return convertView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if(convertView == null){
					LayoutInflater mInflater = LayoutInflater.from(mContext);
					convertView = mInflater.inflate(R.layout.predialspinner_row, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.label = convertView.findViewById(R.id.predial);
					viewHolder.icon = convertView.findViewById(R.id.icon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				String nameTemp = getItem(position);
				String countryTemp = XMPPPhonenumber.name2country.get(nameTemp);
				String phoneTemp = XMPPPhonenumber.country2phone.get(countryTemp);
				// Hyphens are removed only in the closed view, so a value such as "+1-684" is
				// shown as "+1684".
				phoneTemp = phoneTemp.replaceAll("-", "");
				viewHolder.label.setText(phoneTemp);
				viewHolder.icon.setImageResource(XMPPPhonenumber.country2flag.get(countryTemp));
				return convertView;
			}

		}		
		// Both view methods are overridden, so the id passed as the resource is never used by the
		// base class to inflate rows.
		PredialAdapter adapter = new PredialAdapter(App.getContext(), R.id.predial, (String[]) mCountries.toArray(new String[0]));

		mEnterPrefixSpinner.setAdapter(adapter);
		
		// Phone keypad input, limited to 16 characters.
		mEnterPhonenumberEditText = view.findViewById(R.id.et_enterPhonenumber);
		mEnterPhonenumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		mEnterPhonenumberEditText.setMinEms(4);
		mEnterPhonenumberEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
		
		mEnterPhonenumberEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-checks whether OK may be enabled.
				EnableOKButton();				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
		});

		mEnterPrefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				// Picking "555" switches to self-generated mode and moves the radios to match; the
				// random-number button appears only while the real-number radio is enabled, so the
				// user can still switch back.
				mSelfGeneratedPhonenumber = mEnterPrefixSpinner.getSelectedItem().equals("555");
				mUseRealPhonenumberRadioButton.setChecked( ! mSelfGeneratedPhonenumber );
				mCreateSelfGenNumberRadioButton.setChecked( mSelfGeneratedPhonenumber );
				mAuto555.setVisibility( mSelfGeneratedPhonenumber && mUseRealPhonenumberRadioButton.isEnabled() ?  View.VISIBLE :  View.GONE);

				EnableOKButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				EnableOKButton();
			}
		});
		
        mUseRealPhonenumberRadioButton = view.findViewById(R.id.rb_enterRealPhonenumber);
        mCreateSelfGenNumberRadioButton = view.findViewById(R.id.rb_enterSelfGenNumber);
        // The initial radio follows the self-generated flag computed above.
        if( mSelfGeneratedPhonenumber ) mCreateSelfGenNumberRadioButton.setChecked(true);
        else mUseRealPhonenumberRadioButton.setChecked(true);
        
        mUseRealPhonenumberRadioButton.setOnClickListener( new View.OnClickListener() 
        { 
        	@Override
        	public void onClick( View v ) {
	        	    boolean checked = ((RadioButton) v).isChecked();
		            if( checked ) {
		            	String phonenumberAlternative = "";
			        		if( ! mUseRealPhonenumberRadioButton.isChecked()) {
			            		if( ! mPhonenumberWithoutPrefix.equals("") && ! mPhonenumberWithoutPrefix.startsWith("555"))
				        		{
				        			phonenumberAlternative = mPhonenumberWithoutPrefix;
				        		}
				        		mEnterPhonenumberEditText.setText(phonenumberAlternative);
			            	} else {
			            		// Coming from a stored "555" number, the field is filled with the
			            		// SIM number, or the me profile number when there is none, with
			            		// its prefix removed; otherwise with the proposed local number.
			            		if(mPhonenumber.startsWith("555")) {
									String realNumber = getLine1Number();
									if(realNumber.isEmpty())
										realNumber =  App.XMPPGlobals.getMeProfileNumber();
									String prefix=XMPPPhonenumber.ReadPhonenumberPrefix(realNumber);
									if(XMPPTransfer.PhonenumberIncludesPrefix(realNumber,prefix))
										realNumber = XMPPTransfer.RemovePrefixFromPhonenumber(realNumber, prefix);
				            		mEnterPhonenumberEditText.setText(realNumber);

			            		} else {
			            			mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
			            		}
			            		// Locks the field again when it now equals the SIM number.
			            		EnableEditText();
			            	}
		            	ArrayAdapter myAdap = (ArrayAdapter) mEnterPrefixSpinner.getAdapter(); //cast to an ArrayAdapter

		            	Object obj;
		        		// Same locale-based fallback as in showDialog, used when no prefix has
		        		// been proposed yet.
		        		if(mCountryPrefix.equals("")) {
		        			Locale aLocale = mContext.getResources().getConfiguration().locale;
		        			for( int i = 0; i < XMPPPhonenumber.countryLanguages.length; ++i )
		        			{
		        				if (aLocale.toString().equalsIgnoreCase(XMPPPhonenumber.countryLanguages[i]))
		        				{
		        					mCountryPrefix = XMPPPhonenumber.countryPredials[i];
		        					break;
		        				}
		        			}
		        			if(mCountryPrefix.equals("")) { // if we still do not have found a proper country, then we search only for the language, not for the country
		        				String language = aLocale.getLanguage();
		        				for( int i = 0; i < XMPPPhonenumber.countryLanguages.length; ++i )
		        				{
		        					if (language.startsWith(XMPPPhonenumber.countryLanguages[i]))
		        					{
		        						mCountryPrefix = XMPPPhonenumber.countryPredials[i];
		        						break;
		        					}
		        				}			 				
		        			}
		        			App.owAnalytics.proposedPrefix = mCountryPrefix;
		        		}
		        		
		    			for (int x = 0; x < mEnterPrefixSpinner.getCount(); x++) {
		    				obj = mEnterPrefixSpinner.getItemAtPosition(x);
		    				String selectedCountry = obj.toString();
		    				String selectedCountryPrefix = XMPPPhonenumber.name2country.get(selectedCountry);
		    				selectedCountryPrefix = XMPPPhonenumber.country2phone.get(selectedCountryPrefix);
		    				if(mCountryPrefix.equals(selectedCountryPrefix))
		    				{
		    					mEnterPrefixSpinner.setSelection(x);
		    					break;
		    				}
		    			}

		            	// if the change checkbox was not checked, then we need to disable all fields again because we turned them on when tapping at the real phone number radio button
		            	mEnterPrefixSpinner.setEnabled(mChangePhonenumberCheckbox.isChecked() || ! mChangePhonenumberCheckbox.isEnabled() || mPhonenumber.equals(""));
        			// The real-number state is forced at the end, whatever branch ran above.
        			mSelfGeneratedPhonenumber = false;
        			mUseRealPhonenumberRadioButton.setChecked(true);
        			mCreateSelfGenNumberRadioButton.setChecked(false);
        			mAuto555.setVisibility(View.GONE);
        		}
        	}
		});
		
        mCreateSelfGenNumberRadioButton.setOnClickListener( new View.OnClickListener() 
        { 
        	@Override

        	public void onClick( View v ) {
	        	    boolean checked = ((RadioButton) v).isChecked();
		            if( checked ) {
	            		// A stored "555" number is put back without its marker; otherwise the
	            		// field is cleared for a new self-generated entry.
	            		if(mPhonenumber.startsWith("555")) {
	            			String realNumber = mPhonenumber;
	            			mEnterPhonenumberEditText.setText(realNumber.substring(3));
	            		} else {
	            			mEnterPhonenumberEditText.setText("");
	            		}
	            		mEnterPhonenumberEditText.setEnabled(true);
	            		ArrayAdapter myAdap = (ArrayAdapter) mEnterPrefixSpinner.getAdapter(); //cast to an ArrayAdapter
	            		int spinnerPosition = myAdap.getPosition("555");
	            		mEnterPrefixSpinner.setSelection(spinnerPosition);
	            		// The prefix stays fixed to "555" while in self-generated mode.
	            		mEnterPrefixSpinner.setEnabled(false); // Must be disabled
	        			mSelfGeneratedPhonenumber = true;
	        			mUseRealPhonenumberRadioButton.setChecked(false);
	        			mCreateSelfGenNumberRadioButton.setChecked(true);
	        			mAuto555.setVisibility(mUseRealPhonenumberRadioButton.isEnabled() ? View.VISIBLE : View.GONE);
	            	}
        	}
		});
        
        mAuto555 =view.findViewById(R.id.auto555);
        mAuto555.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nine random decimal digits, such as "042917386"; onDialogClosed later stores
				// them as "555" followed by these digits.
				Random r = new Random();
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < 9; i++) {
					sb.append(r.nextInt(10));				
				}
				mEnterPhonenumberEditText.setText(sb.toString());
			}});
		
        mChangePhonenumberCheckbox = view.findViewById(R.id.change_phonenumber_checkbox);
        mChangePhonenumberCheckbox.setOnClickListener( new View.OnClickListener() 
        	{ 
	        	@Override
	        	public void onClick( View v ) {
		        	    // Ticking unlocks the inputs, although EnableEditText may keep the field
		        	    // locked when it holds the SIM number; unticking locks everything and
		        	    // hides the random button.
		        	    boolean checked = ((CheckBox) v).isChecked();
			            if( checked )
			            {
			            	EnableEditText();
			            	mEnterPrefixSpinner.setEnabled(! mSelfGeneratedPhonenumber);
			            	radioOn(true);
			            	mAuto555.setVisibility( mSelfGeneratedPhonenumber ? View.VISIBLE : View.GONE);
			            	EnableOKButton();
			            }
			            else
			            {
			            	mEnterPhonenumberEditText.setEnabled(false);
			            	mEnterPrefixSpinner.setEnabled(false);
			            	radioOn(false);
			            	mAuto555.setVisibility(View.GONE);
			            	EnableOKButton();
			            }
		            
		        }
        	});
        
        // A stored or SIM-derived number opens locked: only the change checkbox is enabled, and OK
        // stays disabled by EnableOKButton's stored-number rule.
        if( mInitialChangePhonenumber || mGotNumberFromSIM)
        {
        	mChangePhonenumberCheckbox.setEnabled(true);
        	mEnterPhonenumberEditText.setEnabled(false);
        	mEnterPrefixSpinner.setEnabled(false);
        	radioOn(false);
        	EnableOKButton();

        }
        else
        {
        	mChangePhonenumberCheckbox.setEnabled(false);
        	mEnterPhonenumberEditText.setEnabled(true);
        	mEnterPrefixSpinner.setEnabled(! mSelfGeneratedPhonenumber);
         	radioOn(true);
        }
        // A restored ticked checkbox overrides the locked start and unlocks every input.
        if( mChangeCBChecked )
        {
        	mChangePhonenumberCheckbox.setEnabled(true);
        	mChangePhonenumberCheckbox.setChecked(true);
        	mEnterPrefixSpinner.setEnabled(true);
        	mEnterPhonenumberEditText.setEnabled(true);
            radioOn(true);
        	EnableOKButton();
        }
    }
	
	/**
	 * Locks the field only when registration without SMS is allowed, a SIM number was found and
	 * the field equals that number without its prefix; otherwise it is editable. Calling
	 * getLine1Number here can also trigger a permission request or the SIM picker.
	 */
	void EnableEditText()
	{
		String phonenumberWithoutPrefix=mEnterPhonenumberEditText.getText().toString();

		String realNumber = getLine1Number();
		String prefix=XMPPPhonenumber.ReadPhonenumberPrefix(realNumber);
		if(XMPPTransfer.PhonenumberIncludesPrefix(realNumber,prefix))
			realNumber = XMPPTransfer.RemovePrefixFromPhonenumber(realNumber, prefix);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		if( prefs.getBoolean("realNumberRegistrationWithoutSMSisAllowed", false) && mGotNumberFromSIM && phonenumberWithoutPrefix.equals(realNumber)) {
			mEnterPhonenumberEditText.setEnabled(false);
		} else {
			mEnterPhonenumberEditText.setEnabled(true);
		}
		
	}
	
	/**
	 * Enables OK only for a usable entry. While a stored number exists and the change checkbox is
	 * unticked, OK stays disabled. Otherwise the normalized entry needs at least 5 characters, two
	 * fixed numbers are refused unless App.isLoyalTester(), and on the secondary profile the
	 * number must not match the primary one. A number that passes can still be blocked by a dated
	 * entry in the unsupported-numbers list.
	 */
	void EnableOKButton()
	{
		String phonenumberWithoutPrefix=mEnterPhonenumberEditText.getText().toString();
		if(mOK != null)
		{
			if(mInitialChangePhonenumber && ! mChangePhonenumberCheckbox.isChecked())
			{
				// disable OK button
				mOK.setEnabled(false);
				mOK.setAlpha(0.5f);
			}
			else
			{
				String phonenumber = "";
            	String prefix = mEnterPrefixSpinner.getSelectedItem().toString();
            	String country = XMPPPhonenumber.name2country.get(prefix);
            	prefix = XMPPPhonenumber.country2phone.get(country);
            	phonenumber = prefix + phonenumberWithoutPrefix;
            	
   			 	// The unsupported list lives in a separate named preferences file, not the default
   			 	// one used elsewhere in this class.
   			 	final SharedPreferences prefs = App.getContext().getSharedPreferences("shared_preferences_get2clouds", Context.MODE_PRIVATE);

            	boolean isValid = XMPPTransfer.NormalizePhonenumber(phonenumberWithoutPrefix).length() >= 5 && 	(App.isLoyalTester() || (! phonenumberWithoutPrefix.equals("55566727777877678") && ! phonenumberWithoutPrefix.equals("55515021502")))
            		&& (! MessSettingsActivity.mIsSecondaryProfile || ! XMPPTransfer.PhonenumbersMatch(phonenumber, XMPPPhonenumber.ReadPhonenumber()));
            	if(isValid) {
            		// Number is now ok, but it is not accepted yet. Let's test if it is in the "unsupported numbers" list
            		String unsupportedNumbers = prefs.getString("unsupportedNumbers", "");
            		// Entries look like "<key>#<unix seconds>;", where the key is a dialing prefix
            		// or a full normalized number; a prefix entry is looked up before a
            		// full-number entry.
            		if(unsupportedNumbers.contains(prefix+"#") || unsupportedNumbers.contains(XMPPTransfer.NormalizePhonenumber(phonenumber)+"#")) {
            			int deleteCutPos1 = unsupportedNumbers.indexOf(prefix+"#");
            			// The entry is cut from its start up to and including ';': for
            			// "+49#1700000000;..." the ';' is at index 14, the entry is
            			// "+49#1700000000;" and the time parsed between '#' and ';' is 1700000000.
            			String remainsUnsupportedNumbers1 = unsupportedNumbers.substring(deleteCutPos1==-1 ? unsupportedNumbers.indexOf(XMPPTransfer.NormalizePhonenumber(phonenumber)+"#"):deleteCutPos1);
            			int timeLength = remainsUnsupportedNumbers1.indexOf(";");
            			String singleNumberToBeChecked = remainsUnsupportedNumbers1.substring(0, timeLength+1);
            			long timeUnsupported=Long.parseLong(singleNumberToBeChecked.substring(singleNumberToBeChecked.indexOf("#")+1,timeLength));
            			long currentTime = System.currentTimeMillis()/1000;
            			// 2 * 24 * 60 * 60 = 172800 seconds, so an entry blocks OK for two days
            			// and is then removed from the stored list.
            			if(currentTime >= timeUnsupported + 2 * 24 * 60 * 60) { // remove unsupported number
            				String newUnsupportedNumbers = unsupportedNumbers.replace(singleNumberToBeChecked, "");	
            				prefs.edit().putString("unsupportedNumbers", newUnsupportedNumbers).apply();
            			} else { // keep forbidden number
            				isValid = false;
            			}
            		}
            	}
				if( isValid )
				{
					// enable OK button
					mOK.setEnabled(true); mOK.setAlpha(1.0f);
				}
				else
				{
					// disable OK button
					mOK.setEnabled(false); mOK.setAlpha(0.5f);
				}
			}
		}
	}

	/**
	 * On a positive result, builds the final number from the field or from the simple-mode SIM
	 * override, formats it for display, records analytics and starts verification when it differs
	 * from the stored number. A negative result deletes the node id only after an explicit
	 * negative button press. mButtonPress is reset at the end in both cases.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(positiveResult)
		{
			String phonenumberWithoutPrefix;
			String prefix;
			boolean simplifiedNumberSelection=false;
			// In simple mode a SIM number that differs from the typed one replaces the field, and
			// its prefix is read from that number.
			if(mSimpleMode && ! mLine1NumberWhichOverwritesEnteredNumber.isEmpty()) {
				simplifiedNumberSelection = true;
				phonenumberWithoutPrefix = mLine1NumberWhichOverwritesEnteredNumber;
				prefix=XMPPPhonenumber.ReadPhonenumberPrefix(phonenumberWithoutPrefix,true);
			} else {
				phonenumberWithoutPrefix=mEnterPhonenumberEditText.getText().toString();
				prefix = mEnterPrefixSpinner.getSelectedItem().toString();
				String country = XMPPPhonenumber.name2country.get(prefix);
				prefix = XMPPPhonenumber.country2phone.get(country);
			}
			
			final String newPhonenumber;
			if(mSelfGeneratedPhonenumber)
			{
				// Self-generated numbers get the "555" marker instead of a country prefix.
				newPhonenumber = XMPPTransfer.NormalizePhonenumber("555"+phonenumberWithoutPrefix);
			}
			else
			{
   				// The entered prefix is recorded globally for real numbers only.
   				App.XMPPGlobals.setEnteredPrefix(prefix);
	   			if(XMPPTransfer.PhonenumberIncludesPrefix(phonenumberWithoutPrefix,prefix))
	   			{
	   				newPhonenumber = XMPPTransfer.NormalizePhonenumber(phonenumberWithoutPrefix);
	   			}
	   			else if(prefix != null && ! prefix.equals(""))
	   			{
	   				String couldBeAPrefix=XMPPTransfer.NormalizePhonenumber(prefix);
	   				// Drops any part of the prefix the user already typed, trying the whole
	   				// normalized prefix and then ever shorter tails of it, down to the country code
	   				// itself. A prefix "0049" is tried as "0049", "049", "49". At most one match is
	   				// removed.
	   				int countryCodeLength = couldBeAPrefix.replaceFirst("^00", "").length();
	   				while(couldBeAPrefix.equals("")==false && couldBeAPrefix.length() >= countryCodeLength)
	   				{
	   					if(phonenumberWithoutPrefix.startsWith(couldBeAPrefix))
	   					{
	   						phonenumberWithoutPrefix = phonenumberWithoutPrefix.substring(couldBeAPrefix.length());
	   						break;
	   					}
	   					couldBeAPrefix = couldBeAPrefix.substring(1);
	   				}
	   				newPhonenumber = XMPPTransfer.NormalizePhonenumber(prefix + phonenumberWithoutPrefix);
	   			}
	   			else
	   			{
		   			// Without a usable prefix the entry is used as typed, after normalizing.
		   			newPhonenumber = XMPPTransfer.NormalizePhonenumber(phonenumberWithoutPrefix);
	   			}
			}
			String enteredPhonenumberFormated = newPhonenumber;
			// A leading "00" is shown as "+": "004917012345" becomes "+4917012345".
			if(enteredPhonenumberFormated.startsWith("00")) {
				enteredPhonenumberFormated = enteredPhonenumberFormated.substring(2);
				enteredPhonenumberFormated = "+"+enteredPhonenumberFormated;
			}
			// A prefix read from the number itself, used when the chosen prefix is empty or does
			// not match.
			String prefixEnteredPhonenumberFormated = XMPPPhonenumber.ReadPhonenumberPrefix(enteredPhonenumberFormated,true);
	
			String numberWithoutPrefix;
			if(prefix != null && ! prefix.equals("") && XMPPTransfer.PhonenumberIncludesPrefix(enteredPhonenumberFormated,prefix)) {
				numberWithoutPrefix = XMPPTransfer.RemovePrefixFromPhonenumber(enteredPhonenumberFormated, prefix);
	   		} else {
	   			if(XMPPTransfer.PhonenumberIncludesPrefix(enteredPhonenumberFormated,prefixEnteredPhonenumberFormated)) {
	   				prefix = prefixEnteredPhonenumberFormated;
	   				numberWithoutPrefix = XMPPTransfer.RemovePrefixFromPhonenumber(enteredPhonenumberFormated, prefix);
	   			} else {
	   				prefix = prefixEnteredPhonenumberFormated;
	   				// A self-generated number that matched no prefix loses its "555" marker here.
	   				if(newPhonenumber.startsWith("555")) {
	   					numberWithoutPrefix = newPhonenumber.substring(3);
	   				} else {
	   					numberWithoutPrefix = newPhonenumber;
	   				}
	   			}
	   		}
			// Display formatting: "555 " plus the rest for self-generated numbers; "+1" splits off
			// three digits ("2123456789" gives "+1 212 3456789"); "+55" splits off two
			// ("11912345678" gives "+55 11 912345678"); any other prefix is followed by one space.
			if( mSelfGeneratedPhonenumber && enteredPhonenumberFormated.startsWith("555")) {
				enteredPhonenumberFormated = "555 " + enteredPhonenumberFormated.substring(3);
			} else if( prefix.equals("+1")) {

					if(numberWithoutPrefix.length() > 3) {
						enteredPhonenumberFormated=prefix+" "+numberWithoutPrefix.substring(0, 3) + " " + numberWithoutPrefix.substring(3);
					} else {
						enteredPhonenumberFormated=prefix+" "+numberWithoutPrefix;
					}
			} else if( prefix.equals("+55")) {
				// BR has 2 digit area code !
				if(numberWithoutPrefix.length() > 2) {
					enteredPhonenumberFormated=prefix+" "+numberWithoutPrefix.substring(0, 2) + " " + numberWithoutPrefix.substring(2);
				} else {
					enteredPhonenumberFormated=prefix+" "+numberWithoutPrefix;
				}
			} else if(!prefix.equals("")) {
				enteredPhonenumberFormated=prefix+" "+numberWithoutPrefix;
			}
			
			// A changed prefix is reported when a self-generated number was chosen although no
			// "555" was proposed, or when mCountryPrefix differs from the proposed analytics
			// prefix.
			App.owAnalytics.userChangedPredial = ( mSelfGeneratedPhonenumber && ! App.owAnalytics.proposedPrefix.startsWith("555") ) || ! mCountryPrefix.equals(App.owAnalytics.proposedPrefix);
			// The number type counts as changed when exactly one of "chosen self-generated" and
			// "proposed 555" holds.
			App.owAnalytics.userChangedNumberType = ( mSelfGeneratedPhonenumber && ! App.owAnalytics.proposedPrefix.equals("555")) || (!mSelfGeneratedPhonenumber && App.owAnalytics.proposedPrefix.equals("555"));
			String proposedNumber=App.owAnalytics.proposedNumber;
			String proposedPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(proposedNumber);
			if( XMPPTransfer.PhonenumberIncludesPrefix(proposedNumber, proposedPrefix) ) {
				proposedNumber = XMPPTransfer.RemovePrefixFromPhonenumber(proposedNumber, proposedPrefix);
			}
			// Counts as unchanged when the proposed number, without its prefix, equals either the
			// final local part or the raw field text.
			App.owAnalytics.userChangedNumber = ! ( proposedNumber.equals(numberWithoutPrefix) || proposedNumber.equals(mEnterPhonenumberEditText.getText().toString()) );
			String currentPhonenumber;
			if(MessSettingsActivity.mIsSecondaryProfile)
				currentPhonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
			else
				currentPhonenumber = XMPPPhonenumber.ReadPhonenumber();
			
			String line1Number = App.XMPPGlobals.getLine1Number();

			// Nothing happens when the new number is empty or matches the stored one.
			if( !  newPhonenumber.equals("") && ! XMPPTransfer.PhonenumbersMatch(currentPhonenumber,newPhonenumber) )
	        {
				// Confirmation is asked when a simple-mode SIM override was not picked by the
				// user, or when the local part is not the tail of either the SIM or the me profile
				// number; for example, SIM "+4917012345" and local part "17012345" need no prompt
				// outside that simple-mode case.
				if((simplifiedNumberSelection && ! mUserHasNumberConfirmed) || (! line1Number.endsWith(numberWithoutPrefix) && ! App.XMPPGlobals.getMeProfileNumber().endsWith(numberWithoutPrefix))) {
					AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
					ad.setTitle(R.string.enterPhonenumber);
					ad.setIcon(R.mipmap.ic_launcher);

					String text = App.getContext().getResources().getString(R.string.registerPhonenumberText)+"\n\n"+enteredPhonenumberFormated;
					ad.setMessage(text);
					ad.setCancelable(false);
					
					ad.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mXMPPpn = new XMPPPhonenumber(mContext);
							// The second argument tells verification whether a SIM is missing or
							// the permission was denied.
							mXMPPpn.StartPhonenumberverification(newPhonenumber, mSimAbsent || mPhoneStatePermissionsDenied, mSelfGeneratedPhonenumber, false, MessSettingsActivity.mIsSecondaryProfile);
						}
					});
					ad.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining deletes the node id, marks the dialog as cancelled and
							// refreshes the host activity.
							App.owAnalytics.userCanceledSMSDialog = true;
							XMPPPhonenumber xmppPn = new XMPPPhonenumber(mContext);
							xmppPn.DeleteNodeId();
							mUserHasCancelled=true;
							((MessSettingsActivity) getContext()).onResume();
						}
					});
					Dialog dlg = ad.create();
					dlg.show();
					App.fixDlgStyle(dlg);
				} else {
					mXMPPpn = new XMPPPhonenumber(mContext);
					mXMPPpn.StartPhonenumberverification(newPhonenumber, mSimAbsent || mPhoneStatePermissionsDenied, mSelfGeneratedPhonenumber, false, MessSettingsActivity.mIsSecondaryProfile);
				}
	        }
		}
		else
		{
			// Only an explicit negative press cancels registration; other negative closes leave it
			// alone.
			if(mButtonPress == DialogInterface.BUTTON_NEGATIVE) {
				// we need to cancel registration
				XMPPPhonenumber xmppPn = new XMPPPhonenumber(mContext);
				xmppPn.DeleteNodeId();
				mUserHasCancelled=true;
			}
		}
		mButtonPress=0;
	}
	
    /**
     * Closes the dialog, but in simple mode with SIM registration allowed and no cached SIM number
     * it first resolves the SIM number. With permission, the SIM numbers are compared with prefix
     * plus typed number: a match or a single number closes at once, and several unmatched numbers
     * open the picker, which then closes from its own thread. Without permission it requests it, a
     * second time after an explanatory alert, and on the third attempt cancels the dialog. Each
     * request ends here, and the answer comes back through onRequestPermissionsResult.
     */
    void chooseNumberAndCloseDialog() {

		final String line1Number = App.XMPPGlobals.getLine1Number();
	   	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

	   	if(mSimpleMode && prefs.getBoolean("realNumberRegistrationWithoutSMSisAllowed", false) && line1Number.isEmpty()) {
	   		int SdkVersion = Build.VERSION.SDK_INT;
			if(App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && 
					(SdkVersion < Build.VERSION_CODES.R || App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED)) {
				final List<String> choicesL = new ArrayList<String>();
				SubscriptionManager sman = SubscriptionManager.from(App.getContext());
				List<SubscriptionInfo> infol = sman. getActiveSubscriptionInfoList();
				for(SubscriptionInfo i:infol) {
					String number = i.getNumber();
					if(number != null && number.length() > 0) {
						choicesL.add(number);
					}
				}
				if(choicesL.size() == 0) {
		        	TelephonyManager telephonyMng = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		       	 	String number = telephonyMng.getLine1Number();
			        if(number != null && number.length() > 0) {
			        	choicesL.add(number);
			        }
				}
				if(choicesL.size() >= 1) {
					boolean simMatchesTextedNumber = false;
					// The typed number is normalized together with its spinner prefix so it can be
					// compared with the normalized SIM numbers.
					String enteredNumber=mEnterPhonenumberEditText.getText().toString();
					String prefix = mEnterPrefixSpinner.getSelectedItem().toString();
					String country = XMPPPhonenumber.name2country.get(prefix);
					prefix = XMPPPhonenumber.country2phone.get(country);
					enteredNumber=prefix+enteredNumber;
					enteredNumber=XMPPTransfer.NormalizePhonenumber(enteredNumber);
					for(String i:choicesL) {
						String number = XMPPTransfer.NormalizePhonenumber(i);
						if(number.equals(enteredNumber)) {
							simMatchesTextedNumber = true;
							break;
						}
					}
					if(choicesL.size() != 1) {
						if( ! simMatchesTextedNumber) {
		            		Thread t = new Thread(new Runnable() {
		            			public void run() {
		            				String text = App.getContext().getResources().getString(R.string.simChoice);
		            				for(String i:choicesL) {
		            					text = text + ";" + i;
		            				}
		            				int choice = ToastActivity.KeepChoiceMessageBox(text,false);
		            				String number = choicesL.get(choice - 1);
		            				number=XMPPTransfer.NormalizePhonenumber(number);
		            			 	App.owAnalytics.gotNumberFromSIM = true;
		            				App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(number));
		            			 	String enteredNumber=mEnterPhonenumberEditText.getText().toString();
		            				String prefix = mEnterPrefixSpinner.getSelectedItem().toString();
		            				String country = XMPPPhonenumber.name2country.get(prefix);
		            				prefix = XMPPPhonenumber.country2phone.get(country);
		            				enteredNumber=prefix+enteredNumber;
		            				enteredNumber=XMPPTransfer.NormalizePhonenumber(enteredNumber);
		            				// Only a differing pick becomes the override; a pick equal to
		            				// the typed number leaves the field in charge.
		            				if(! number.equals(enteredNumber)) {
		            					mLine1NumberWhichOverwritesEnteredNumber=number;
		            				}
		            				mUserHasNumberConfirmed=true;
		                			onDialogClosed(true);
		                		}
		                	});
		                	t.start();	
							return;
						}
					}
					// A matching typed number is kept; otherwise the single SIM number is used
					// and, when it differs, stored as the override that onDialogClosed uses.
					String numberChosen = simMatchesTextedNumber ? enteredNumber : XMPPTransfer.NormalizePhonenumber(choicesL.get(0));
    	        	App.owAnalytics.gotNumberFromSIM = true;
    	        	App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(numberChosen));
    	        	if(! numberChosen.equals(enteredNumber)) {
    	        		mLine1NumberWhichOverwritesEnteredNumber=numberChosen;
    	        	}

    	        	onDialogClosed(true);
					return;
				} 
	   			// No SIM number found at all: close with whatever was typed.
	   			onDialogClosed(true);
	   			return;
	   		} else {
	   			// Counter trace: 0 requests directly and becomes 1; 1 shows an alert on a thread,
	   			// becomes 2 and requests again; 2 cancels the dialog.
	   			int readPhoneStatePermissionsRequests = mReadPhoneStatePermissionsRequests;
	            if(readPhoneStatePermissionsRequests == 1) {
	        		Thread t = new Thread(new Runnable() {
	        			public void run() {
	        				XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.simPermission), true);
	        				mReadPhoneStatePermissionsRequests++;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
								mContext.requestPermissions( new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}, 4879156); 
							else
								mContext.requestPermissions( new String[] {Manifest.permission.READ_PHONE_STATE}, 4879156);	 
	        			}
	        		});
	        		t.start();
	            } else {
		            if(readPhoneStatePermissionsRequests < 2) {
		            	mReadPhoneStatePermissionsRequests++;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
							mContext.requestPermissions( new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}, 4879156);
						else
							mContext.requestPermissions( new String[] {Manifest.permission.READ_PHONE_STATE},4879156);	 
		            } else {
		            	onDialogClosed(false);
		        		mUserHasCancelled=true;
		        		((MessSettingsActivity) getContext()).onResume();
		            }
	            }
	            return;
			}
		} 
		onDialogClosed(true);
	}

	/**
	 * Wraps the parent state in a Bundle under "instanceState" and adds the entered text, the
	 * dialing prefix, the checkbox state and the self-generated flag. Empty strings mean nothing
	 * was entered, which restore treats as use the defaults. Text equal to the showDialog default
	 * is saved as empty.
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		Bundle bundle = new Bundle();
		
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		if(mEnterPhonenumberEditText != null &&(! mEnterPhonenumberEditText.getText().toString().equals(mEnterPhonenumberEditTextDefault) ))
		{
			bundle.putString("enteredPhonenumber",mEnterPhonenumberEditText.getText().toString());
		}
		else
		{
			bundle.putString("enteredPhonenumber","");
		}
		if(mEnterPrefixSpinner != null && (! mEnterPhonenumberEditText.getText().toString().equals(mEnterPrefixEditTextDefault) ))
		{
			String prefix = mEnterPrefixSpinner.getSelectedItem().toString();
        	String country = XMPPPhonenumber.name2country.get(prefix);
        	// The saved prefix is the dialing prefix, not the spinner name, matching how
        	// showDialog looks it up after restore.
        	prefix = XMPPPhonenumber.country2phone.get(country);
			bundle.putString("enteredPrefix",prefix);
		}
		else
		{
			bundle.putString("enteredPrefix","");
		}
		if(mChangePhonenumberCheckbox != null )
		{
			bundle.putBoolean("changeCBChecked",mChangePhonenumberCheckbox.isChecked());
		}
		else
		{
			bundle.putBoolean("changeCBChecked",false);
		}

		bundle.putBoolean("selfGeneratedPhonenumber", mSelfGeneratedPhonenumber);
		
		return bundle;
	}

	/**
	 * Reads back the values written by onSaveInstanceState and passes the wrapped parent state on;
	 * any other state object goes to the parent unchanged.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if(state instanceof Bundle)
		{
			Bundle bundle = (Bundle)state;
			if(bundle != null)
			{
				mEnteredPhonenumber = bundle.getString("enteredPhonenumber");
				mEnteredPrefix = bundle.getString("enteredPrefix");
				mChangeCBChecked = bundle.getBoolean("changeCBChecked");
				mSelfGeneratedPhonenumber = bundle.getBoolean("selfGeneratedPhonenumber");
				super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
				return;
			}
		}
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Stores which button was reported, for onDialogClosed to check.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		mButtonPress = which;
	}

}
