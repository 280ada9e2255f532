package com.misatix.android.get2coin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * The own phone numbers (main and additional): reading them, registering and verifying them with
 * the registration server, and the tables of countries and calling codes.
 */
public class XMPPPhonenumber {

    /** Set when the user canceled the SMS verification. */
    public static boolean mSMScanceled = false;

    /** Country name (as the user sees it) to country code; "555" stands for self-generated numbers. */
    public static final Map<String, String> name2country = new HashMap<>();
    /** Country code to calling code. */
    public static final Map<String, String> country2phone = new HashMap<>();
    /** Country code to its flag. */
    public static final Map<String, Integer> country2flag = new HashMap<>();
    /** Locales, and bare languages, with the calling code at the same index of countryPredials. */
    public static final String[] countryLanguages = {"es_AR", "en_AU", "de_AT", "nl_BE", "pt_BR", "en_CA", "zh", "da", "fi", "fr", "de", "el", "hi", "it", "ja", "es_MX", "nl", "nb", "pl", "pt", "ru", "es", "sv", "de_CH", "tr", "en_GB", "en", "en_BS"};
    public static final String[] countryPredials = {"+54", "+61", "+43", "+32", "+55", "+1", "+86", "+45", "+358", "+33", "+49", "+30", "+91", "+39", "+81", "+52", "+31", "+47", "+48", "+351", "+7", "+34", "+46", "+41", "+90", "+44", "+1", "+1-242"};

    static {
        addCountry("555", "555", "555", R.drawable.flag_555);
        addCountry("Argentina", "AR", "+54", R.drawable.flag_ar);
        addCountry("Australia", "AU", "+61", R.drawable.flag_au);
        addCountry("Austria", "AT", "+43", R.drawable.flag_at);
        addCountry("Belgium", "BE", "+32", R.drawable.flag_be);
        addCountry("Brazil", "BR", "+55", R.drawable.flag_br);
        addCountry("Canada", "CA", "+1", R.drawable.flag_ca);
        addCountry("China", "CN", "+86", R.drawable.flag_cn);
        addCountry("Denmark", "DK", "+45", R.drawable.flag_dk);
        addCountry("Finland", "FI", "+358", R.drawable.flag_fi);
        addCountry("France", "FR", "+33", R.drawable.flag_fr);
        addCountry("Germany", "DE", "+49", R.drawable.flag_de);
        addCountry("Greece", "GR", "+30", R.drawable.flag_gr);
        addCountry("India", "IN", "+91", R.drawable.flag_in);
        addCountry("Italy", "IT", "+39", R.drawable.flag_it);
        addCountry("Japan", "JP", "+81", R.drawable.flag_jp);
        addCountry("Mexico", "MX", "+52", R.drawable.flag_mx);
        addCountry("Netherlands", "NL", "+31", R.drawable.flag_nl);
        addCountry("Norway", "NO", "+47", R.drawable.flag_no);
        addCountry("Poland", "PL", "+48", R.drawable.flag_pl);
        addCountry("Portugal", "PT", "+351", R.drawable.flag_pt);
        addCountry("Russia", "RU", "+7", R.drawable.flag_ru);
        addCountry("Spain", "ES", "+34", R.drawable.flag_es);
        addCountry("Sweden", "SE", "+46", R.drawable.flag_se);
        addCountry("Switzerland", "CH", "+41", R.drawable.flag_ch);
        addCountry("Turkey", "TR", "+90", R.drawable.flag_tr);
        addCountry("United Kingdom", "GB", "+44", R.drawable.flag_gb);
        addCountry("United States", "US", "+1", R.drawable.flag_us);
        addCountry("Bahamas", "BS", "+1-242", R.drawable.flag_bs);
    }

    private static void addCountry(String name, String country, String predial, int flag) {
        name2country.put(name, country);
        country2phone.put(country, predial);
        country2flag.put(country, flag);
    }

    private final Context mContext;

    public XMPPPhonenumber(Context context) {
        mContext = context;
    }

    /** The own main number in normalized form, "" when none is registered. */
    public static String ReadPhonenumber() {
        return XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
    }

    /** The own additional number in normalized form, "" when none is registered. */
    public static String ReadAdditionalPhonenumber() {
        return XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
    }

