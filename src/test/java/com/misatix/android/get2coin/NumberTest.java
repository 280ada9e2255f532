/*
 * Robolectric tests of the phone-number flow: the number dialog on the settings screen,
 * registration, and proof by an SMS that the app sends and then receives. deliverSms builds a GSM
 * SMS-DELIVER PDU and broadcasts it as the radio would, so each test can echo back the text the
 * shadow SmsManager recorded. openSettings and enterNumber walk from home to settings to the
 * number dialog. Before each test the last sent SMS is cleared so polling sees only new messages;
 * after each test the XMPP connection is closed and Stubs.quiesce runs.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The own number: entered on the settings screen, registered, and proved by SMS. */
@RunWith(RobolectricTestRunner.class)
public class NumberTest {

    @org.junit.Before
    public void noSmsYet() {
        // Clears any SMS recorded by an earlier test, so waits for a sent message see only this
        // test's one.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void quiesce() throws InterruptedException {
        // Closes the XMPP connection a test may have opened before the shared quiesce.
        XMPPTransfer.CloseConnection("");
        Stubs.quiesce();
    }

    /** An SMS that reaches this phone, as the radio hands it to the system (a GSM SMS-DELIVER PDU). */
    static void deliverSms(String from, String text) throws Exception {
        // PDU fields in order: an empty SMSC part ("00"), the first octet "04", the sender length
        // in digits, and "91" for an international number.
        String digits = from.replace("+", "");
        StringBuilder pdu = new StringBuilder("00" + "04" + String.format("%02X", digits.length()) + "91");
        // Digits are stored two per byte with each pair swapped, padded with F when odd;
        // "499115550199" becomes "941951551099".
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.append(padded.charAt(i + 1)).append(padded.charAt(i));
        // Protocol id and data coding scheme 00 (GSM 7-bit), then a fixed seven-byte timestamp
        // field.
        pdu.append("0000").append("62211161000000");
        byte[] packed = com.android.internal.telephony.GsmAlphabet.stringToGsm7BitPacked(text);
        for (byte b : packed)
            pdu.append(String.format("%02X", b));
        // The "10" byte keeps BigInteger from dropping the PDU's leading zero byte and stays
        // positive; copyOfRange removes it again.
        byte[] bytes = new java.math.BigInteger("10" + pdu, 16).toByteArray();
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{java.util.Arrays.copyOfRange(bytes, 1, bytes.length)}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }

    /** The settings screen as the home screen's settings open it. */
    static MessSettingsActivity openSettings() {
        // Navigates home, settings, the first settings entry, then the messaging settings, each
        // from the Intent the previous screen started.
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        home.onSettings(null);
        MoreSettingsActivity more = Robolectric.buildActivity(MoreSettingsActivity.class, Stubs.started(home, MoreSettingsActivity.class)).setup().get();
        more.onListItemClick(null, null, 0, 0);
        return Robolectric.buildActivity(MessSettingsActivity.class, Stubs.started(more, MessSettingsActivity.class)).setup().get();
    }

