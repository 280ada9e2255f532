/*
 * A settings dialog entry that shows the stored phone number of the primary or secondary profile
 * and, on OK, starts SMS verification of that number. The flag
 * MessSettingsActivity.mIsSecondaryProfile chooses which number is read and which cached
 * preference key marks it as verified. The number is read again when the dialog is bound, and
 * onDialogClosed uses that value, so binding must run before the dialog closes.
 */
package com.misatix.android.get2coin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class XMPPVerifyPhonenumberPref extends DialogPreference {
    /**
     * Static, so the verifier outlives this preference; a new one replaces it on each OK that
     * starts verification.
     */
    public static XMPPPhonenumber mXMPPpn;
    private String mPhonenumber;
    private Activity mContext;

    public XMPPVerifyPhonenumberPref(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast throws ClassCastException unless the preference is inflated with an Activity
        // context.
        mContext = (Activity) context;
        setDialogTitle(R.string.verifyPhonenumber);
        setDialogLayoutResource(R.layout.verify_phonenumber_pref);
    }

    @Override
    public CharSequence getSummary() {
        // The number read here is discarded.
        if (MessSettingsActivity.mIsSecondaryProfile)
            XMPPPhonenumber.ReadAdditionalPhonenumber();
        else
            XMPPPhonenumber.ReadPhonenumber();
        // Any stored value above 0 counts as verified.
        if (XMPPTransfer.getSharedPreferencesLong_Cached((MessSettingsActivity.mIsSecondaryProfile ? "XmppPhoneNrAddVerified" : "XmppPhoneNrVerified")) > 0)
            return App.getContext().getResources().getString(R.string.numberIsVerified);
        else
            return App.getContext().getResources().getString(R.string.verifyPhonenumberSummary);
    }

    @Override
    protected void showDialog(Bundle state) {
        // While a verification is running, a toast is shown instead of the dialog.
        if (App.mPhonenumberVerificationIsRunning) {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.pleaseWait));
            return;
        }
        super.showDialog(state);
        App.fixDlgStyle(getDialog());
    }

    /**
     * Diese Methode bindet den Inhalt des anzuzeigenden Dialoges an die Controls im Layout.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (MessSettingsActivity.mIsSecondaryProfile)
            mPhonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
        else
            mPhonenumber = XMPPPhonenumber.ReadPhonenumber();
        String phonenumber = mPhonenumber;
        String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
        // When the number contains the prefix, a space is put between the prefix and the rest.
        if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix)) {
            phonenumber = prefix + " " + XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
        }
        // A leading "00" becomes "+", e.g. "0049123" shows as "+49123"; a leading "555" gets a
        // space after it instead. Only the displayed text changes, not mPhonenumber.
        if (phonenumber.startsWith("00"))
            phonenumber = "+" + phonenumber.substring(2);
        else if (phonenumber.startsWith("555"))
            phonenumber = "555 " + phonenumber.substring(3);
        TextView txtViewMessage = view.findViewById(R.id.tv_verifyPhonenumber);
        txtViewMessage.setText(App.getContext().getResources().getString(R.string.verifyPhonenumberText) + "\n\n" + phonenumber);
    }

    /**
     * Diese Methode wird benachrichtigt, wenn der Dialog geschlossen wird.
     * <code>positiveResult</code> ist true, wenn der OK-Button gedrückt wurde, sonst false.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // An already verified number only shows a toast, and no new SMS verification starts.
            if (XMPPTransfer.getSharedPreferencesLong_Cached(MessSettingsActivity.mIsSecondaryProfile ? "XmppPhoneNrAddVerified" : "XmppPhoneNrVerified") > 0) {
                XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.numberIsVerified));
                return;
            }

            // Drops the verifier held by the enter-number preference, so only this class's static
            // field keeps one.
            if (XMPPEnterPhonenumberPref.mXMPPpn != null)
                XMPPEnterPhonenumberPref.mXMPPpn = null;
            mXMPPpn = new XMPPPhonenumber(mContext);
            // mPhonenumber is the raw number from onBindDialogView, not the formatted one shown.
            mXMPPpn.VerifyRegisteredRealNumberViaSMS(mPhonenumber, MessSettingsActivity.mIsSecondaryProfile);
        }
    }
}