    /**
     * The calling code ("+49", "555") of the number, "" when no known code starts it. For "" it is
     * the code of the SIM's country, else of the locale's country.
     */
    public static String ReadPhonenumberPrefix(String number) {
        if (number == null || number.isEmpty()) {
            String country = "";
            TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimCountryIso() != null)
                country = tm.getSimCountryIso().toUpperCase(Locale.US);
            if (!country2phone.containsKey(country))
                country = Locale.getDefault().getCountry();
            String prefix = country2phone.get(country);
            return prefix == null ? "" : prefix;
        }
        return ReadPhonenumberPrefix(number, true);
    }

    /** The longest known calling code that starts the number, "" when there is none. */
    public static String ReadPhonenumberPrefix(String number, boolean strict) {
        String best = "";
        String normalized = XMPPTransfer.NormalizePhonenumber(number);
        for (String prefix : country2phone.values()) {
            boolean matches = prefix.equals("555") ? normalized.startsWith("555")
                    : XMPPTransfer.PhonenumberIncludesPrefix(normalized, prefix);
            if (matches && prefix.replace("-", "").length() > best.replace("-", "").length())
                best = prefix;
        }
        return best;
    }

    public static boolean IsSimAbsent() {
        TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }

    /** The id of this installation: kept in the preferences once made. */
    public static String getAppDeviceId() {
        String id = XMPPTransfer.getSharedPreferencesString_Cached("deviceId");
        if (id.isEmpty()) {
            String androidId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            id = androidId != null && !androidId.isEmpty() ? androidId : UUID.randomUUID().toString().replace("-", "");
            XMPPTransfer.putSharedPreferencesString_Cached("deviceId", id);
        }
        return id;
    }

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /** Random lower-case letters and digits. */
    public static String getRandomString(int length) {
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(RANDOM_CHARS.charAt(rnd.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }

    /** The number of the phone's own contact card ("Me"), null when it has none. */
    public static String ReadPhonenumberFromMeProfile() {
        try (Cursor c = App.getContext().getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY), new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The registration server's address for a request about the number. */
    static String registryUrl(String script, String number) {
        return "https://www.app-backend.example/xmpp/" + script + "?phonenumber=" + number + "&deviceid=" + getAppDeviceId()
                + "&vc=" + App.mVersionCode;
    }

    /** Set when the SMS with the code came in, or the verification was canceled. */
    private final java.util.concurrent.CountDownLatch mSmsReceived = new java.util.concurrent.CountDownLatch(1);
    /** The canceled verification of this phone, woken by DeleteNodeId. */
    private static XMPPPhonenumber mRunning;

    /**
     * Sends the code by SMS to the number itself and waits (2 min at most) for that SMS to come in:
     * so the number is this phone's. The code, or null when no SMS came or the user canceled.
     */
    String codeBySMS(final String number, final String code) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent))
                    if (sms != null && sms.getMessageBody() != null && sms.getMessageBody().contains(code)) {
                        App.owAnalytics.smsReceived = true;
                        mSmsReceived.countDown();
                    }
            }
        };
        App.getContext().registerReceiver(receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        mRunning = this;
        try {
            SmsManager.getDefault().sendTextMessage(number.startsWith("00") ? "+" + number.substring(2) : number, null,
                    App.getContext().getString(R.string.verificationCode) + ": " + code, null, null);
            App.owAnalytics.smsSent = true;
            mSmsReceived.await(120, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            App.owAnalytics.smsSendingFailed = true;
        } finally {
            App.getContext().unregisterReceiver(receiver);
            mRunning = null;
        }
        return mSmsReceived.getCount() == 0 && !mSMScanceled ? code : null;
    }

    /**
     * Registers the number with the registration server: it hands out a code, which a real
     * number proves by SMS (a self-generated 555 number cannot), then the userid, jid, password
     * and access key the app keeps. Runs in the background; the XMPP connection follows.
     */
    public void StartPhonenumberverification(final String number, boolean simAbsent, final boolean selfGenerated, boolean restart,
                                             final boolean additional) {
        App.mPhonenumberVerificationIsRunning = true;
        App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = !selfGenerated;
        mSMScanceled = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    String code = SendHttpsRequest(registryUrl("get_authcode.php", number), null, true);
                    App.owAnalytics.getAuthCode = !code.isEmpty();
                    if (!code.isEmpty() && !selfGenerated)
                        code = codeBySMS(number, code);
                    String[] account = code == null || code.isEmpty() ? new String[0]
                            : SendHttpsRequest(registryUrl("register.php", number) + "&authcode=" + code, null, true).split("#");
                    if (account.length != 4) {
                        XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed));
                        return;
                    }
                    App.owAnalytics.saveNumberFromSMSVerification = true;
                    if (additional) {
                        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrAdd", number);
                        XMPPTransfer.putSharedPreferencesLong_Cached("XmppPhoneNrAddVerified", selfGenerated ? 0 : System.currentTimeMillis() / 1000);
                        App.XMPPGlobals.setMyXmppJids(new String[]{App.XMPPGlobals.getMyXmppJids()[0], account[1]});
                    } else {
                        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", number);
                        XMPPTransfer.putSharedPreferencesLong_Cached("XmppPhoneNrVerified", selfGenerated ? 0 : System.currentTimeMillis() / 1000);
                        XMPPTransfer.putSharedPreferencesString_Cached("accesskey", account[3]);
                        App.XMPPGlobals.setMyXmppUserid(account[0]);
                        App.XMPPGlobals.setMyXmppJid(account[1]);
                        App.XMPPGlobals.setMyXmppPW(account[2]);
                        // the phone's account of the app, which the contacts sync adapter hangs on
                        App.getContext().startActivity(new Intent(App.getContext(), XMPPAddAccountActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    App.owAnalytics.smsVerSuccess = true;
                    App.owAnalytics.syncContactsAndStartXmpp = true;
                    XMPPTransfer.SyncContactsAndStartXmpp(true, false, true);
                } finally {
                    App.mPhonenumberVerificationIsRunning = false;
                    App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
                }
            }
        }, "StartPhonenumberverification").start();
    }

    /** Proves by SMS that the registered number is this phone's; the server keeps that it is verified. */
    public void VerifyRegisteredRealNumberViaSMS(final String number, final boolean additional) {
        App.mPhonenumberVerificationIsRunning = true;
        mSMScanceled = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    String code = SendHttpsRequest(registryUrl("get_authcode.php", number), null, true);
                    code = code.isEmpty() ? null : codeBySMS(number, code);
                    if (code != null && SendHttpsRequest(registryUrl("verify_number.php", number) + "&authcode=" + code, null, true).equals("ok")) {
                        XMPPTransfer.putSharedPreferencesLong_Cached(additional ? "XmppPhoneNrAddVerified" : "XmppPhoneNrVerified",
                                System.currentTimeMillis() / 1000);
                        XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.numberIsVerified));
                    }
                } finally {
                    App.mPhonenumberVerificationIsRunning = false;
                }
            }
        }, "VerifyRegisteredRealNumberViaSMS").start();
    }

    /** Cancels the registration that waits for its SMS. */
    public void DeleteNodeId() {
        mSMScanceled = true;
        XMPPPhonenumber running = mRunning;
        if (running != null)
            running.mSmsReceived.countDown();
    }

    /**
     * A request to the registration server: GET, or POST with the body. withAuth sends the
     * server's Basic credentials. The reply's text, or "" when the request failed.
     */
    public static String SendHttpsRequest(String url, byte[] post, boolean withAuth) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            if (withAuth)
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                        (App.XMPP_URLS_USERNAME + ":" + App.XMPP_URLS_PASSWORD).getBytes(), Base64.NO_WRAP));
            if (post != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(post);
                }
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                return "";
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            XMPPTransfer.writeToLogFile("SendHttpsRequest: " + e);
            return "";
        }
    }

    /** Forgets the own number and its account; onServer also unregisters it there. */
    public static void DeletePhonenumber(boolean onServer, boolean silent) {
        String number = ReadPhonenumber();
        if (onServer && !number.isEmpty())
            SendHttpsRequest(registryUrl("unregister.php", number) + "&accesskey=" + XMPPTransfer.getSharedPreferencesString_Cached("accesskey"), null, true);
        XMPPTransfer.CloseConnection(number);
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "");
        XMPPTransfer.putSharedPreferencesLong_Cached("XmppPhoneNrVerified", 0);
        XMPPTransfer.putSharedPreferencesString_Cached("accesskey", "");
        App.XMPPGlobals.setMyXmppJid("");
        App.XMPPGlobals.setMyXmppPW("");
        App.XMPPGlobals.setMyXmppUserid("");
        if (!silent)
            App.updateCurrentActivity();
    }

    public static void DeleteAdditionalPhonenumber(boolean onServer) {
        String number = ReadAdditionalPhonenumber();
        if (onServer && !number.isEmpty())
            SendHttpsRequest(registryUrl("unregister.php", number), null, true);
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrAdd", "");
        XMPPTransfer.putSharedPreferencesLong_Cached("XmppPhoneNrAddVerified", 0);
    }

    /** Opens the messenger settings, where the (additional) number is entered. */
    public static void EnterPhonenumber(boolean additional, boolean simple) {
        MessSettingsActivity.mIsSecondaryProfile = additional;
        App.getContext().startActivity(new Intent(App.getContext(), MessSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Asks for the number when none is stored. */
    public static void ReadPhonenumberOrAskUser(boolean additional, boolean simple) {
        if ((additional ? ReadAdditionalPhonenumber() : ReadPhonenumber()).isEmpty())
            EnterPhonenumber(additional, simple);
    }

    /** A new access key for the old one, "" on failure. */
    public static String changeAccessKey(String oldAccessKey) {
        String key = SendHttpsRequest(registryUrl("change_accesskey.php", ReadPhonenumber()) + "&accesskey=" + oldAccessKey, null, true).trim();
        if (key.length() != 32)
            return "";
        XMPPTransfer.putSharedPreferencesString_Cached("accesskey", key);
        return key;
    }
}
