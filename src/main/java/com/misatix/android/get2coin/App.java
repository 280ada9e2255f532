/*
 * The Application object: onCreate runs once per process and prepares the shared static state that
 * the rest of the app reads through App and its nested holder classes. It stores the context
 * returned by getContext, copies stored access keys and account credentials into static fields,
 * and counts app starts. It loads the job pool, sets log flags from a bitmask and installs a crash
 * handler that appends to crashlog.txt. A background thread sends any crash log to a server, a
 * network callback restarts XMPP and pending work whenever internet appears, and a second thread
 * restores the XMPP identity and starts the connection. The remaining static helpers decode
 * bitmaps, restyle dialogs, pick file icons, build note previews and tidy decimal input, and most
 * of them need onCreate to have set the context first.
 */
package com.misatix.android.get2coin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.misatix.android.get2coin.job.JobPool;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Date;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class App extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * The Application instance itself, assigned in onCreate and kept for the whole process. It is
     * null until then, so getContext and the lazily created database helpers only work after
     * onCreate has started.
     */
    private static Context mContext;

    /**
     * Filled from PackageInfo.versionCode in onCreate and appended to request URLs built there. It
     * stays 0 if the package lookup throws NameNotFoundException.
     */
    public static int mVersionCode;

    /**
     * Process-wide cloud folder state held in plain static fields. The three *IsOutdated flags
     * start true and mSelectedProfile starts at -3; no value survives a process restart.
     */
    public static class FtGlobals {
        public static String mBox_Foldername = "";
        public static String mBox_Get2Clouds_FolderID = "";
        public static String mBox_MainfolderContent = "";
        public static boolean mBox_MainfolderContentIsOutdated = true;
        public static String mGoogleDrive_Foldername = "";
        public static String mGoogleDrive_Get2Clouds_FolderID = "";
        public static String mGoogleDrive_MainfolderContent = "";
        public static boolean mGoogleDrive_MainfolderContentIsOutdated = true;
        public static String mNextcloudLastCreatedSubdir = "";
        public static boolean mNextcloudMaindirCreated = false;
        public static String mSugarsync_Foldername = "";
        public static String mSugarsync_Get2Clouds_FolderID = "";
        public static String mSugarsync_MainfolderContent = "";
        public static boolean mSugarsync_MainfolderContentIsOutdated = true;
        public static int mSelectedProfile = -3;
    }

    /**
     * Status code and body of one HTTPS request, as returned by Wallet.SendCoinageHttpsRequest.
     * statusCode stays 0 and retData stays null until they are filled; onCreate only takes retData
     * when statusCode is 200.
     */
    public static class HttpsResponse {
        int statusCode = 0;
        byte[] retData = null;
    }

    /**
     * Database helpers created on the first call of the matching getter near the end of this class
     * and reused for the rest of the process; they are built with mContext.
     */
    private static XMPPTransfer.XMPPContactsDatabaseHelper mXMPPContactsDatabaseHelper = null;
    private static FileTransfer.TransferDatabaseHelper mTransferDatabaseHelper = null;
    private static XMPPTransfer.XMPPReceivedMsgIdsDBHelper mXMPPReceivedMsgIdsDB = null;

    /**
     * Masked characters of a password; the static initializer below derives CLOUD_TRANS_URL_ENCPW
     * from them with xor.
     */
    public static final char[] CLOUD_TRANS_URL_ENCPW_XOR = {};
    public static String CLOUD_TRANS_URL_ENCPW;
    /**
     * Key and salt byte arrays start null.
     */
    public static byte[] mCloudTransUrlKey = null;
    public static byte[] mCloudTransUrlSalt = null;

    public static final char[] ENCRYPT_NOTE_PW_XOR = {};
    public static String ENCRYPT_NOTE_PW;
    public static byte[] mSharedPrefsKey = null;
    public static byte[] mSharedPrefsSalt = null;

    static {
        // Runs once when the class is first loaded, before onCreate, so both derived passwords
        // exist as soon as any code touches App. One key array serves both calls, and xor is asked
        // for 23 and 20 characters respectively.
        char[] key = {};
        CLOUD_TRANS_URL_ENCPW = App.xor(CLOUD_TRANS_URL_ENCPW_XOR, 23, key);
        ENCRYPT_NOTE_PW = App.xor(ENCRYPT_NOTE_PW_XOR, 20, key);
    }

    private static Activity mActivity = null;
    public static int mRunningTransfers = 0;
    public static String mCurrentFiletransferDownloadID = "";
    public static boolean mFileTransferIsRunning = false;
    public static boolean mOmegaFileTransferIsRunning = false;
    public static boolean mSyncIsRunning = false;
    public static boolean mPingSent_UpTrans = false;
    public static boolean mPingSent_DownTrans = false;
    public static boolean mPingSent_Connect = false;
    public static int mFiletransferErrCode = 0;

    /**
     * Identity, rating, connection and lock state for the XMPP side. The setters for JIDs,
     * password, user id and rating counters also write the value through XMPPTransfer's cached
     * shared preferences, and initMyXmppGlobals reads those same keys back. The other setters keep
     * their value only in memory, so it is lost when the process ends.
     */
    public static class XMPPGlobals {
        private static String mDefaultPhonenumber = "";
        private static String mDefaultPhonenumber2 = "";
        private static String mEnteredPrefix = "";

        private static String mLine1Number = "";
        private static String mMeProfileNumber = "";

        private static long mMyRatingCount = 0;
        private static long mMyRatingSum = 0;
        /**
         * Holds the array created by resetMyJids or passed to setMyXmppJids; the static block
         * below fills it before any method of this class can run, so it is never null when first
         * read.
         */
        private static String[] mMyXmppJids;
        private static String mMyXmppPW = "";
        private static String mMyXmppUserid = "";

        private static long mNoteToSend = 0;
        private static String mPhonenumberForSettingsSummary = "";
        /**
         * Live set of phone numbers; onCreate fills it from the stored string set
         * "XMPPPhonenumbersSent", and getPhonenumbersSent hands out this very instance for callers
         * to change.
         */
        private static Set<String> mPhonenumbersSent = new HashSet<>();

        private static String mSendToUserid = "";

        /**
         * Private lock objects, reachable only through getSharedPrefsKeyLock and
         * getWriteToLogFileLock.
         */
        private static Object mWriteToLogFileLock = new Object();
        private static Object mSharedPrefsKeyLock = new Object();

        /**
         * Public monitors that callers synchronize on, each for its own area of XMPP work; nothing
         * in this class holds them.
         */
        public static Object mXmppConnectLock = new Object();
        public static XMPPTCPConnection mXmppConnection = null;
        public static XMPPTCPConnectionConfiguration mXmppConnectionConfig = null;
        public static StanzaListener mStanzaListener = null;
        public static ConnectionListener mConnectionListener = null;
        public static Roster mRoster = null;

        public static Object mSyncAndConnectThreadLock = new Object();
        public static Object mSendPhonenumbersLock = new Object();
        public static Object mSendMsgThreadLock = new Object();
        public static Object mXMPPMessagesToSendLock = new Object();
        public static Object mXMPPContactsDBlock = new Object();
        public static Object mHandleIncomingMessageLock = new Object();
        public static Object mBackupLock = new Object();
        public static Object mOnlineStatusLock = new Object();
        public static Object mPingPongUsersLock = new Object();

        private static AlertDialog mAskUserForAuthcodeDlg = null;

        public static XMPPContactsObserver mXMPPContactsObserver= null;

        public static long mContactsSelfChangedTime = 0;

        public static boolean mSyncContactsIsRunning = false;
        public static boolean mSyncContactsAfterStartIsDone = false;

        public static String mPrefMyXmppName = null;
        public static String mPrefMyXmppNameAdd = null;
        public static String mPrefMyName = null;
        public static String mPrefMyEmail = null;
        public static String mPrefXmppPhoneNrOld = null;
        public static String mPrefSMSVerPhoneNr = null;
        public static String mPrefSMSVerPhoneNrAdd = null;
        public static String mPrefXmppPhoneNrPW = null;
        public static String mPrefAutoInvited = null;
        public static String mPrefXmppPhoneEnterDlgShown = null;
        public static String mPrefNumSaveButtonClick = null;
        public static String mPrefMyXmppJid1= null;
        public static String mPrefMyXmppJid2= null;
        public static String mPrefMyXmppJid3= null;
        public static String mPrefMyXmppJid4= null;
        public static String mPrefMyXmppJid5= null;
        public static String mPrefXmppPhoneNr = null;
        public static String mPrefXmppPhoneNrAdd = null;
        public static String mPrefMyXmppPW = null;
        public static String mPrefMyXmppUserid = null;
        public static String mPrefProfileImage = null;
        public static String mPrefProfileImageAdd = null;
        public static String mPrefLastUsedXMPPNr = null;
        public static String mPrefpnsSentTimestamp = null;
        public static String mPrefMyDeviceID = null;
        public static String mPrefMyDeviceIDSentToServer = null;
        public static String mPrefCheckForUpdateTimestamp = null;
        public static String mPrefMyOldDeviceID = null;
        public static String mPrefXmppPhoneNrForWallet = null;
        public static String mPrefAccessKey = null;
        public static String mMessageIdentCurrentlySent = null;
        public static String mOllarHasEverBeenRunning = null;
        public static String mCountryCodeFromBillingClient = null;

        public static String mNotFoundPhonenumber = "";

        public static boolean mPhonenumberVerificationViaSMSIsRunning = false;

        static {
            // Guarantees a two-entry array of empty strings before the first getter or setter
            // runs.
            resetMyJids();
        }

        public static String getDefaultPhonenumber() {
            return mDefaultPhonenumber;
        }

        public static String getDefaultPhonenumber2() {
            return mDefaultPhonenumber2;
        }

        public static String getEnteredPrefix() {
            return mEnteredPrefix;
        }

        public static String getLine1Number() {
            return mLine1Number;
        }

        public static String getMeProfileNumber() {
            return mMeProfileNumber;
        }

        public static long getMyRatingCount() {
            return mMyRatingCount;
        }

        public static long getMyRatingSum() {
            return mMyRatingSum;
        }

        public static String[] getMyXmppJids() { return mMyXmppJids; }

        public static String getMyXmppPW() {
            return mMyXmppPW;
        }

        public static String getMyXmppUserid() {
            return mMyXmppUserid;
        }

        public static long getNoteToSend() {
            return mNoteToSend;
        }

        public static String getPhonenumberForSettingsSummary() {
            return mPhonenumberForSettingsSummary;
        }

        /**
         * Returns the shared set itself, not a copy, so additions by any caller, such as onCreate,
         * are visible everywhere.
         */
        public static Set<String> getPhonenumbersSent() {
            return mPhonenumbersSent;
        }

        public static String getSendToUserid() {
            return mSendToUserid;
        }

        public static Object getSharedPrefsKeyLock() {
            return mSharedPrefsKeyLock;
        }

        public static Object getWriteToLogFileLock() {
            return mWriteToLogFileLock;
        }

        /**
         * Replaces the array rather than clearing it, so an array obtained earlier from
         * getMyXmppJids keeps its old values after a reset.
         */
        public static void resetMyJids() { mMyXmppJids = new String[2]; Arrays.fill(mMyXmppJids, ""); }

        /**
         * True only when a connection object exists and reports both connected and authenticated;
         * a connected but not yet logged-in session counts as not connected.
         */
        public static boolean xmppIsConnected() {
            return mXmppConnection != null
                    && mXmppConnection.isConnected()
                    && mXmppConnection.isAuthenticated();
        }

        public static void setDefaultPhonenumber(String defaultPhonenumber) {
            mDefaultPhonenumber = defaultPhonenumber;
        }

        public static void setDefaultPhonenumber2(String defaultPhonenumber2) {
            mDefaultPhonenumber2 = defaultPhonenumber2;
        }

        public static void setEnteredPrefix(String enteredPrefix) {
            mEnteredPrefix = enteredPrefix;
        }

        public static void setLine1Number(String phonenumber) {
            mLine1Number = phonenumber;
        }

        public static void setMeProfileNumber(String meProfileNumber) {
            mMeProfileNumber = meProfileNumber;
        }

        /**
         * Needs an array with at least two entries. Entry i is persisted under its one-based
         * index, so entries 0 and 1 go to keys "1" and "2", matching what initMyXmppGlobals reads.
         * The array itself is then kept, so later changes the caller makes to it show through
         * here.
         */
        public static void setMyXmppJids(String[] myXmppJids) {
            for (int i=0; i<2; i++)
                XMPPTransfer.putSharedPreferencesString_Cached("" + (i + 1), myXmppJids[i]);
            mMyXmppJids = myXmppJids;
        }

        /**
         * Returns entry 0 of the current array; the start thread in onCreate uses it to decide
         * whether to connect.
         */
        public static String getMyXmppJid() { return mMyXmppJids[0]; }

        public static void setMyXmppJid(String firstJid) {
            // Writes into the existing array, so an array handed out earlier by getMyXmppJids sees
            // the new first JID too.
            mMyXmppJids[0] = firstJid;
            XMPPTransfer.putSharedPreferencesString_Cached("", firstJid);
        }

        /**
         * Persisted under "myRatingCount" and restored by initMyXmppGlobals at the next start.
         */
        public static void setMyRatingCount(long myRatingCount) {
            mMyRatingCount = myRatingCount;
            XMPPTransfer.putSharedPreferencesLong_Cached("myRatingCount", mMyRatingCount);
        }

        /**
         * Persisted under "myRatingSum"; together with the count it survives restarts.
         */
        public static void setMyRatingSum(long myRatingSum) {
            mMyRatingSum = myRatingSum;
            XMPPTransfer.putSharedPreferencesLong_Cached("myRatingSum", mMyRatingSum);
        }

        public static void setMyXmppPW(String myXmppPW) {
            mMyXmppPW = myXmppPW;
            XMPPTransfer.putSharedPreferencesString_Cached("", myXmppPW);
        }

        public static void setMyXmppUserid(String myXmppUserid) {
            mMyXmppUserid = myXmppUserid;
            XMPPTransfer.putSharedPreferencesString_Cached("", myXmppUserid);
        }

        /**
         * Kept in memory only; nothing persists it.
         */
        public static void setNoteToSend(long noteToSend) {
            mNoteToSend = noteToSend;
        }

        public static void setPhonenumberForSettingsSummary(String phonenumberForSettingsSummary) {
            mPhonenumberForSettingsSummary = phonenumberForSettingsSummary;
        }

        public static void setSendToUserid(String sendToUserid) {
            mSendToUserid = sendToUserid;
        }

        /**
         * Reloads the values the persisting setters wrote. It fills the existing array in place,
         * which needs at least two entries, and it is called first in the start thread of
         * onCreate, before that thread reads getMyXmppJid.
         */
        public static void initMyXmppGlobals() {
            for (int i=0; i<2; i++)
                mMyXmppJids[i] = XMPPTransfer.getSharedPreferencesString_Cached("" + (i + 1));
            mMyXmppPW = XMPPTransfer.getSharedPreferencesString_Cached("");
            mMyXmppUserid = XMPPTransfer.getSharedPreferencesString_Cached("");
            mMyRatingCount = XMPPTransfer.getSharedPreferencesLong_Cached("myRatingCount");
            mMyRatingSum = XMPPTransfer.getSharedPreferencesLong_Cached("myRatingSum");
        }

        // if the verification procedure has been stopped before it was finished,
        // restart it here
        public static void restartPhonenumberVerificationViaSMS(Context c) {
            // Does nothing while a verification is flagged as running, or when ReadPhonenumber
            // already returns a number. Otherwise it falls back to a first cached preference value
            // and then to a second one. Only the second fallback sets appPrefix, and when both are
            // empty no verification starts.
            if (!mPhonenumberVerificationViaSMSIsRunning) {
                String phonenumber = XMPPPhonenumber.ReadPhonenumber();
                if (phonenumber.equals("")) {
                    phonenumber = XMPPTransfer.getSharedPreferencesString_Cached("");
                    boolean appPrefix = false;
                    if (phonenumber.equals("")) {
                        phonenumber = XMPPTransfer.getSharedPreferencesString_Cached("");
                        appPrefix = true;
                    }
                    if (!phonenumber.equals("")) {
                        boolean simAbsent = XMPPPhonenumber.IsSimAbsent();
                        // A number such as "5551234" counts as a test number; "4915112345" does
                        // not.
                        boolean testNumber = phonenumber.startsWith("555");
                        new XMPPPhonenumber(c).StartPhonenumberverification(phonenumber, simAbsent, testNumber, true, appPrefix);
                    }
                }
            }
        }
    }


    /**
     * Exchange rates and their timestamp, loaded in onCreate from stored scaled longs, with fixed
     * fallbacks when nothing usable is stored.
     */
    public static double btcRate = 0;
    public static long btcRateTime = 0;
    public static double goldRate = 0;
    public static long mTotalEffort = 0;
    public static long mRemainingEffort = 0;

    public static OWAnalytics owAnalytics = new OWAnalytics();

    public static ArrayList<Uri> urisForNewMessage = null;
    public static String textForNewMessage = null;

    public static boolean showerIsOnline = false;
    public static byte[] showerPubkey = null;

    /**
     * Server keys loaded from preferences in onCreate; the start thread fetches them again when
     * coinagePubkey is missing or not 32 bytes long.
     */
    public static byte[] coinagePubkey = null;
    public static byte[] coinageSignkey = null;
    public static byte[] confirmCoin = null;


    public static String mDownloadFolder = null;

    public static int mInsertSystemContactsThreadCount = 0;
    public static long mLastExternSystemContactChange = 0;
    public static long mLastSystemContactFindStart = 0;
    public static boolean SystemContactsInsertedInXMPPContactsDB = false;

    public static String mDefaultAccesskey1 = "";
    public static String mDefaultAccesskey2 = "";
    public static String mDefaultAccesskey3 = "";

    public static String mDeviceID = null;

    // Time of the previous app start in milliseconds
    public static long mTimeOfTheLastAppStart = 0;
    // Time of this app start in seconds
    public static long mAppStartTime = 0;

    public static long mFirstXMPPmsgReceivedTime = 0;
    public static long mXMPPconnectTime = 0;

    // random number
    public static Random mRnd = new Random();
    /**
     * nextInt(89999) yields 0 to 89998, so the result always has five digits, from 10000 to 99998
     * inclusive; for example, a draw of 0 gives 10000.
     */
    public static long getRnd() { return (mRnd.nextInt(89999) + 10000); }


    public static Wallet wallet = null;

    /**
     * Created when the class loads; onCreate calls load and then startFirst, and the network
     * callback calls startFirst again each time a network appears.
     */
    public static JobPool mJobPool = new JobPool();

    public static String mCurrentRoomName = null;

    public static String mLastIncomingRoomName = "";

    public static String mVideoChatWith = "";

    public static boolean mWithVideo = false;

    public static boolean mVideoChatIsActive = false;

    /**
     * mDiffNosServerTimeVsLocalTime is used as seconds: onCreate multiplies it by 1000 before
     * adding it to System.currentTimeMillis, so a stored 3 shifts every derived time by 3000 ms.
     */
    public static long mNosServerTime = 0;
    public static long mDiffNosServerTimeVsLocalTime = 0;

    public static NearField nearField = null;

    public static Uri mCameraTempUri = null;

    /**
     * Custom MIME types in the vnd.android.cursor.item form used for contact data rows, one each
     * for profile, voice call and video call entries.
     */
    public static String mMimeTypeMessenger = "vnd.android.cursor.item/vnd.com.misatix.android.get2coin.profile";
    public static String mMimeTypeVoipCall = "vnd.android.cursor.item/vnd.com.misatix.android.get2coin.voip.call";
    public static String mMimeTypeVideoCall = "vnd.android.cursor.item/vnd.com.misatix.android.get2coin.video.call";

    public static boolean mNotificationServiceNewStartedInForeground = false;
    public static boolean mPhonenumberVerificationIsRunning = false;

    /**
     * Each lock covers one init/swap pair, so reading the stored selection and assigning username
     * and password happen as one step with respect to the other method of that pair.
     */
    public static Object mServerAccountsLock = new Object();
    public static Object mCoinageServerAccountsLock = new Object();
    public static Object mFunction45806ServerAccountsLock = new Object();

    /**
     * Copies the three stored default access keys into the static fields; a non-empty value is
     * taken as stored. mDefaultAccesskey2 is the crash report URL and the access key of the public
     * key requests whenever no own access key or phone number is cached.
     */
    static void initDefaultAccesskeys() {
        String accesskey = FileTransferActivity.getSharedPreferencesString("defaultAccesskey1");
        if (accesskey.length() > 0)
            App.mDefaultAccesskey1 = accesskey;
        else
            App.mDefaultAccesskey1 = "";
        accesskey = FileTransferActivity.getSharedPreferencesString("defaultAccesskey2");
        if (accesskey.length() > 0)
            App.mDefaultAccesskey2 = accesskey;
        else
            App.mDefaultAccesskey2 = "";
        accesskey = FileTransferActivity.getSharedPreferencesString("defaultAccesskey3");
        if (accesskey.length() > 0)
            App.mDefaultAccesskey3 = accesskey;
        else
            App.mDefaultAccesskey3 = "";
    }

    /**
     * Masked password arrays come in pairs for two account sets. The init methods below choose set
     * 1 or set 2 from a stored selection and derive the plain passwords into the matching
     * non-final fields.
     */
    public static final char[] XMPP_URLS_PASSWORD_XOR_1 = {};
    public static String XMPP_URLS_USERNAME;
    public static String XMPP_URLS_PASSWORD;

    public static final char[] XMPP_URLS_PASSWORD_XOR_2 = {};

    public static final char[] GET2CLOUDS_PASSWORD_XOR_1 = {};

    public static String GET2CLOUDS_USERNAME;
    public static String GET2CLOUDS_PASSWORD;

    public static final char[] GET2CLOUDS_PASSWORD_XOR_2 = {};

    public static final char[] GET2CLOUDS_LOGS_PASSWORD_XOR_1 = {};

    public static String GET2CLOUDS_LOGS_USERNAME;
    public static String GET2CLOUDS_LOGS_PASSWORD;

    public static final char[] GET2CLOUDS_LOGS_PASSWORD_XOR_2 = {};

    public static final char[] COINAGE_PHPS_PASSWORD_XOR_1 = {};

    public static String COINAGE_PHPS_USERNAME;
    public static String COINAGE_PHPS_PASSWORD;

    public static final char[] COINAGE_PHPS_PASSWORD_XOR_2 = {};

    public static final char[] FUNCTION45806_PASSWORD_XOR_1 = {};
    public static String FUNCTION45806_USERNAME;
    public static String FUNCTION45806_PASSWORD;

    public static final char[] FUNCTION45806_PASSWORD_XOR_2 = {};

    /**
     * Returns the empty string when either array is empty. Otherwise output character i is s[i]
     * XOR key[i % keylen] for i below length, so a short key repeats, and s needs at least length
     * characters. For example, s = {'A','B','C'}, key = {' '} and length 3 give "abc" (0x41 ^ 0x20
     * = 0x61). Applying it again with the same key restores the input. The substring keeps all
     * length characters.
     */
    public static String xor(char[] s, int length, char[] key) {
        int keylen = key.length;
        if (s.length == 0 || keylen == 0)
            return "";
        char[] newKey = new char[length];
        for (int i=0; i<length; i++) {
            int y = i % keylen;
            newKey[i] = (char) (s[i] ^ key[y]);
        }
        String res = String.valueOf(newKey).substring(0, length);
        return res;
    }

    /**
     * A stored selection of exactly 2 picks set 2 with 20-character passwords. Any other value,
     * including one never written, picks set 1 with 19-character passwords. All three account
     * pairs switch together under mServerAccountsLock.
     */
    static void initServerAccounts() {
        synchronized (mServerAccountsLock) {
            if (FileTransferActivity.getSharedPreferencesInt("serverAccounts") == 2) {
                XMPP_URLS_USERNAME = "";
                XMPP_URLS_PASSWORD = App.xor(XMPP_URLS_PASSWORD_XOR_2, 20, new char[]{});
                GET2CLOUDS_USERNAME = "";
                GET2CLOUDS_PASSWORD = App.xor(GET2CLOUDS_PASSWORD_XOR_2, 20, new char[]{});
                GET2CLOUDS_LOGS_USERNAME = "logfilesender4";
                GET2CLOUDS_LOGS_PASSWORD = App.xor(GET2CLOUDS_LOGS_PASSWORD_XOR_2, 20, new char[]{});
            } else {
                XMPP_URLS_USERNAME = "";
                XMPP_URLS_PASSWORD = App.xor(XMPP_URLS_PASSWORD_XOR_1, 19, new char[]{});
                GET2CLOUDS_USERNAME = "";
                GET2CLOUDS_PASSWORD = App.xor(GET2CLOUDS_PASSWORD_XOR_1, 19, new char[]{});
                GET2CLOUDS_LOGS_USERNAME = "logfilesender3";
                GET2CLOUDS_LOGS_PASSWORD = App.xor(GET2CLOUDS_LOGS_PASSWORD_XOR_1, 19, new char[]{});
            }
        }
    }


    /**
     * Returns without change when the URL matches the first condition group while the stored
     * selection is already 2, or the second group while it is already 1. Otherwise it toggles the
     * selection, where 2 becomes 1 and any other value becomes 2, and rebuilds the credentials.
     * The whole check, toggle and rebuild happen under one lock, so two threads cannot toggle
     * based on the same stale reading.
     */
    static void swapServerAccounts(String url) {
        synchronized (mServerAccountsLock) {
            int serverAccounts = FileTransferActivity.getSharedPreferencesInt("serverAccounts");
            if (url.contains("") || url.contains("") || url.contains("logfilesender3"))
                if (serverAccounts == 2)
                    return;
            if (url.contains("") || url.contains("") || url.contains("logfilesender4"))
                if (serverAccounts == 1)
                    return;

            if (serverAccounts == 2)
                FileTransferActivity.putSharedPreferencesInt("serverAccounts", 1);
            else
                FileTransferActivity.putSharedPreferencesInt("serverAccounts", 2);

            initServerAccounts();
        }
    }

    /**
     * Selection 2 uses user "coinagephpuser3" with the second password; any other stored value
     * uses "coinagephpuser2" with the first, and both passwords have 20 characters.
     */
    static void initCoinageServerAccounts() {
        synchronized (mCoinageServerAccountsLock) {
            if (FileTransferActivity.getSharedPreferencesInt("coinageServerAccounts") == 2) {
                COINAGE_PHPS_USERNAME = "coinagephpuser3";
                COINAGE_PHPS_PASSWORD = App.xor(COINAGE_PHPS_PASSWORD_XOR_2, 20, new char[]{});
            } else {
                COINAGE_PHPS_USERNAME = "coinagephpuser2";
                COINAGE_PHPS_PASSWORD = App.xor(COINAGE_PHPS_PASSWORD_XOR_1, 20, new char[]{});
            }
        }
    }

    /**
     * A URL built with one user while the selection already points to the other means a swap has
     * happened, so this returns. For example, a URL containing "coinagephpuser2" with selection 2,
     * where user3 is active, changes nothing. The same URL with selection 1 toggles to 2 and
     * reloads, making "coinagephpuser3" active.
     */
    static void swapCoinageServerAccounts(String url) {
        synchronized (mCoinageServerAccountsLock) {
            int serverAccounts = FileTransferActivity.getSharedPreferencesInt("coinageServerAccounts");
            if (url.contains("coinagephpuser2"))
                if (serverAccounts == 2)
                    return;
            if (url.contains("coinagephpuser3"))
                if (serverAccounts == 1)
                    return;

            if (serverAccounts == 2)
                FileTransferActivity.putSharedPreferencesInt("coinageServerAccounts", 1);
            else
                FileTransferActivity.putSharedPreferencesInt("coinageServerAccounts", 2);

            initCoinageServerAccounts();
        }
    }

    /**
     * Same selection rule as the other init methods: a stored 2 picks the second masked password,
     * anything else the first, each 20 characters long.
     */
    static void initFunction45806ServerAccounts() {
        synchronized (mFunction45806ServerAccountsLock) {
            if (FileTransferActivity.getSharedPreferencesInt("") == 2) {
                FUNCTION45806_USERNAME = "";
                FUNCTION45806_PASSWORD = App.xor(FUNCTION45806_PASSWORD_XOR_2, 20, new char[]{});
            } else {
                FUNCTION45806_USERNAME = "";
                FUNCTION45806_PASSWORD = App.xor(FUNCTION45806_PASSWORD_XOR_1, 20, new char[]{});
            }
        }
    }

    /**
     * Same check, toggle and reload pattern as swapServerAccounts, under its own lock.
     */
    static void swapFunction45806ServerAccounts(String url) {
        synchronized (mFunction45806ServerAccountsLock) {
            int serverAccounts = FileTransferActivity.getSharedPreferencesInt("");
            if (url.contains(""))
                if (serverAccounts == 2)
                    return;
            if (url.contains(""))
                if (serverAccounts == 1)
                    return;

            if (serverAccounts == 2)
                FileTransferActivity.putSharedPreferencesInt("", 1);
            else
                FileTransferActivity.putSharedPreferencesInt("", 2);

            initFunction45806ServerAccounts();
        }
    }

    public static void fixDlgStyle(Dialog dlg) {
        // Uses the white background.
        fixDlgStyle(dlg, false);
    }

    /**
     * Whether the system can still ask the user for the permission: never asked before, or refused
     * once (the system gives a rationale then). Otherwise only the system settings can grant it.
     * A true answer counts as asked.
     */
    public static boolean mayRequestPermission(Activity activity, String permission) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean may = activity.shouldShowRequestPermissionRationale(permission) || !prefs.getBoolean("permissionAsked" + permission, false);
        // The asked flag is written on every call, not only after a real request. So a later call
        // without a rationale returns false, for example after the user chose not to be asked
        // again, and only the system settings remain.
        prefs.edit().putBoolean("permissionAsked" + permission, true).apply();
        return may;
    }

    /**
     * Each panel is looked up by its framework identifier name. A lookup that returns 0, or a view
     * missing from this dialog, is skipped, so dialogs without some panels are left as they are.
     * Backgrounds become opaque black when invert is set and opaque white otherwise, while button1
     * text is set to opaque black in both modes.
     */
    public static void fixDlgStyle(Dialog dlg, boolean invert) {
        int bgcolor = invert ? Color.argb(255, 0, 0, 0) : Color.argb(255, 255, 255, 255);
        // Set the background of the standard dialog panels and the text color of the first button
        int topPanelID = Resources.getSystem().getIdentifier("topPanel", "", "android");
        if (topPanelID != 0) {
            View topPanel = dlg.findViewById(topPanelID);
            if (topPanel != null)
                topPanel.setBackgroundColor(bgcolor);
        }
        int contentPanelID = Resources.getSystem().getIdentifier("contentPanel", "", "android");
        if (contentPanelID != 0) {
            View contentPanel = dlg.findViewById(contentPanelID);
            if (contentPanel != null)
                contentPanel.setBackgroundColor(bgcolor);
        }
        int customPanelID = Resources.getSystem().getIdentifier("customPanel", "", "android");
        if (customPanelID != 0) {
            View customPanel = dlg.findViewById(customPanelID);
            if (customPanel != null)
                customPanel.setBackgroundColor(bgcolor);
        }
        int buttonPanelID = Resources.getSystem().getIdentifier("buttonPanel", "", "android");
        if (buttonPanelID != 0) {
            View buttonPanel = dlg.findViewById(buttonPanelID);
            if (buttonPanel != null)
                buttonPanel.setBackgroundColor(bgcolor);
        }
        int message1ID = Resources.getSystem().getIdentifier("button1", "", "android");
        if (message1ID != 0) {
            Button message1 = dlg.findViewById(message1ID);
            if (message1 != null)
                message1.setTextColor(Color.argb(255, 0, 0, 0));
        }

    }

    @SuppressLint("NewApi")
    public static void startAsyncTask(AsyncTask<Void, Long, Boolean> asyncTask) {
        // Uses the shared thread pool so tasks run in parallel instead of one after another on
        // AsyncTask's default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Decodes image and scales it to reduce memory consumption
    public static Bitmap decodeFile(String filename, int scale) {
        Bitmap scaled = null;
        InputStream in = null;
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        try {
            o.inJustDecodeBounds = true;
            if (filename.startsWith("content:"))
                in = App.getContext().getContentResolver().openInputStream(Uri.parse(filename));
            else
                in = new FileInputStream(filename);
            BitmapFactory.decodeStream(in, null, o);
        } catch (Throwable e) {
            String msg = "decodeFile(): " + e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (o.outWidth > 0) {
            //Find the correct scale value. It should be the power of 2.
            int scale2 = 1;
            // Doubles scale2 while both dimensions, halved once more, stay at or above scale. For
            // 4000x3000 and scale 500: 2000x1500 passes, so scale2 becomes 2; 1000x750 passes, so
            // it becomes 4; 500x375 fails on the height. The decode then runs at 1/4, about
            // 1000x750. An image smaller than twice scale in either direction keeps scale2 at 1.
            for (; ; ) {
                if (o.outWidth / scale2 / 2 < scale
                        || o.outHeight / scale2 / 2 < scale)
                    break;
                scale2 *= 2;
            }

            try {
                //Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale2;
                if (filename.startsWith("content:"))
                    in = App.getContext().getContentResolver().openInputStream(Uri.parse(filename));
                else
                    in = new FileInputStream(filename);
                scaled = BitmapFactory.decodeStream(in, null, o2);
            } catch (Throwable e) {
                String msg = "decodeFile()2: " + e;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return scaled;
    }

    /**
     * Same two-pass decode as the String variant, always through the ContentResolver.
     */
    public static Bitmap decodeFile(Uri filename, int scale) {
        Bitmap scaled = null;
        InputStream in = null;
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        try {
            o.inJustDecodeBounds = true;
            in = App.getContext().getContentResolver().openInputStream(filename);
            BitmapFactory.decodeStream(in, null, o);
        } catch (Throwable e) {
            String msg = "decodeFile(): " + e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (o.outWidth > 0) {
            //Find the correct scale value. It should be the power of 2.
            int scale2 = 1;
            // Same power-of-two search: the smaller edge ends between scale and twice scale,
            // unless the image was already smaller.
            for (; ; ) {
                if (o.outWidth / scale2 / 2 < scale
                        || o.outHeight / scale2 / 2 < scale)
                    break;
                scale2 *= 2;
            }

            try {
                //Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale2;
                in = App.getContext().getContentResolver().openInputStream(filename);
                scaled = BitmapFactory.decodeStream(in, null, o2);
            } catch (Throwable e) {
                String msg = "decodeFile()2: " + e;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return scaled;
    }

    public static void setCurrentActivity(Activity activity) {
        // Keeps a reference to the activity. Its local class name is persisted under
        // "currentActivity" for any non-null activity except FunctionChoiceActivity, and onCreate
        // removes that key at each process start.
        mActivity = activity;

        if (activity != null && !activity.getClass().equals(FunctionChoiceActivity.class)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            prefs.edit().putString("currentActivity", mActivity.getLocalClassName()).apply();
        }
    }

    public static String getCurrentActivity() {
        // Empty string when no activity is set.
        return mActivity == null ? "" : mActivity.getLocalClassName();
    }

    /**
     * Dispatches on the local class name prefix. Each cast relies on that prefix belonging to the
     * named activity class. A MoreSettings screen is refreshed by finishing it and starting a
     * fresh instance without animation instead of calling an update method, and other activities
     * are left alone.
     */
    public static void updateCurrentActivity() {
        if (mActivity == null)
            return;
        if (mActivity.getLocalClassName().startsWith("ChatView"))
            ((ChatViewActivity) mActivity).update();
        else if (mActivity.getLocalClassName().startsWith("Omega"))
            ((OmegaActivity) mActivity).update(true);
        else if (mActivity.getLocalClassName().startsWith("Cash"))
            ((CashActivity) mActivity).update();
        else if (mActivity.getLocalClassName().startsWith("MoreSett")) {
            Intent intent = new Intent(mActivity, MoreSettingsActivity.class);
            mActivity.finish();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mActivity.startActivity(intent);
        }
    }

    public static boolean isLocked() {
        // Locked if the keyguard shows, otherwise if the device reports itself locked, otherwise
        // if the screen is not interactive; any one of the three gives true.
        KeyguardManager myKM = (KeyguardManager) App.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = myKM.isKeyguardLocked();
        if (!locked)
            locked = myKM.isDeviceLocked();
        if (!locked) {
            PowerManager pm = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
            locked = !pm.isInteractive();
        }
        return locked;
    }

    public static boolean isForeground() {
        // True only for a running process whose name equals the package name and whose importance
        // is foreground or visible. Processes with a ":suffix" name never match, and a null
        // process list gives false.
        ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos == null)
            return false;
        String ourPn = App.getContext().getPackageName();
        Iterator<ActivityManager.RunningAppProcessInfo> it = procInfos.iterator();
        ActivityManager.RunningAppProcessInfo info = null;
        while (it.hasNext()) {
            info = it.next();
            if ((info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    && info.processName.equals(ourPn))
                return true;
        }
        return false;
    }

    public static boolean isLoyalTester() {
        // Compares the device's Settings.Secure.ANDROID_ID with a fixed list. A match turns on
        // default logging in onCreate and skips the 20-minute crash report interval.
        String ownAndroidId = Settings.Secure.getString(App.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return (ownAndroidId.equals("") || ownAndroidId.equals(""))
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("")
                || ownAndroidId.equals("");
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Seconds, unlike the millisecond values stored below.
        mAppStartTime = System.currentTimeMillis() / 1000;

        // Smack is initialized before anything in this process can open an XMPP connection; both
        // background threads started below may do so.
        AndroidSmackInitializer.initialize(this);

        registerActivityLifecycleCallbacks(this);

        // Set before the first App.getContext call just below, since the version lookup and every
        // preference helper depend on it.
        mContext = this;

        try {
            mVersionCode = App.getContext().getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Access keys and account credentials are loaded before the crash report and start
        // threads, which build URLs and Basic auth headers from them.
        initDefaultAccesskeys();

        initServerAccounts();

        initCoinageServerAccounts();

        initFunction45806ServerAccounts();

        // Private files directory plus "public"; mkdirs returns false when the folder already
        // exists, which is harmless here.
        mDownloadFolder = App.getContext().getFilesDir().getPath() + java.io.File.separator + "public";
        File f = new File(mDownloadFolder);
        f.mkdirs();

        FileTransferActivity.putSharedPreferencesString("comment",
                FileTransferActivity.getSharedPreferencesString("comment"));

        mNosServerTime = XMPPTransfer.getSharedPreferencesLong_Cached("serverTime");
        mDiffNosServerTimeVsLocalTime = XMPPTransfer.getSharedPreferencesLong_Cached("diffToServerTime");

        // A stored -1 is treated as missing. On the very first start the previous start time is
        // taken as now, and the counter starts from 0, so the first start stores 1. The current
        // time is written afterwards so the next start sees this one.
        mTimeOfTheLastAppStart = FileTransferActivity.getSharedPreferencesLong("timeOfTheLastAppStart");
        if (mTimeOfTheLastAppStart == -1)
            mTimeOfTheLastAppStart = System.currentTimeMillis();
        FileTransferActivity.putSharedPreferencesLong("timeOfTheLastAppStart", System.currentTimeMillis());
        long numberOfAppStarts = FileTransferActivity.getSharedPreferencesLong("numberOfAppStarts");
        if (numberOfAppStarts == -1)
            numberOfAppStarts = 0;
        FileTransferActivity.putSharedPreferencesLong("numberOfAppStarts", numberOfAppStarts + 1);

        // The pool is loaded from storage before the first job is started.
        mJobPool.load();
        mJobPool.startFirst();

        String versionName = "";
        try {
            versionName = App.getContext().getPackageManager().
                    getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Drops the activity name stored by an earlier process, so the key only reflects
        // activities set since this start.
        prefs.edit().remove("currentActivity").apply();
        mCameraTempUri = Uri.parse(prefs.getString("mCameraTempUri", ""));
        // Bits of logMode: 0x20 cloud transfer, 0x10 general log file, 8 FCM, 4 message status, 2
        // network errors, 1 XMPP messages. The tester default 43 is 0x2B = 32 + 8 + 2 + 1, so it
        // enables cloud transfer, FCM, network error and XMPP message logging, but not the general
        // log file or message status.
        int logMode = prefs.getInt("logMode", 0);
        if (isLoyalTester()) {   // enforce some useful logging
            if (logMode == 0)
                logMode = 43;
        }
        XMPPTransfer.enableCloudTransferLogging = ((logMode & 0x20) > 0);
        XMPPTransfer.enableWriteToLogFile = ((logMode & 0x10) > 0);
        XMPPTransfer.enableWriteFCMToLogFile = ((logMode & 8) > 0);
        XMPPTransfer.enableWriteMsgStatToLogFile = ((logMode & 4) > 0);
        XMPPTransfer.enableWriteNetworkErrToLogFile = ((logMode & 2) > 0);
        XMPPTransfer.enableWriteXmppMsgsToLogFile = ((logMode & 1) > 0);
        // The version and device header is written only when at least one log bit is set.
        if (logMode != 0) {
            XMPPTransfer.writeToLogFile("----- App: onCreate(): version=" + versionName + "-----\n", true);
            XMPPTransfer.writeToLogFile("android version: " + android.os.Build.VERSION.RELEASE
                    + ", brand: " + android.os.Build.BRAND
                    + ", manufacturer: " + android.os.Build.MANUFACTURER
                    + ", model: " + android.os.Build.MODEL
                    + "\n", true);
        }

        // The stored set is copied entry by entry, skipping null and empty entries, instead of
        // keeping the set returned by getStringSet, which Android says must not be changed.
        Set<String> phonenumbersSent = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp",
                Context.MODE_PRIVATE).getStringSet("XMPPPhonenumbersSent", null);
        if (phonenumbersSent != null) {
            Iterator<String> pit = phonenumbersSent.iterator();
            while (pit.hasNext()) {
                String nr = pit.next();
                if (nr != null)
                    if (!nr.equals(""))
                        App.XMPPGlobals.getPhonenumbersSent().add(nr);
            }
        }

        // Local time in milliseconds shifted by the stored server offset in seconds.
        long nowServerTime = System.currentTimeMillis() + mDiffNosServerTimeVsLocalTime * 1000;

        // only if the crash log has not been written within the last 30 seconds
        boolean installCrashHandler;
        try {
            // The server offset appears on both sides and cancels, so the test is now >
            // lastModified + 30000. A missing crashlog.txt has lastModified 0 and always passes.
            // Any error leaves the default handler in place.
            installCrashHandler = nowServerTime > getFileStreamPath("crashlog.txt").lastModified() + mDiffNosServerTimeVsLocalTime * 1000
                    + 30000;
        } catch (Throwable e) {
            installCrashHandler = false;
        }
        if (installCrashHandler) {
            // Install the default uncaught exception handler here, to catch crashes in any thread.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    try {
                        int SDK_INT = android.os.Build.VERSION.SDK_INT;
                        String head = new SimpleDateFormat("").format(
                                new Date(System.currentTimeMillis() + mDiffNosServerTimeVsLocalTime * 1000))
                                + "\n";
                        head += android.os.Build.MANUFACTURER
                                + " " + android.os.Build.MODEL
                                + ", Android " + android.os.Build.VERSION.RELEASE
                                + "(" + SDK_INT + ")"
                                + ", get2Clouds 1.2.169(2169)"
                                + "\n";

                        String filename = "crashlog.txt";
                        // MODE_APPEND keeps earlier crashes in the same file until the report
                        // thread deletes it.
                        FileOutputStream fos = App.this.openFileOutput(filename, Context.MODE_APPEND);
                        PrintStream ps = new PrintStream(fos, true);
                        ps.write(head.getBytes());
                        e.printStackTrace(ps);
                        ps.write("".getBytes());
                        ps.close();
                        fos.close();

                        // The process ends right after the stack trace is written, without passing
                        // the crash on to the previous handler.
                        System.exit(0);
                    } catch (Throwable e1) {
                        String eee = "" + e1;
                        // without its log the app ends all the same
                        System.exit(0);
                    }
                }
            });
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                    long lastCrashReportTime = prefs.getLong("lastCrashReportTime", 0);
                    long nowServerTime = System.currentTimeMillis() + mDiffNosServerTimeVsLocalTime * 1000;
                    // 20 * 60 * 1000 = 1,200,000 ms, so at most one report per 20 minutes, except
                    // on tester devices. Returning here leaves crashlog.txt untouched for a later
                    // start.
                    if (nowServerTime < lastCrashReportTime + 20 * 60 * 1000
                            && !isLoyalTester()
                            )
                        return;
                    // Read log file
                    FileInputStream fis = App.this.openFileInput("crashlog.txt");
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while (true) {
                        int rd = bis.read(buffer);
                        if (rd == -1)
                            break;
                        baos.write(buffer, 0, rd);
                    }
                    bis.close();
                    String text = baos.toString("UTF-8");
                    // An empty file still produces a report, with a header of the time and device
                    // data in place of a stack trace.
                    if (text.length() == 0) {
                        String head = "Empty but existing crashlog.txt found on "
                                + (new java.util.Date(nowServerTime).toString()) + "\n";
                        head += Build.MANUFACTURER
                                + " " + Build.MODEL
                                + ", Android " + Build.VERSION.RELEASE
                                + "(" + android.os.Build.VERSION.SDK_INT + ")"
                                + ", get2Clouds 1.2.169(2169)"
                                + "\n";
                        text = head;
                    }
                    if (!text.contains("")
                        || !text.contains("StackOverflowError: stack size 1039KB")
                        ) {
                        String myPhonenumber = XMPPTransfer.getSharedPreferencesString_Cached("");
                        String myAccesskey = XMPPTransfer.getSharedPreferencesString_Cached("accesskey");
                        // Without both an own access key and a phone number, the default key
                        // mDefaultAccesskey2 forms the URL. Otherwise it is the own key plus the
                        // phone number, and the device id and version code are appended in both
                        // cases.
                        String url = myAccesskey.isEmpty() || myPhonenumber.isEmpty() ?
                                App.mDefaultAccesskey2
                                : myAccesskey + "&phonenumber=" + myPhonenumber;
                        url += "&deviceid=" + XMPPPhonenumber.getAppDeviceId();
                        url += "" + App.mVersionCode;

                        URL u = new URL(url);
                        HttpsURLConnection connection = (HttpsURLConnection) u.openConnection();
                        connection.setAllowUserInteraction(false);
                        connection.setInstanceFollowRedirects(true);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        // 7-second connect and read timeouts keep the thread from waiting long on
                        // a slow server; a timeout throws, so the file is kept for the next start.
                        connection.setConnectTimeout(7000);
                        connection.setReadTimeout(7000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // Base64.DEFAULT appends a line break, so trim removes it before the value
                        // goes into the Authorization header.
                        String upw = Base64.encodeToString((XMPP_URLS_USERNAME + ":" + XMPP_URLS_PASSWORD).getBytes(),
                                Base64.DEFAULT).trim();
                        connection.setRequestProperty("Authorization", "Basic " + upw);
                        // Write CrashReport
                        DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                        output.write(text.getBytes());
                        output.close();
                        // Read server answer, which is ignored
                        DataInputStream response = new DataInputStream(connection.getInputStream());
                        String message = "";
                        // The response lines are read to the end and dropped; only a successful
                        // exchange without exceptions reaches the steps after the block.
                        while ((message = response.readLine()) != null) {
                        }
                        response.close();
                    }
                    // The time is stored and the file deleted whether or not the filter let the
                    // text be sent; an exception anywhere before this point keeps both unchanged.
                    prefs.edit().putLong("lastCrashReportTime", nowServerTime).apply();
                    App.this.deleteFile("crashlog.txt");
                } catch (Exception e) {
                }
            }
        }, "crash_report").start();

        coinagePubkey = FileTransferActivity.getSharedPreferences("coinagePubkey");
        coinageSignkey = FileTransferActivity.getSharedPreferences("coinageSignkey");
        // Rates are stored as scaled longs: a stored 6970150 gives a btcRate of 69701.5, and a
        // stored gold value of 699889 gives 69.9889. A missing or non-positive value falls back to
        // the constants below.
        btcRate = FileTransferActivity.getSharedPreferencesLong("") * 0.01;
        goldRate = FileTransferActivity.getSharedPreferencesLong("goldRate") * 0.0001;
        if (btcRate <= 0)
            btcRate = 69701.5;
        btcRateTime = FileTransferActivity.getSharedPreferencesLong("btcRateTime");
        if (btcRateTime <= 0)
            btcRateTime = 1711471485_000L;   // fallback if no rate time has been stored
        if (goldRate <= 0)
            goldRate = 69.9889;

        // Created after keys and rates are loaded and before the network callback is registered,
        // so App.wallet is set when the callback calls clearance.
        wallet = new Wallet();

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) App.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest networkInfo =
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
        // Called for every network that gains internet capability, not only the first one; onLost
        // does nothing.
        connectivityManager.registerNetworkCallback(networkInfo,
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    try {
                        // Sleeps 5 seconds on the callback thread before acting, so later
                        // callbacks delivered on that thread wait behind it.
                        try { Thread.sleep(5000); } catch (InterruptedException e) {}
                        // XMPP is restarted when a phone number is known but the session is not
                        // connected and authenticated, or when the timestamp of the sent phone
                        // numbers is old. After that restart, the own-number sync also starts when
                        // a cached value is set while the user id or first JID is still empty.
                        if ((!XMPPPhonenumber.ReadPhonenumber().isEmpty()
                                && !App.XMPPGlobals.xmppIsConnected())
                            || XMPPTransfer.phonenumbersSentTimestampIsOld()) {
                            XMPPTransfer.writeToLogFile("App: NetworkRequest: onAvailable() -> SyncContactsAndStartXmpp\n");
                            XMPPTransfer.SyncContactsAndStartXmpp(false, false, true);
                            if (XMPPTransfer.getSharedPreferencesString_Cached("") != null
                                && XMPPTransfer.getSharedPreferencesString_Cached("").length() > 0
                                && (App.XMPPGlobals.getMyXmppUserid() == null
                                    || App.XMPPGlobals.getMyXmppUserid().length() == 0
                                    || App.XMPPGlobals.getMyXmppJid() == null
                                    || App.XMPPGlobals.getMyXmppJid().length() == 0))
                                XMPPTransfer.StartSyncMyNumberThread();
                        }
                        // Every new network also resumes the job pool, retries both backup uploads
                        // and runs the wallet clearance; any error is swallowed so the callback
                        // never throws.
                        if (App.mJobPool != null)
                            App.mJobPool.startFirst();
                        Backup.uploadOrDeleteBackupIfFailed(true, false);
                        Backup.uploadOrDeleteBackupIfFailed(false, true);
                        App.wallet.clearance();
                    } catch (Throwable e) {
                    }
                }

                @Override
                public void onLost(Network network) {
                }
            });

        //Start XMPPTransfer
        new Thread(new Runnable() {
            public void run() {
                // Restores the persisted identity first, because the last step of this thread
                // reads getMyXmppJid.
                App.XMPPGlobals.initMyXmppGlobals();
                // Both keys are fetched when the public key is missing or not 32 bytes long, so
                // the sign key is refreshed with it. userid=0 answers with the public key and
                // userid=1 with the sign key, and each is stored only on status 200; failures
                // leave the loaded values and are swallowed.
                if (coinagePubkey == null || coinagePubkey.length != 32) {
                    try {
                        String myPhonenumber = XMPPTransfer.getSharedPreferencesString_Cached("");
                        String myAccesskey = XMPPTransfer.getSharedPreferencesString_Cached("accesskey");
                        String url = myAccesskey.isEmpty() || myPhonenumber.isEmpty() ?
                                "https://wallet-host.example/coinage/getpubkey.php" +
                                        "?userid=0&accesskey=" + App.mDefaultAccesskey2
                                : "https://wallet-host.example/coinage/getpubkey.php" +
                                "?userid=0&accesskey=" + myAccesskey
                                + "&phonenumber=" + myPhonenumber;
                        url += "" + App.mVersionCode;
                        HttpsResponse response = Wallet.SendCoinageHttpsRequest(url, null);

                        if (response.statusCode == 200) {
                            coinagePubkey = response.retData;
                            FileTransferActivity.putSharedPreferences("coinagePubkey", coinagePubkey);
                        }
                        url = myAccesskey.isEmpty() || myPhonenumber.isEmpty() ?
                                "https://wallet-host.example/coinage/getpubkey.php" +
                                        "?userid=1&accesskey=" + App.mDefaultAccesskey2
                                : "https://wallet-host.example/coinage/getpubkey.php" +
                                "?userid=1&accesskey=" + myAccesskey
                                + "&phonenumber=" + myPhonenumber;
                        url += "" + App.mVersionCode;
                        response = Wallet.SendCoinageHttpsRequest(url, null);

                        if (response.statusCode == 200) {
                            coinageSignkey = response.retData;
                            FileTransferActivity.putSharedPreferences("coinageSignkey", coinageSignkey);
                        }
                    } catch (Exception e) {
                    }
                }
                // Queued outgoing messages are loaded from the database before any connection
                // attempt.
                XMPPTransfer.XMPPGetAllMessagesToSendFromDB();

                // With no first JID there is no connection attempt here; the network callback can
                // still start one later.
                if (!XMPPGlobals.getMyXmppJid().isEmpty()) {
                    XMPPTransfer.writeMsgStatToLogFile("\n\nApp.onCreate Consider making this clickable item larger.StartXmpp\n");
                    XMPPTransfer.SyncContactsAndStartXmpp(false, false, false);
                }
            }
        }).start();
    }

    /**
     * All seven lifecycle callbacks are empty; none of them records activities, and
     * setCurrentActivity holds the current one.
     */
    @Override
    public void onActivityCreated(android.app.Activity activity, android.os.Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(android.app.Activity activity) {
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {
    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
    }

    @Override
    public void onActivityStarted(android.app.Activity activity) {
    }

    @Override
    public void onActivityStopped(android.app.Activity activity) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Logged only when bit 1 of logMode, XMPP message logging, was set at start.
        if (XMPPTransfer.enableWriteXmppMsgsToLogFile)
            XMPPTransfer.writeToLogFile("----- App: onLowMemory()", true);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Same condition as onLowMemory; the trim level is included in the log line.
        if (XMPPTransfer.enableWriteXmppMsgsToLogFile)
            XMPPTransfer.writeToLogFile("----- App: onTrimMemory(" + level + ")", true);
    }

    /**
     * Matches the extension exactly, without a dot and case-sensitive, so "JPG" gets the generic
     * icon while "jpg" gets the JPEG one. The checks run top to bottom and the first match wins.
     * Near the end, "heic", "gif" and one more extension fall through to the generic image icon,
     * "pkpass" gets the pass icon, and anything else unmatched gets file_common.
     */
    public static int imageFromFileExt(String fileext) {
        if (fileext.equals("doc") || fileext.equals(""))
            return R.drawable.file_doc;
        else if (fileext.equals("pages"))
            return R.drawable.file_pages;
        else if (fileext.equals("txt"))
            return R.drawable.file_doc_txt;
        else if (fileext.equals("") || fileext.equals(""))
            return R.drawable.file_excel_xlsx;
        else if (fileext.equals("numbers"))
            return R.drawable.file_numbers;
        else if (fileext.equals("pdf"))
            return R.drawable.file_pdf;
        else if (fileext.equals("") || fileext.equals(""))
            return R.drawable.file_pptx;
        else if (fileext.equals("key"))
            return R.drawable.file_key;
        else if (fileext.equals(""))
            return R.drawable.file_cad_dxf;
        else if (fileext.equals("zip"))
            return R.drawable.file_compress_zip;
        else if (fileext.equals("")
                || fileext.equals("")
                || fileext.equals("")
                || fileext.equals("")
                || fileext.equals("")
                || fileext.equals(""))
            return R.drawable.file_compress;
        else if (fileext.equals("apk"))
            return R.drawable.apk;
        else if (fileext.equals(""))
            return R.drawable.file_sound_mp3;
        else if (fileext.equals("wav"))
            return R.drawable.file_sound;
        else if (fileext.equals("") || fileext.equals(""))
            return R.drawable.file_mov_mpg;
        else if (fileext.equals(""))
            return R.drawable.file_mov_mov;
        else if (fileext.equals("mkv"))
            return R.drawable.file_mov;
        else if (fileext.equals("png"))
            return R.drawable.file_img_png;
        else if (fileext.equals("jpg") || fileext.equals("jpeg"))
            return R.drawable.file_img_jpg;
        else if (fileext.equals("") || fileext.equals("tiff"))
            return R.drawable.file_img_tiff;
        else if (!fileext.equals("heic") && !fileext.equals("gif") && !fileext.equals(""))
        if (fileext.equals("pkpass"))
            return R.drawable.file_pass;
        else
            return R.drawable.file_common;
        else
            return R.drawable.file_img;
    }

    /**
     * Builds a one-line preview of a note, picking the first matching category in order: payment,
     * offer, order, service request and response, event, location, media, selfie check, file
     * transfer, and finally the plain text. A null note gives the initial empty text.
     */
    public static String textFromNote(DataAdapter.BotherMeNoteInfo note) {
        String text = "";
        if (note != null) {
            // true for a received note that is not in send state 1, 2 or 3
            boolean incoming = false;
            // Incoming means received (receive time above 0) with a send state other than 1, 2, 3
            // or 4. For example, receive time 5 with state 0 is incoming, and state 2 is outgoing
            // even when received.
            if (note.getReceiveTime() > 0
                   && note.getSendState() != 4)
                incoming = !(note.getSendState() == 1
                        || note.getSendState() == 2
                        || note.getSendState() == 3);

            if (note.isPayment())
                text = App.getContext().getString(R.string.payment);
            else if (note.isFileOffer())
                text = App.getContext().getString(R.string.paymentRequest);
            else if (note.isFileOrder())
                text = App.getContext().getString(R.string.fileOrder);
            else if (note.isServiceRequest())
                text = App.getContext().getString(R.string.fileOrder);
            else if (note.isServiceResponse())
                text = App.getContext().getString(R.string.confirm);
            else if (note.hasEvent())
                text = App.getContext().getString(R.string.appointment);
            else if (note.hasLocation())
                text = App.getContext().getString(R.string.location);
            else if (note.hasAudio() || note.hasPhoto() || note.hasVideo())
                    text = App.getContext().getString(R.string.mediaMessage);
            else if (note.hasSelfieCheckSet()
                    && note.getReceiveTime() > 0)
                text = "";
            else if (note.isFileTransfer() && !note.getText().contains(App.getContext().getString(R.string.newFiletransferUpload))
                    && !note.getText().contains(App.getContext().getString(R.string.newFiletransferDownload))
                    ) {
                // The file name between the two markers is appended only when both are found; the
                // name starts three characters after the first marker.
                text = App.getContext().getString(incoming ? R.string.filetransferReceived : R.string.youSentAFile);
                int p1 = note.getText().indexOf("");
                int p2 = note.getText().indexOf("");
                if (p1 != -1 && p2 != -1) {
                    String filename = note.getText().substring(p1 + 3, p2);
                    text += " " + filename;
                }
            } else {
                text = note.getText();
                // The first 32 characters of the message group identify the contact, so the group
                // must be at least 32 long. Contact field 30 is tried first, then field 3, then
                // "???".
                String nickname = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup().substring(0, 32), 30);
                if ((nickname == null || nickname.length() == 0))
                    nickname = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup().substring(0, 32), 3);
                if ((nickname == null || nickname.length() == 0))
                    nickname = "???";
                // Prefixes are compared in lower case, so "GetOn..." also counts. Each invitation
                // text is replaced by a localized sentence with the nickname inserted, in an
                // incoming or outgoing form.
                if (text.toLowerCase().startsWith("geton")) {
                    if (incoming)
                        text = App.getContext().getString(R.string.invitedBy).replaceAll("", nickname);
                    else
                        text = App.getContext().getString(R.string.invited).replaceAll("", nickname);
                }
                if (text.toLowerCase().startsWith("goton")) {
                    if (incoming)
                        text = App.getContext().getString(R.string.inviteConfirmBy).replaceAll("", nickname);
                    else
                        text = App.getContext().getString(R.string.inviteConfirm).replaceAll("", nickname);
                }
                if (text.toLowerCase().startsWith("getoff")) {
                    if (incoming)
                        text = App.getContext().getString(R.string.inviteRejectBy).replaceAll("", nickname);
                    else
                        text = App.getContext().getString(R.string.inviteReject).replaceAll("", nickname);
                }
            }
            // A group longer than 32 characters marks a group chat. For incoming notes there, the
            // sender's nickname (field 30, then field 3, else "?") is put in front, so "hello"
            // becomes the nickname, a colon, a space and "hello".
            if (note.getMsgGroup() != null)
                if (note.getMsgGroup().length() > 32 && incoming) {
                    String nickname2 = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 30);
                    if (nickname2 == null || nickname2.length() == 0) {
                        nickname2 = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 3);
                        if (nickname2 == null || nickname2.length() == 0)
                            nickname2 = "?";
                    }
                    text = nickname2 + ": " + text;
                }
        }

        return text;
    }

    public static XMPPTransfer.XMPPContactsDatabaseHelper getContactsDatabaseHelper() {
        // Created on first use with mContext and then reused; calling any of the three getters
        // before onCreate would pass a null context.
        if (mXMPPContactsDatabaseHelper == null)
            mXMPPContactsDatabaseHelper = new XMPPTransfer.XMPPContactsDatabaseHelper(mContext);
        return mXMPPContactsDatabaseHelper;
    }

    public static XMPPTransfer.XMPPReceivedMsgIdsDBHelper receivedMsgIdsDBHelper() {
        if (mXMPPReceivedMsgIdsDB == null)
            mXMPPReceivedMsgIdsDB = new XMPPTransfer.XMPPReceivedMsgIdsDBHelper(mContext);
        return mXMPPReceivedMsgIdsDB;
    }

    public static FileTransfer.TransferDatabaseHelper getTransferDatabaseHelper() {
        if (mTransferDatabaseHelper == null)
            mTransferDatabaseHelper = new FileTransfer.TransferDatabaseHelper(mContext);
        return mTransferDatabaseHelper;
    }

    /**
     * Cleans a decimal number in place. The other separator character is turned into the locale's
     * one, every separator after the first is removed, and leading zeros are dropped unless the
     * next character is the separator. With '.' as separator, "007,5.3" becomes "007.5.3", then
     * "007.53", then "7.53", while "0.5" stays and "00" becomes "0". The editable is replaced only
     * when the text actually changed.
     */
    public static void fixSeparator(Editable editable) {
        if (editable == null)
            return;
        char c1 = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        char c2 = DecimalFormatSymbols.getInstance().getDecimalSeparator() == '.' ? ',' : '.';
        String oldValue = editable.toString().replace(c2, c1);
        int firstP = oldValue.indexOf(c1);
        if (firstP >= 0) {
            int lastP = oldValue.lastIndexOf(c1);
            while (lastP > firstP) {
                oldValue = oldValue.substring(0, lastP) + oldValue.substring(lastP + 1);
                lastP = oldValue.lastIndexOf(c1);
            }
        }
        while (oldValue.length() > 1
                && oldValue.charAt(0) == '0'
                && oldValue.charAt(1) != c1)
            oldValue = oldValue.substring(1);
        if (!editable.toString().equals(oldValue))
            editable.replace(0, editable.length(), oldValue);
    }

    /**
     * Plain flag read and written through the two accessors below; nothing in this class sets it.
     */
    private static boolean mChatViewActivityStarted = false;

    public static boolean getChatViewActivityStarted() { return mChatViewActivityStarted; }
    /**
     * Null until onCreate has run; every helper here that touches preferences, files or system
     * services goes through it.
     */
    public static Context getContext() { return mContext; }

    public static void setChatViewActivityStarted(boolean chatViewActivityStarted) {
        mChatViewActivityStarted = chatViewActivityStarted;
    }
}