    /** Types the national number into the number dialog, in the country it proposes. */
    static AlertDialog enterNumber(MessSettingsActivity settings, String national) {
        // Opening the dialog proposes a country prefix; only the national part is typed.
        XMPPEnterPhonenumberPref pref = (XMPPEnterPhonenumberPref) settings.findPreference("XMPPEnterPhonenumberPref");
        pref.show();
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        ((EditText) dialog.findViewById(R.id.et_enterPhonenumber)).setText(national);
        // Idling lets the dialog react to the typed text, for instance enabling or disabling its
        // positive button.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void registerTheNumberProvedBySms() throws Exception {
        // A German SIM makes the dialog propose +49.
        Stubs.online();
        // a phone with a German SIM (+49), and a number whose area code begins with the code's last digit
        shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        MessSettingsActivity settings = openSettings();
        AlertDialog dialog = enterNumber(settings, "9115550199");
        String prefix = XMPPPhonenumber.country2phone.get(XMPPPhonenumber.name2country.get(
                ((Spinner) dialog.findViewById(R.id.et_enterPhonenumberPrefix)).getSelectedItem().toString()));
        assertEquals("+49", prefix);
        // The stored form replaces "+" with "00": "0049" plus the national number.
        String number = "00499115550199";
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CashTest.clickPositive();  // "register this number?"

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Stubs.await("the SMS", 10000, () -> sms.getLastSentTextMessageParams() != null);
        // The verification SMS goes to the full international number.
        assertEquals(prefix + "9115550199", sms.getLastSentTextMessageParams().getDestinationAddress());
        // Echoing the sent text back from that number completes the proof.
        deliverSms(prefix + "9115550199", sms.getLastSentTextMessageParams().getText());
        Stubs.await("the registration", 10000, () -> !App.mPhonenumberVerificationIsRunning);
        assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
        Stubs.await("the connection", 10000, () -> App.XMPPGlobals.xmppIsConnected()
                && App.XMPPGlobals.mXmppConnection.getUser().getLocalpart().toString().equals(App.XMPPGlobals.getMyXmppJid()));
        // The XMPP user id is expected to be 32 characters long.
        assertEquals(32, App.XMPPGlobals.getMyXmppUserid().length());
        assertTrue(XMPPTransfer.getSharedPreferencesLong_Cached("XmppPhoneNrVerified") > 0);
        // the phone's account of the app, for the contacts sync
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips other started activities until the account screen is found.
        while (add != null && !add.getComponent().getClassName().equals(XMPPAddAccountActivity.class.getName()))
            add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(XMPPAddAccountActivity.class, add).setup();
        assertEquals(1, android.accounts.AccountManager.get(App.getContext())
                .getAccountsByType(App.getContext().getString(R.string.bothermeAccountType)).length);
    }

    @Test
    public void aTooShortNumberIsRefused() {
        // "123" is too short, so the dialog keeps its positive button disabled.
        AlertDialog dialog = enterNumber(openSettings(), "123");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void anAdditionalNumberIsRegisteredBesideTheMainOne() throws Exception {
        Stubs.online();
        // A random tail keeps the main number distinct across runs: "5550001" plus 100 to 899.
        String main = "5550001" + (100 + new java.util.Random().nextInt(800));
        Stubs.become(Stubs.account(main), main);
        // A static flag, so the finally block resets it for the tests that follow.
        MessSettingsActivity.mIsSecondaryProfile = true;
        try {
            AlertDialog dialog = enterNumber(openSettings(), "7778889");
            Spinner prefix = dialog.findViewById(R.id.et_enterPhonenumberPrefix);
            // Picks the "555" prefix, so the additional number becomes "5557778889".
            for (int i = 0; i < prefix.getCount(); i++)
                if (prefix.getItemAtPosition(i).toString().equals("555"))
                    prefix.setSelection(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            CashTest.clickPositive();  // "register this number?"
            Stubs.await("the registration", 10000, () -> XMPPPhonenumber.ReadAdditionalPhonenumber().equals("5557778889"));
            // Registering the additional number leaves the main number unchanged.
            assertEquals(main, XMPPPhonenumber.ReadPhonenumber());
        } finally {
            MessSettingsActivity.mIsSecondaryProfile = false;
        }
    }

    @Test
    public void aRegisteredNumberIsVerifiedBySms() throws Exception {
        Stubs.online();
        // A random German mobile number, "0049170" plus seven digits.
        String number = "0049170" + (1000000 + new java.util.Random().nextInt(8999999));
        Stubs.become(Stubs.account(number), number);
        MessSettingsActivity settings = openSettings();
        XMPPVerifyPhonenumberPref pref = (XMPPVerifyPhonenumberPref) settings.findPreference("XMPPVerifyPhonenumberPref");
        // showDialog is protected, so it is called by reflection with no saved state.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.preference.DialogPreference.class, pref, "showDialog",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Stubs.await("the SMS", 10000, () -> sms.getLastSentTextMessageParams() != null);
        // The text is echoed back from the address it was sent to, which proves the number.
        deliverSms(sms.getLastSentTextMessageParams().getDestinationAddress(), sms.getLastSentTextMessageParams().getText());
        Stubs.await("the verification", 10000, () -> XMPPTransfer.getSharedPreferencesLong_Cached("XmppPhoneNrVerified") > 0);
    }
}
