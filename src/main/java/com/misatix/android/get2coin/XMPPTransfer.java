/*
 * Carries the app's notes, call signals and online messages between contacts over an XMPP
 * connection, and keeps the local state this needs. An outgoing message is first written to a
 * queue table in the contacts database. It leaves the queue only after the connection has taken
 * it, so XMPPGetAllMessagesToSendFromDB can send whatever is still queued after StartXmpp logs in
 * or after a later send. Incoming bodies reach handleIncomingMessage from the connection's stanza
 * listener or from a push. They are handled once per message id and then stored as notes,
 * payments, offer updates or call events. The contacts table is filled from the phone's contacts
 * and the registration server, with phone numbers normalized by the helpers here. Preferences are
 * read through a process-wide cache, and most shared state sits in App.XMPPGlobals, guarded by its
 * lock objects.
 */
package com.misatix.android.get2coin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The messenger core: the XMPP connection and the app's notes carried over it, the contacts
 * database with groups, the queue of messages to send, the cached XMPP preferences and the log
 * files.
 */
public class XMPPTransfer {

    /**
     * The logging switches are static and start off. Each writeXxxToLogFile method checks one of
     * them, so a line is written only when its switch is set; writeToLogFile can also be forced.
     * writeBackupToLogFile shares enableWriteToLogFile, and StartXmpp checks
     * enableWriteNetworkErrToLogFile directly.
     */
    public static boolean enableCloudTransferLogging = false;
    public static boolean enableWriteToLogFile = false;
    public static boolean enableWriteFCMToLogFile = false;
    public static boolean enableWriteMsgStatToLogFile = false;
    public static boolean enableWriteNetworkErrToLogFile = false;
    public static boolean enableWriteXmppMsgsToLogFile = false;

    /** Server time in seconds of the last "online" message sent to contacts. */
    public static long mLastSendTime_OnlineMessages = 0;

    /** The room of the most recently announced call; only that call gets a call screen. */
    public String mNewCallRoomName = "";

    /** connect: the caller is about to send, so a connection is started when none is up. */
    public XMPPTransfer(boolean connect) {
        // The observer is created at most once per process; the contacts lock keeps two
        // constructors on different threads from both creating one.
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            // changes of the phone's contacts are taken into the contacts database
            if (App.XMPPGlobals.mXMPPContactsObserver == null)
                App.XMPPGlobals.mXMPPContactsObserver = new XMPPContactsObserver();
        }
        // With connect true and no live connection, StartXmpp runs on a new thread and the
        // constructor returns before login ends. A send made right after it stays queued until
        // StartXmpp drains the queue after login.
        if (connect && !App.XMPPGlobals.xmppIsConnected())
            StartXmpp(false, true);
    }

    // ---------------------------------------------------------------------------------------
    // Cached preferences (prefs file "shared_preferences_nosappsxmpp")

    static final String XMPP_PREFS = "shared_preferences_nosappsxmpp";
    /**
     * Cache keys put a type letter before the preference key ("s", "l" or "b"). The same key read
     * as a string and as a long therefore gets two entries, and each cast below only ever sees its
     * own type; for example "pnsSentTimestamp" read as long is cached under "lpnsSentTimestamp".
     */
    private static final Map<String, Object> mPrefsCache = new HashMap<>();

    /** The context whose preferences the cache holds; a new application instance starts a new cache. */
    private static Context mPrefsCacheContext;

    /**
     * Every cached getter and setter calls this first. When App.getContext() returns a different
     * object than the one recorded (compared by identity), all cached values are dropped, because
     * they were read through the earlier context.
     */
    private static SharedPreferences xmppPrefs() {
        synchronized (mPrefsCache) {
            if (mPrefsCacheContext != App.getContext()) {
                mPrefsCache.clear();
                mPrefsCacheContext = App.getContext();
            }
        }
        // Only values are cached; the SharedPreferences object itself is fetched again on every
        // call.
        return App.getContext().getSharedPreferences(XMPP_PREFS, Context.MODE_PRIVATE);
    }

    /** "" when the key is missing. */
    public static String getSharedPreferencesString_Cached(String key) {
        SharedPreferences prefs = xmppPrefs();
        synchronized (mPrefsCache) {
            Object value = mPrefsCache.get("s" + key);
            // A miss reads the file once and caches the result, "" for a missing key included.
            // Later reads never go back to the file, so a change written to these preferences
            // without going through the cached setters is not seen until the cache is cleared.
            if (value == null) {
                value = prefs.getString(key, "");
                mPrefsCache.put("s" + key, value);
            }
            return (String) value;
        }
    }

    public static void putSharedPreferencesString_Cached(String key, String value) {
        synchronized (mPrefsCache) {
            SharedPreferences prefs = xmppPrefs();
            // A null value is cached as "", the same value the getter returns for a missing key.
            mPrefsCache.put("s" + key, value == null ? "" : value);
            // apply() writes in the background, but the cache already holds the new value, so a
            // read right after this call sees it before it reaches the disk.
            prefs.edit().putString(key, value).apply();
        }
    }

    /** 0 when the key is missing. */
    public static long getSharedPreferencesLong_Cached(String key) {
        SharedPreferences prefs = xmppPrefs();
        synchronized (mPrefsCache) {
            Object value = mPrefsCache.get("l" + key);
            if (value == null) {
                value = prefs.getLong(key, 0);
                mPrefsCache.put("l" + key, value);
            }
            // Only Long values are put under "l" keys, so the cast holds; a missing key was cached
            // as 0.
            return (Long) value;
        }
    }

    public static void putSharedPreferencesLong_Cached(String key, long value) {
        synchronized (mPrefsCache) {
            SharedPreferences prefs = xmppPrefs();
            mPrefsCache.put("l" + key, value);
            prefs.edit().putLong(key, value).apply();
        }
    }

    /** false when the key is missing. */
    public static boolean getSharedPreferencesBoolean_Cached(String key) {
        SharedPreferences prefs = xmppPrefs();
        synchronized (mPrefsCache) {
            Object value = mPrefsCache.get("b" + key);
            if (value == null) {
                value = prefs.getBoolean(key, false);
                mPrefsCache.put("b" + key, value);
            }
            // Only Boolean values are put under "b" keys; a missing key was cached as false.
            return (Boolean) value;
        }
    }

    public static void putSharedPreferencesBoolean_Cached(String key, boolean value) {
        synchronized (mPrefsCache) {
            SharedPreferences prefs = xmppPrefs();
            mPrefsCache.put("b" + key, value);
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Log files in the app's files folder, each line stamped with the server time

    static final String LOG_FILE = "logfile.txt";

    /**
     * Every log writer ends here. The lock from App.XMPPGlobals keeps lines from different threads
     * apart, and the file is opened in append mode and closed again for each line.
     */
    private static void appendToLogFile(String text) {
        synchronized (App.XMPPGlobals.getWriteToLogFileLock()) {
            try (FileOutputStream fos = App.getContext().openFileOutput(LOG_FILE, Context.MODE_APPEND)) {
                // The stamp is the local clock shifted by App.mDiffNosServerTimeVsLocalTime
                // seconds; with a difference of 30, a local 12:00:00 is written as 12:00:30.
                String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
                        new java.util.Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000));
                // A newline is added only when the text lacks one, so "a" and "a\n" both end as
                // one line.
                fos.write((stamp + " " + text + (text.endsWith("\n") ? "" : "\n")).getBytes("UTF-8"));
            } catch (Exception e) {
                // logging never stops the caller
            }
        }
    }

    public static void writeToLogFile(String text) {
        writeToLogFile(text, false);
    }

    /** force writes the line even while general logging is off. */
    public static void writeToLogFile(String text, boolean force) {
        // force writes the line even when enableWriteToLogFile is off; the one-argument form
        // passes false.
        if (force || enableWriteToLogFile)
            appendToLogFile(text);
    }

    public static void writeCloudTransferToLogFile(String text) {
        if (enableCloudTransferLogging)
            appendToLogFile(text);
    }

    public static void writeFCMToLogFile(String text) {
        if (enableWriteFCMToLogFile)
            appendToLogFile(text);
    }

    public static void writeMsgStatToLogFile(String text) {
        if (enableWriteMsgStatToLogFile)
            appendToLogFile(text);
    }

    public static void writeXmppMsgToLogFile(String text) {
        if (enableWriteXmppMsgsToLogFile)
            appendToLogFile(text);
    }

    public static void writeBackupToLogFile(String text) {
        if (enableWriteToLogFile)
            appendToLogFile(text);
    }

    // ---------------------------------------------------------------------------------------
    // Phone numbers. The normalized form has only digits, with "00" for a leading "+".

    public static String NormalizePhonenumber(String number) {
        // Null gives "". After trimming, a leading "+" becomes "00" and every non-digit is
        // dropped: "+49 (151) 234-567" gives "0049151234567", and "0151 234" gives "0151234".
        if (number == null)
            return "";
        String n = number.trim();
        StringBuilder sb = new StringBuilder(n.startsWith("+") ? "00" : "");
        for (char ch : n.toCharArray())
            if (ch >= '0' && ch <= '9')
                sb.append(ch);
        return sb.toString();
    }

    /** A prefix such as "+49" or "+1-242" in normalized form, "0049" or "001242". */
    private static String normalizedPrefix(String prefix) {
        String p = NormalizePhonenumber(prefix);
        // The prefix is normalized and given "00" when it lacks it: "+49" and "49" both give
        // "0049". An empty prefix stays "", and the callers treat that as matching no number.
        return p.startsWith("00") || p.isEmpty() ? p : "00" + p;
    }

    public static boolean PhonenumberIncludesPrefix(String number, String prefix) {
        String p = normalizedPrefix(prefix);
        // Both sides are compared in normalized form, so "+49 151…" and "0049151…" both include
        // the prefix "+49".
        return !p.isEmpty() && NormalizePhonenumber(number).startsWith(p);
    }

    /** The national number with its trunk "0", or the number as it is when it lacks the prefix. */
    public static String RemovePrefixFromPhonenumber(String number, String prefix) {
        if (!PhonenumberIncludesPrefix(number, prefix))
            return NormalizePhonenumber(number);
        // With number "+49 151234" and prefix "+49", the normalized "0049151234" loses its 4
        // prefix digits and becomes "151234", which is returned as "0151234".
        return "0" + NormalizePhonenumber(number).substring(normalizedPrefix(prefix).length());
    }

    /** The international form of a national number: the trunk "0" is replaced by the prefix. */
    public static String AddPrefixToPhonenumber(String number, String prefix) {
        String n = NormalizePhonenumber(number);
        // Numbers already in international form ("00…") and numbers starting with "555" are
        // returned normalized, with no prefix added.
        if (n.startsWith("00") || n.startsWith("555"))
            return n;
        // With prefix "+49", "0151 234" loses its trunk "0" and becomes "0049151234"; "151234",
        // which has no trunk "0", gives the same result.
        if (n.startsWith("0"))
            n = n.substring(1);
        return normalizedPrefix(prefix) + n;
    }

    /** Equal numbers, or a national number that is the end of an international one. */
    public static boolean PhonenumbersMatch(String a, String b) {
        String na = NormalizePhonenumber(a), nb = NormalizePhonenumber(b);
        // An empty side never matches, so two numbers without digits are not a match.
        if (na.isEmpty() || nb.isEmpty())
            return false;
        if (na.equals(nb))
            return true;
        // A national number loses its leading "0" and an international one stays whole.
        // "0151234567" and "+49151234567" become "151234567" and "0049151234567"; the second ends
        // with the first, which has at least 6 digits, so they match.
        String sa = na.startsWith("00") ? na : na.replaceFirst("^0", "");
        String sb = nb.startsWith("00") ? nb : nb.replaceFirst("^0", "");
        // The identity test picks the other string; when both have the same length, sa counts as
        // the longer one.
        String longer = sa.length() >= sb.length() ? sa : sb, shorter = longer == sa ? sb : sa;
        // A suffix match needs exactly one international side. Two different international
        // numbers, or two different national ones, never match, and neither does a shorter side of
        // fewer than 6 digits.
        return shorter.length() >= 6 && !shorter.startsWith("00") && longer.startsWith("00") && longer.endsWith(shorter);
    }

    public static void RemovePhonenumberFromPhonenumbersSentList(String phonenumber) {
        synchronized (App.XMPPGlobals.mSendPhonenumbersLock) {
            // The number is removed in its normalized form, so only an entry stored normalized is
            // found. The remaining set is then written to the preferences directly, as sets are
            // not held in the cache.
            App.XMPPGlobals.getPhonenumbersSent().remove(NormalizePhonenumber(phonenumber));
            xmppPrefs().edit().putStringSet("XMPPPhonenumbersSent",
                    new java.util.HashSet<>(App.XMPPGlobals.getPhonenumbersSent())).apply();
        }
    }

    /** The contact numbers are sent to the server again after a day. */
    public static boolean phonenumbersSentTimestampIsOld() {
        // A missing timestamp reads as 0, so the numbers count as old until the first sync stores
        // one.
        long sent = getSharedPreferencesLong_Cached("pnsSentTimestamp");
        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
        // The timestamp is in server seconds. With sent = 1000000, now = 1086401 is old and
        // 1086400 is not.
        return now > sent + 86400;
    }

    // ---------------------------------------------------------------------------------------
    // Network

    public static boolean isInternetReachable(boolean showToast, boolean checkNetwork) {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network's capabilities are checked; whether the server actually answers
        // is not tested.
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        // With checkNetwork false the result is true without looking at any network. With no
        // connectivity service or no capabilities it is false.
        boolean reachable = !checkNetwork || (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        if (!reachable && showToast)
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.noInternet));
        return reachable;
    }

    public static void AskForMobileDataConnection(Context context, boolean always) {
        // The check runs with showToast false, so the alert below is the only message the user
        // gets.
        if (!isInternetReachable(false, true))
            XMPPAlertActivity.ShowAlert(App.getContext().getString(R.string.noInternet), false);
    }

    // ---------------------------------------------------------------------------------------
    // Contacts database. A "field" is the number of a column in FIELDS.

    static final String[] FIELDS = {"_id", "userid", "name", "regPhonenumber", "orgPhonenumber", "pubKey",
            "jids", "uri", "userModified", "image", "blocked", "rawContactID", "lastSeen", "f13", "f14",
            "chatAccessPW", "e2ePW", "f17", "f18", "isGroup", "f20", "f21", "f22", "f23", "lastCallTime",
            "ratingCount", "ratingSum", "f27", "f28", "f29", "nickname", "f31", "f32"};
    /**
     * Bit i set makes FIELDS[i] an INTEGER column: 8 userModified, 10 blocked, 11 rawContactID, 12
     * lastSeen, 19 isGroup, 24 lastCallTime, 25 ratingCount and 26 ratingSum. All other fields are
     * TEXT. Since queries use FIELDS as their projection, a field number is also its cursor column
     * index.
     */
    private static final int INTEGER_FIELDS_MASK = (1 << 8) | (1 << 10) | (1 << 11) | (1 << 12) | (1 << 19)
            | (1 << 24) | (1 << 25) | (1 << 26);

    public static class XMPPContactsDatabaseHelper extends SQLiteOpenHelper {
        public XMPPContactsDatabaseHelper(Context context) {
            // Version 1; onCreate builds the tables the first time the database file is opened.
            super(context, "xmppcontacts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            // The loop starts at 1 because _id is declared above. Columns are made in FIELDS
            // order, each NOT NULL with a default of 0 or "", so a row inserted with only a few
            // values still reads back without nulls.
            for (int i = 1; i < FIELDS.length; i++)
                sql.append(", ").append(FIELDS[i]).append(((INTEGER_FIELDS_MASK >> i) & 1) != 0
                        ? " INTEGER NOT NULL DEFAULT 0" : " TEXT NOT NULL DEFAULT ''");
            db.execSQL(sql.append(")").toString());
            // The key (groupId, userid) keeps a member at most once per group;
            // updateChatGroupUsers relies on this when it ignores conflicts.
            db.execSQL("CREATE TABLE groupmembers (groupId TEXT NOT NULL, userid TEXT NOT NULL,"
                    + " lastTime INTEGER NOT NULL DEFAULT 0, state INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (groupId, userid))");
            db.execSQL("CREATE TABLE sharedcloudcontacts (userid TEXT PRIMARY KEY, state INTEGER NOT NULL DEFAULT 0)");
            // The queue of outgoing messages; its autoincrement _id gives the order
            // XMPPGetAllMessagesToSendFromDB sends them in.
            db.execSQL("CREATE TABLE messagestosend (_id INTEGER PRIMARY KEY AUTOINCREMENT, toJid TEXT, phonenumber TEXT,"
                    + " msgId TEXT, body TEXT, subject TEXT, time INTEGER, tries INTEGER, state INTEGER,"
                    + " receipt INTEGER, noteId INTEGER, notSentLive INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The ids of the messages already handled, so a message arriving twice is handled once. */
    public static class XMPPReceivedMsgIdsDBHelper extends SQLiteOpenHelper {
        public XMPPReceivedMsgIdsDBHelper(Context context) {
            super(context, "xmppreceivedmsgids.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // msgid as primary key is what lets firstReceipt detect a second arrival through an
            // ignored insert.
            db.execSQL("CREATE TABLE msgids (msgid TEXT PRIMARY KEY, time INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    static SQLiteDatabase contactsDb() {
        // SQLiteOpenHelper keeps the database open after the first call, so every contacts access
        // here shares one connection.
        return App.getContactsDatabaseHelper().getWritableDatabase();
    }

    public static class XMPPContact {
        public String regPhonenumber;
        public String orgPhonenumber;
        public String userid;
        public String name;
        public String[] jids;
        public String image;
        public long rawContactID;
        public long lastSeen;
        public int isGroup;

        public XMPPContact(String regPhonenumber, String orgPhonenumber, String userid, String name, String[] jids,
                           String image, String nickname, boolean blocked, String chatAccessPW, String e2ePW,
                           boolean isGroup, long rawContactID) {
            // Null strings become "" so callers can use isEmpty() without null tests. jids alone
            // may stay null, which makes saveUserDataInDB keep the stored jids.
            this.regPhonenumber = regPhonenumber == null ? "" : regPhonenumber;
            this.orgPhonenumber = orgPhonenumber == null ? "" : orgPhonenumber;
            this.userid = userid == null ? "" : userid;
            this.name = name == null ? "" : name;
            this.jids = jids;
            this.image = image == null ? "" : image;
            // isGroup is kept as 1 or 0 to match the INTEGER column.
            this.isGroup = isGroup ? 1 : 0;
            this.rawContactID = rawContactID;
            this.nickname = nickname == null ? "" : nickname;
            this.blocked = blocked;
            this.chatAccessPW = chatAccessPW == null ? "" : chatAccessPW;
            this.e2ePW = e2ePW == null ? "" : e2ePW;
        }

        String nickname;
        boolean blocked;
        String chatAccessPW;
        String e2ePW;

        static XMPPContact fromCursor(Cursor c) {
            // The indexes are FIELDS positions, so the cursor must use FIELDS as its projection: 1
            // userid, 2 name, 3 regPhonenumber, 4 orgPhonenumber, 6 jids, 9 image, 10 blocked, 11
            // rawContactID, 15 chatAccessPW, 16 e2ePW, 19 isGroup, 30 nickname.
            String jids = c.getString(6);
            // The jids are stored "#"-separated. An empty string gives an empty array rather than
            // [""], which "".split would return.
            XMPPContact xc = new XMPPContact(c.getString(3), c.getString(4), c.getString(1), c.getString(2),
                    jids.isEmpty() ? new String[0] : jids.split("#"), c.getString(9), c.getString(30),
                    c.getInt(10) != 0, c.getString(15), c.getString(16), c.getInt(19) != 0, c.getLong(11));
            // lastSeen is not a constructor parameter, so it is set here from field 12.
            xc.lastSeen = c.getLong(12);
            return xc;
        }
    }

    public static class GroupMember {
        public String userid;
        public String name;
        public boolean checked;
        public int type;
        /** seconds, server time */
        public long lastTime;
        /** 1 approved */
        public int state;

        public GroupMember() {
        }
    }

    public static class SharedCloudContact {
        public String userid;
        /** 2 accepted */
        public int state;
    }

    private static Cursor queryContact(String where, String[] args) {
        // The "1" limit returns at most one row. When several rows share a userid or number, the
        // first one SQLite returns is used.
        return contactsDb().query("contacts", FIELDS, where, args, null, null, null, "1");
    }

    /** null when there is no such contact. */
    public static String getStringFromContactDBbyUserid(String userid, int field) {
        if (userid == null)
            return null;
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            try (Cursor c = queryContact("userid = ?", new String[]{userid})) {
                // null means no such contact; handleIncomingMessage uses a null userid field (1)
                // as its test for an unknown sender.
                return c.moveToFirst() ? c.getString(field) : null;
            }
        }
    }

    public static String getStringFromContactDBbyPhonenumber(String phonenumber, int field) {
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            // The number is converted with regPhonenumber first, so a national form such as
            // "0151…" finds a row stored as "0049151…".
            try (Cursor c = queryContact("regPhonenumber = ?", new String[]{regPhonenumber(phonenumber)})) {
                return c.moveToFirst() ? c.getString(field) : null;
            }
        }
    }

    public static int getIntFromContactDBbyUserid(String userid, int field) {
        if (userid == null)
            return 0;
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            try (Cursor c = queryContact("userid = ?", new String[]{userid})) {
                // A missing contact reads as 0, the same as a stored 0.
                return c.moveToFirst() ? c.getInt(field) : 0;
            }
        }
    }

    public static boolean getBoolFromContactDBbyUserid(String userid, int field) {
        return getIntFromContactDBbyUserid(userid, field) != 0;
    }

    private static int updateContact(String where, String[] args, ContentValues values) {
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            // Returns the number of changed rows; with no matching row nothing is inserted and 0
            // is returned.
            return contactsDb().update("contacts", values, where, args);
        }
    }

    private static ContentValues value(int field, Object v) {
        ContentValues values = new ContentValues();
        // Booleans become 1 or 0, any Number a long, and everything else its string, with null as
        // "" to suit the NOT NULL columns.
        if (v instanceof Boolean)
            values.put(FIELDS[field], (Boolean) v ? 1 : 0);
        else if (v instanceof Number)
            values.put(FIELDS[field], ((Number) v).longValue());
        else
            values.put(FIELDS[field], v == null ? "" : v.toString());
        return values;
    }

    /** flags mark fields that the user set himself (0x01 name, 0x02 image); a sync keeps them. */
    private static ContentValues value(int field, String v, int flags, Cursor old) {
        ContentValues values = value(field, v);
        // The flags are added to the row's existing userModified bits and never cleared here: old
        // 0x02 with flags 0x01 gives 0x03, after which saveUserDataInDB keeps both name and image.
        // With no row, the old bits count as 0.
        values.put("userModified", (old.moveToFirst() ? old.getInt(8) : 0) | flags);
        return values;
    }

    public static void updateXMPPContactInDBbyUserid(String userid, String value, int field) {
        updateContact("userid = ?", new String[]{userid}, value(field, value));
    }

    public static void updateXMPPContactInDBbyUserid(String userid, boolean value, int field) {
        updateContact("userid = ?", new String[]{userid}, value(field, value));
    }

    public static void updateXMPPContactInDBbyUserid(String userid, int value, int field) {
        updateContact("userid = ?", new String[]{userid}, value(field, value));
    }

    public static void updateXMPPContactInDBbyUserid(String userid, long value, int field) {
        updateContact("userid = ?", new String[]{userid}, value(field, value));
    }

    /** The number of rows updated, 0 when there is no such contact. */
    public static int updateXMPPContactInDBbyUserid(String userid, String value, int field, int flags) {
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            // Reading the old row and updating it happen under one lock, so no other writer
            // changes userModified in between.
            try (Cursor old = queryContact("userid = ?", new String[]{userid})) {
                return updateContact("userid = ?", new String[]{userid}, value(field, value, flags, old));
            }
        }
    }

    public static int updateXMPPContactInDBbyPhonenumber(String phonenumber, String value, int field, int flags) {
        String[] args = {regPhonenumber(phonenumber)};
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            try (Cursor old = queryContact("regPhonenumber = ?", args)) {
                return updateContact("regPhonenumber = ?", args, value(field, value, flags, old));
            }
        }
    }

    /** null when there is no such contact. keyField is the field that key is compared with. */
    public static XMPPContact getXMPPContactFromDB(String key, int keyField) {
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            // Only the value is bound; the column name comes from FIELDS. A null key is searched
            // as "", which matches contacts whose field is empty, for example rows without a
            // userid.
            try (Cursor c = queryContact(FIELDS[keyField] + " = ?", new String[]{key == null ? "" : key})) {
                return c.moveToFirst() ? XMPPContact.fromCursor(c) : null;
            }
        }
    }

    private static List<XMPPContact> getContacts(String where, String... args) {
        List<XMPPContact> list = new ArrayList<>();
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            // Contacts come back sorted by name.
            try (Cursor c = contactsDb().query("contacts", FIELDS, where, args, null, null, "name")) {
                while (c.moveToNext())
                    list.add(XMPPContact.fromCursor(c));
            }
        }
        return list;
    }

    /**
     * All contacts. With deleteMessagesOnContactsOlderInDays > 0, the notes of contacts that were
     * last seen longer ago than that are deleted first.
     */
    public static List<XMPPContact> getAllContactsFromDB(int deleteMessagesOnContactsOlderInDays, boolean withGroups) {
        if (deleteMessagesOnContactsOlderInDays > 0) {
            // The limit is in server seconds: 30 days gives now − 2,592,000. Contacts with
            // lastSeen 0 were never seen and are left out.
            long limit = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime
                    - deleteMessagesOnContactsOlderInDays * 86400L;
            for (XMPPContact c : getContacts("lastSeen > 0 AND lastSeen < ?", String.valueOf(limit))) {
                DataAdapter da = new DataAdapter();
                da.open(false);
                // The notes deleted are the ones whose msgGroup is the contact's userid, that is,
                // its chat. Each contact opens and closes its own DataAdapter.
                Cursor notes = da.fetchAllBotherMeNotesWhere("msgGroup = ?", c.userid);
                while (notes.moveToNext())
                    da.deleteBotherMeNote(notes.getLong(0));
                notes.close();
                da.close();
            }
        }
        // A null where clause returns every row, groups included.
        return getContacts(withGroups ? null : "isGroup = 0");
    }

    /** The contacts that use the app: those with a 32-character userid, groups left out. */
    public static List<XMPPContact> getAllRegisteredContactsFromDB() {
        // 32 characters is the length of getNewIdent's ids and the only userid length that
        // saveContactFromRegistry accepts.
        return getContacts("length(userid) = 32 AND isGroup = 0");
    }

    public static int getNumberOfRegisteredContacts() {
        return getAllRegisteredContactsFromDB().size();
    }

    /** Inserts the contact, or updates the one with the same number; fields the user set stay. */
    public static void saveUserDataInDB(XMPPContact contact) {
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            ContentValues v = new ContentValues();
            v.put("userid", contact.userid);
            v.put("regPhonenumber", contact.regPhonenumber);
            v.put("orgPhonenumber", contact.orgPhonenumber);
            if (contact.jids != null)
                v.put("jids", String.join("#", contact.jids).replaceAll("#+$", ""));
            v.put("isGroup", contact.isGroup);
            v.put("rawContactID", contact.rawContactID);
            v.put("blocked", contact.blocked ? 1 : 0);
            // A contact with a number is matched by number, otherwise by userid. The same key
            // selects the old row and the row to update.
            String key = contact.regPhonenumber.isEmpty() ? "userid" : "regPhonenumber";
            String[] args = {contact.regPhonenumber.isEmpty() ? contact.userid : contact.regPhonenumber};
            try (Cursor old = queryContact(key + " = ?", args)) {
                int userModified = old.moveToFirst() ? old.getInt(8) : 0;
                // A name or image is written only when the user has not set it (bits 0x01 and 0x02
                // of userModified) and the new value is not empty; a nickname is written whenever
                // it is not empty.
                if ((userModified & 0x01) == 0 && !contact.name.isEmpty())
                    v.put("name", contact.name);
                if ((userModified & 0x02) == 0 && !contact.image.isEmpty())
                    v.put("image", contact.image);
                if (!contact.nickname.isEmpty())
                    v.put("nickname", contact.nickname);
                if (old.getCount() > 0) {
                    // On update an empty userid is left out, so a phone-book import does not wipe
                    // a userid that came from the registration server.
                    if (contact.userid.isEmpty())
                        v.remove("userid");
                    contactsDb().update("contacts", v, key + " = ?", args);
                } else
                    contactsDb().insert("contacts", null, v);
            }
        }
    }

    public static void deleteContactFromDB(String userid, String phonenumber) {
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            // A non-empty userid wins; otherwise the row is found by its number in regPhonenumber
            // form.
            if (userid != null && !userid.isEmpty())
                contactsDb().delete("contacts", "userid = ?", new String[]{userid});
            else
                contactsDb().delete("contacts", "regPhonenumber = ?", new String[]{regPhonenumber(phonenumber)});
        }
    }

    /** null or Uri.EMPTY when the contact has no picture. */
    public static Uri getContactImageURIbyUserid(String userid) {
        String image = getStringFromContactDBbyUserid(userid, 9);
        if (image == null || image.isEmpty())
            return null;
        // A stored name ending in ".enc" is looked up as the ".jpg" file of the same name in the
        // app's files folder.
        File f = App.getContext().getFileStreamPath(image.endsWith(".enc") ? image.replace(".enc", ".jpg") : image);
        // Callers must test both cases: null means there is no contact or no image name, and
        // Uri.EMPTY means the name is stored but its file is missing.
        return f.exists() ? Uri.fromFile(f) : Uri.EMPTY;
    }

    /** The own name as shown to that contact: the nickname of the own profile, "" if none. */
    public static String getMyName(boolean additional, String unused, String toUserid) {
        // The stored name is "" when none was saved; the other parameters do not change the
        // result.
        return getSharedPreferencesString_Cached(additional ? "MyXmppNameAdd" : "MyXmppName");
    }

    /** A new unique id of 32 hex characters. */
    public static String getNewIdent() {
        // A random UUID without its dashes: 32 lowercase hex digits, the length the
        // registered-contacts filter expects.
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Groups

    /** Never null. */
    public static GroupMember[] getChatGroupUsers(String groupId) {
        List<GroupMember> members = new ArrayList<>();
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            // The LEFT JOIN keeps members who have no contacts row; their NULL name is read as "".
            try (Cursor c = contactsDb().rawQuery("SELECT g.userid, c.name, g.lastTime, g.state FROM groupmembers g"
                    + " LEFT JOIN contacts c ON c.userid = g.userid WHERE g.groupId = ?", new String[]{groupId == null ? "" : groupId})) {
                while (c.moveToNext()) {
                    GroupMember m = new GroupMember();
                    m.userid = c.getString(0);
                    m.name = c.isNull(1) ? "" : c.getString(1);
                    m.lastTime = c.getLong(2);
                    m.state = c.getInt(3);
                    members.add(m);
                }
            }
        }
        return members.toArray(new GroupMember[0]);
    }

    /** Adds the members listed in "groupId:userid1:userid2…". */
    public static void updateChatGroupUsers(String groupAndUserids, boolean approved) {
        // "g1:u1::u2" splits into g1, u1, "" and u2: the empty part is skipped and u1 and u2 are
        // added to g1. A string without ":" adds nothing.
        String[] parts = groupAndUserids.split(":");
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].isEmpty())
                    continue;
                ContentValues v = new ContentValues();
                v.put("groupId", parts[0]);
                v.put("userid", parts[i]);
                v.put("state", approved ? 1 : 0);
                // A member already listed is left as it is, so its state does not change to
                // approved through this call.
                contactsDb().insertWithOnConflict("groupmembers", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    public static void deleteChatGroupUser(String groupId, String userid) {
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            contactsDb().delete("groupmembers", "groupId = ? AND userid = ?", new String[]{groupId, userid});
        }
    }

    public static void deleteChatGroupUsers(String groupId) {
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            contactsDb().delete("groupmembers", "groupId = ?", new String[]{groupId});
        }
    }

    public static List<SharedCloudContact> getSharedCloudContacts() {
        List<SharedCloudContact> list = new ArrayList<>();
        synchronized (App.XMPPGlobals.mXMPPContactsDBlock) {
            try (Cursor c = contactsDb().query("sharedcloudcontacts", new String[]{"userid", "state"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    SharedCloudContact s = new SharedCloudContact();
                    s.userid = c.getString(0);
                    s.state = c.getInt(1);
                    list.add(s);
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // Messages to send

    public static class XMPPMessageToSend {
        /**
         * One queued message. XMPPDBAddMessageToSend stores no column for extension, so that value
         * lives only in this object.
         */
        String toJid, phonenumber, msgId, body, subject;
        long time;
        int tries, state;
        boolean receipt;
        long noteId;
        Object extension;
        boolean notSentLive;

        public XMPPMessageToSend(String toJid, String phonenumber, String msgId, String body, String subject, long time,
                                 int tries, int state, boolean receipt, long noteId, Object extension, boolean notSentLive) {
            this.toJid = toJid;
            this.phonenumber = phonenumber;
            this.msgId = msgId;
            this.body = body;
            this.subject = subject;
            this.time = time;
            this.tries = tries;
            this.state = state;
            this.receipt = receipt;
            this.noteId = noteId;
            this.extension = extension;
            this.notSentLive = notSentLive;
        }
    }

    /** Queues the message; the caller holds App.XMPPGlobals.mXMPPMessagesToSendLock. */
    public static void XMPPDBAddMessageToSend(XMPPMessageToSend m) {
        // Every call inserts a new row, even for a msgId that is already queued.
        ContentValues v = new ContentValues();
        v.put("toJid", m.toJid);
        v.put("phonenumber", m.phonenumber);
        v.put("msgId", m.msgId);
        v.put("body", m.body);
        v.put("subject", m.subject);
        v.put("time", m.time);
        v.put("tries", m.tries);
        v.put("state", m.state);
        v.put("receipt", m.receipt ? 1 : 0);
        v.put("noteId", m.noteId);
        v.put("notSentLive", m.notSentLive ? 1 : 0);
        contactsDb().insert("messagestosend", null, v);
    }

    /** Sends the queued messages while connected; each one sent leaves the queue. */
    public static void XMPPGetAllMessagesToSendFromDB() {
        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
            // Without a live connection the queue is left untouched; StartXmpp drains it after its
            // next login.
            if (!App.XMPPGlobals.xmppIsConnected())
                return;
            try (Cursor c = contactsDb().query("messagestosend", new String[]{"_id", "toJid", "msgId", "body"},
                    null, null, null, null, "_id")) {
                while (c.moveToNext()) {
                    // Rows are sent in _id order, and the loop stops at the first failure. The
                    // failed message stays at the head and is tried first next time, so the order
                    // is kept.
                    if (!sendXmppMessage(c.getString(1), c.getString(2), c.getString(3)))
                        break;
                    // The row is deleted only after sending, so a message can go out twice. The
                    // receiver drops the repeat because the msgid in its body was already recorded
                    // by firstReceipt.
                    contactsDb().delete("messagestosend", "_id = ?", new String[]{c.getString(0)});
                }
            }
        }
    }

    /** false when the message could not be handed to the connection. */
    static boolean sendXmppMessage(String toJid, String msgId, String body) {
        try {
            // The stanza id is the msgId and the type is normal, which the receiving listener's
            // NORMAL_OR_CHAT filter accepts.
            Message message = StanzaBuilder.buildMessage(msgId).to(JidCreate.entityBareFrom(toJid))
                    .ofType(Message.Type.normal).setBody(body).build();
            // A null connection throws here and is reported as false like any other failure.
            App.XMPPGlobals.mXmppConnection.sendStanza(message);
            writeXmppMsgToLogFile("sent to " + toJid + ": " + body);
            return true;
        } catch (Exception e) {
            writeXmppMsgToLogFile("sending to " + toJid + " failed: " + e);
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // XMPP connection and messaging

    /**
     * Connects and logs in with the own jid and password, unless connected, offline or no account
     * is stored. With inBackground the caller does not wait. force drops a connection that is up.
     */
    public static void StartXmpp(final boolean force, boolean inBackground) {
        if (inBackground) {
            // The caller returns at once; the new thread runs the same method with inBackground
            // false.
            new Thread(new Runnable() {
                public void run() {
                    StartXmpp(force, false);
                }
            }, "StartXmpp").start();
            return;
        }
        // The connect lock serializes attempts, so two threads cannot build and log in two
        // connections at the same time.
        synchronized (App.XMPPGlobals.mXmppConnectLock) {
            // force disconnects the current connection before the checks below, so a new one is
            // built.
            if (force && App.XMPPGlobals.mXmppConnection != null)
                App.XMPPGlobals.mXmppConnection.disconnect();
            // The first of the own jids is the login name.
            String jid = App.XMPPGlobals.getMyXmppJids()[0];
            String pw = App.XMPPGlobals.getMyXmppPW();
            if (App.XMPPGlobals.xmppIsConnected() || jid.isEmpty() || pw.isEmpty() || !isInternetReachable(false, true))
                return;
            try {
                // The domain is also resolved as the host address on port 5222, and TLS is used
                // when the server offers it.
                XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(jid, pw).setXmppDomain(XMPP_DOMAIN)
                        .setHostAddress(java.net.InetAddress.getByName(XMPP_DOMAIN)).setPort(5222)
                        .setResource("app").setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible).build();
                XMPPTCPConnection connection = new XMPPTCPConnection(config);
                // The listener is added before connecting so that no message arriving right after
                // login is missed. It runs on Smack's listener threads, skips stanzas without a
                // body, and gives each message a fresh XMPPTransfer.
                connection.addAsyncStanzaListener(new StanzaListener() {
                    public void processStanza(Stanza stanza) {
                        Message message = (Message) stanza;
                        if (message.getBody() != null)
                            new XMPPTransfer(false).handleIncomingMessage(message.getBody(), message.getFrom().toString(), false);
                    }
                }, MessageTypeFilter.NORMAL_OR_CHAT);
                connection.connect().login();
                // The globals are replaced only after login has succeeded, so a failed attempt
                // leaves the previous values.
                App.XMPPGlobals.mXmppConnectionConfig = config;
                App.XMPPGlobals.mXmppConnection = connection;
                App.mXMPPconnectTime = System.currentTimeMillis() / 1000;
                writeToLogFile("XMPP connected as " + jid);
                // The queue is drained while the connect lock is still held.
                XMPPGetAllMessagesToSendFromDB();
            } catch (Exception e) {
                // Failures are not passed to the caller; they are logged only when the
                // network-error switch is on.
                if (enableWriteNetworkErrToLogFile)
                    appendToLogFile("StartXmpp: " + e);
            }
        }
    }

    /** Connects, after the contacts were synced when their numbers were sent long ago (or with force). */
    public static void SyncContactsAndStartXmpp(final boolean force, final boolean syncOnly, final boolean networkChanged) {
        new Thread(new Runnable() {
            public void run() {
                // One lock for all of these threads, so repeated calls run one after another
                // instead of syncing at the same time.
                synchronized (App.XMPPGlobals.mSyncAndConnectThreadLock) {
                    // The contacts are synced only when the own number is known and either force
                    // is set or the last upload is more than a day old.
                    if ((force || phonenumbersSentTimestampIsOld()) && !XMPPPhonenumber.ReadPhonenumber().isEmpty())
                        SyncContacts(false, false);
                    if (!syncOnly)
                        StartXmpp(networkChanged, false);
                }
            }
        }, "SyncContactsAndStartXmpp").start();
    }

    /** Logs out; the own number is given for the log. */
    public static void CloseConnection(String phonenumber) {
        // This holds the same lock as StartXmpp, so a close cannot cross a login in progress.
        synchronized (App.XMPPGlobals.mXmppConnectLock) {
            if (App.XMPPGlobals.mXmppConnection != null)
                App.XMPPGlobals.mXmppConnection.disconnect();
            App.XMPPGlobals.mXmppConnection = null;
            writeToLogFile("XMPP closed for " + phonenumber);
        }
    }

    /** The connection, connected first when it is not; null when there is none. */
    public AbstractXMPPConnection getXmppConnection(String reason) {
        if (!App.XMPPGlobals.xmppIsConnected())
            StartXmpp(false, false);
        writeMsgStatToLogFile("getXmppConnection: " + reason);
        return App.XMPPGlobals.mXmppConnection;
    }

    /** The domain of the app's XMPP server; its host name is pointed at the server by the system's name resolution. */
    static final String XMPP_DOMAIN = "chat.example";

    /** The XMPP address of a contact: the first of its jids (contact field 6) at the app's domain, null if it has none. */
    static String jidOfUserid(String userid) {
        String jids = getStringFromContactDBbyUserid(userid, 6);
        // The jids field holds names without a domain, separated by "#": "alice#bob" gives "alice"
        // at XMPP_DOMAIN. A missing contact, an empty field or an empty first entry gives null.
        if (jids == null || jids.isEmpty() || jids.split("#")[0].isEmpty())
            return null;
        return jids.split("#")[0] + "@" + XMPP_DOMAIN;
    }

    /**
     * The message body of a note: "note" and the note as Base64 of its JSON, then the sender's
     * userid, the note's ident as the message id, and the sending time (s, server time).
     */
    static String noteToBody(DataAdapter.BotherMeNoteInfo note) throws org.json.JSONException {
        // The JSON keys must stay in step with receiveNote, which reads them back.
        org.json.JSONObject json = new org.json.JSONObject();
        json.put("type", note.getType());
        json.put("text", note.getText());
        json.put("group", note.getMsgGroup());
        json.put("sent", note.getSentTime());
        json.put("remind", note.getRemindTime());
        json.put("bugMeMode", note.getBugMeMode());
        json.put("selfie", note.hasSelfieCheckSet());
        json.put("room", note.getRoomName());
        // The body is "note", then Base64 without line breaks, then the tail. The Base64 alphabet
        // contains no "<", so receiveNote can cut the payload at "<userid>".
        return "note" + android.util.Base64.encodeToString(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP) + bodyTail(note.getIdent());
    }

    /**
     * Sends the note to a contact, or to the members of a group (to longer than 32 characters: its
     * first 32 are the group id), or only to the given recipients. Each message is queued and
     * leaves the queue when it was handed to the connection. The note is marked sent (state 1).
     */
    public void SendGroupNote(DataAdapter.BotherMeNoteInfo note, String to, String[] recipients) {
        // A "to" of 40 characters gives the group id from its first 32; 32 characters or fewer are
        // taken whole.
        String groupId = to.length() > 32 ? to.substring(0, 32) : to;
        List<String> rcpts = new ArrayList<>();
        // Explicit recipients win. Otherwise, a contact flagged as a group (field 19) expands to
        // its members, and anything else is a single recipient.
        if (recipients != null)
            rcpts.addAll(java.util.Arrays.asList(recipients));
        else if (getBoolFromContactDBbyUserid(groupId, 19))
            for (GroupMember m : getChatGroupUsers(groupId))
                rcpts.add(m.userid);
        else
            rcpts.add(groupId);
        // The ident is set before the body is built because the body carries it as the msgid, and
        // every recipient's copy shares it.
        if (note.getIdent().isEmpty())
            note.setIdent(getNewIdent());
        try {
            // The body, including its time stamp, is built once for all recipients.
            String body = noteToBody(note);
            synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                for (String userid : rcpts) {
                    String jid = jidOfUserid(userid);
                    // A recipient without a jid is skipped and only logged; the note is still
                    // marked sent below.
                    if (jid == null) {
                        writeMsgStatToLogFile("SendGroupNote: no jid for " + userid);
                        continue;
                    }
                    // The contact's regPhonenumber (field 3) is stored with the message.
                    // notSentLive is set when no connection was up at queue time.
                    XMPPDBAddMessageToSend(new XMPPMessageToSend(jid, getStringFromContactDBbyUserid(userid, 3),
                            note.getIdent(), body, "", System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime,
                            1, 0, false, note.getId(), null, !App.XMPPGlobals.xmppIsConnected()));
                }
            }
        } catch (org.json.JSONException e) {
            writeMsgStatToLogFile("SendGroupNote: " + e);
            return;
        }
        // State 1 is set once the note is queued, not after delivery. Only a note with an id of 0
        // or more is written back to the notes table.
        note.setSendState(1);
        if (note.getId() >= 0) {
            DataAdapter da = new DataAdapter();
            da.open(false);
            da.updateBotherMeNote(note);
            da.close();
        }
        // Sends right away when connected; otherwise the messages stay queued.
        XMPPGetAllMessagesToSendFromDB();
    }

    /** The message id and the sender's userid and time, as every message body ends. */
    static String bodyTail(String msgId) {
        // Every outgoing body ends with this tail. handleIncomingMessage reads the sender and the
        // dedup id from these tags, and the time is in server seconds.
        return "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid><msgid>" + msgId + "</msgid><time>"
                + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime) + "</time>";
    }

    /** The text between <tag> and </tag> in a message body, "" when it has none. */
    static String tagOf(String body, String tag) {
        int start = body.indexOf("<" + tag + ">"), end = body.indexOf("</" + tag + ">");
        // For "x<ref>abc</ref>" and tag "ref", start is 1 and the text begins at 1 + 3 + 2 = 6,
        // ending at 9: "abc". The first occurrence of each tag is used, and a missing or reversed
        // pair gives "".
        return start < 0 || end < start ? "" : body.substring(start + tag.length() + 2, end);
    }

    /** A message about the note with the ident (in <ref>) to the bare jid; queued like a note. */
    public void SendAdminXMPPMsg(String toJid, String text, String ident, boolean receipt) {
        // A full jid "u@d/res" is cut to "u@d"; a bare jid stays as it is.
        String bareJid = toJid.contains("/") ? toJid.substring(0, toJid.indexOf('/')) : toJid;
        String msgId = getNewIdent();
        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
            // The text is followed by the referenced ident, then the tail; "offer accepted" bodies
            // are read this way through tagOf(body, "ref").
            XMPPDBAddMessageToSend(new XMPPMessageToSend(bareJid, "", msgId, text + "<ref>" + ident + "</ref>" + bodyTail(msgId), "",
                    System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime, 1, 0, receipt, 0L, null,
                    !App.XMPPGlobals.xmppIsConnected()));
        }
        XMPPGetAllMessagesToSendFromDB();
    }

    /** true the first time a message id comes in: XMPP and push may both deliver a message. */
    static boolean firstReceipt(String msgId) {
        ContentValues v = new ContentValues();
        v.put("msgid", msgId);
        v.put("time", System.currentTimeMillis() / 1000);
        // A conflict is ignored and makes the insert return -1, so only the first arrival of an id
        // returns true. Rows are not removed here.
        return App.receivedMsgIdsDBHelper().getWritableDatabase().insertWithOnConflict("msgids", null, v,
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * A message from a contact, over XMPP or from a push, handled once per message id: a note is
     * stored in its chat (a payment's coin goes into the wallet), "offer accepted" marks the own
     * offer note, "online" tells when the contact was last seen.
     */
    public void handleIncomingMessage(String body, String fromJid, boolean viaPush) {
        // Both tags are read before taking the lock; a body without a msgid is dropped before
        // anything else.
        String msgId = tagOf(body, "msgid"), userid = tagOf(body, "userid");
        synchronized (App.XMPPGlobals.mHandleIncomingMessageLock) {
            // The id is recorded before the message is handled, so a message that fails further
            // down is not handled again when it arrives a second time.
            if (msgId.isEmpty() || !firstReceipt(msgId))
                return;
        }
        writeXmppMsgToLogFile("received from " + fromJid + (viaPush ? " (push): " : ": ") + body);
        // A body without a sender id, or from a contact marked blocked (field 10), is dropped
        // after its id was recorded.
        if (userid.isEmpty() || getBoolFromContactDBbyUserid(userid, 10))
            return;
        // An unknown sender is fetched from the registration server on this thread before the
        // message is handled.
        if (getStringFromContactDBbyUserid(userid, 1) == null)
            SyncContactViaUserID(userid, false);
        try {
            // The handler is chosen by the body's start. Bodies starting otherwise are only
            // logged, and a bad payload that throws is logged as well.
            if (body.startsWith("note"))
                receiveNote(body, userid, fromJid, msgId);
            else if (body.startsWith("offer accepted"))
                offerAccepted(tagOf(body, "ref"));
            else if (body.startsWith("videochat"))
                receiveCallMessage(body, userid);
            else if (body.startsWith("online"))
                updateXMPPContactInDBbyUserid(userid, System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime, 12);
        } catch (Exception e) {
            writeXmppMsgToLogFile("handleIncomingMessage: " + e);
        }
        // The screen is refreshed for every message that passed the checks, whatever its type.
        App.updateCurrentActivity();
    }

    /** Stores a received note in the chat with its sender (or in its group). */
    void receiveNote(String body, String userid, String fromJid, String msgId) throws Exception {
        // The payload lies between the 4 characters of "note" and "<userid>".
        String encoded = body.substring(4, body.indexOf("<userid>"));
        org.json.JSONObject json = new org.json.JSONObject(new String(android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP),
                java.nio.charset.StandardCharsets.UTF_8));
        // type, sent and remind must be present; getInt and getLong throw otherwise, and
        // handleIncomingMessage logs that. The other keys fall back to defaults.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(json.getInt("type"), json.getLong("sent"),
                json.getLong("remind"), -1, json.optString("room", ""));
        String group = json.optString("group", "");
        note.setText(json.optString("text", ""));
        note.setMsgFrom(userid);
        note.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
        // A group value longer than 32 characters keeps the note in that group; any other value
        // files it in the chat with the sender.
        note.setMsgGroup(group.length() > 32 ? group : userid);
        note.setMsgSenderJid(fromJid);
        note.setIdent(msgId);
        note.setBugMeMode(json.optInt("bugMeMode"));
        note.setSelfieCheck(json.optBoolean("selfie"));
        // The receive time is in milliseconds, server time.
        note.setReceiveTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000);
        note.setSendState(0);
        DataAdapter da = new DataAdapter();
        da.open(false);
        da.createBotherMeNote(note);
        da.close();
        // A payment is taken into the wallet only after its note has been stored.
        if (note.isPayment())
            receivePayment(note);
        // a note that comes in while its chat is not on the screen is shown as a notification
        if (!App.getCurrentActivity().startsWith("ChatView"))
            App.getContext().startForegroundService(new Intent(App.getContext(), NotificationServiceNew.class).putExtra("EXTRA_ID", note.getId()));
    }

    /**
     * A payment note carries Base64(transaction id ‖ target coin): the target coin is taken into the wallet.
     * A wallet without a public key takes no coin.
     */
    static void receivePayment(DataAdapter.BotherMeNoteInfo note) {
        // The part of the text before the first ";" is the Base64 payment. It must hold at least
        // 16 + Wallet.COINSIZE bytes, and any extra bytes are ignored.
        byte[] payment = android.util.Base64.decode(note.getText().split(";")[0], android.util.Base64.NO_WRAP);
        if (App.wallet.pubKey == null || payment.length < 16 + Wallet.COINSIZE)
            return;
        byte[] transactionId = java.util.Arrays.copyOf(payment, 16);
        byte[] coin = java.util.Arrays.copyOfRange(payment, 16, 16 + Wallet.COINSIZE);
        // The wallet's coins plus the new coin are passed as a new list. The transaction is
        // finished only when transactionStarted returns true.
        ArrayList<byte[]> attachedCoins = new ArrayList<>(App.wallet.coins);
        attachedCoins.add(coin);
        int description = note.getText().indexOf(";d=");
        // "…;d=Rent" gives the usage "Rent", everything after ";d="; without it, the localized
        // payment text is used.
        String usage = description >= 0 ? note.getText().substring(description + 3) : App.getContext().getString(R.string.payment);
        if (App.wallet.transactionStarted(8, transactionId, coin, attachedCoins, null, null, null, usage, Wallet.getCoinCurrency(coin)))
            App.wallet.tryFinishingTransaction(false);
    }

    /** The contact accepted the own offer note with this ident: ";b=1" becomes ";acc=<time>". */
    static void offerAccepted(String ident) {
        DataAdapter da = new DataAdapter();
        da.open(false);
        // Receive time 0 restricts the match to notes that were not received, that is, this
        // device's own notes.
        DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote("receiveTime = 0 AND ident = ?", ident);
        if (note != null && note.getText().contains(";b=1")) {
            // Every ";b=1" is replaced: "x;b=1;y" becomes "x;acc=123456;y" with the server time in
            // seconds. A second accept finds no ";b=1" and changes nothing.
            note.setText(note.getText().replace(";b=1", ";acc=" + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime)));
            da.updateBotherMeNote(note);
        }
        da.close();
    }

    /** Tells the contact that this user is online. */
    public static void sendOnlineMsgToContact(XMPPContact contact) {
        String jid = jidOfUserid(contact.userid);
        if (jid == null)
            return;
        // The time is recorded even when the message cannot be sent below.
        mLastSendTime_OnlineMessages = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
        String msgId = getNewIdent();
        // The message goes out directly, without the queue, so nothing is sent while offline.
        if (App.XMPPGlobals.xmppIsConnected())
            sendXmppMessage(jid, msgId, "online" + bodyTail(msgId));
    }

    /**
     * A call message: "videochat" code "#" room "#" 1 for audio only, 0 with video. code: 1 call,
     * 2 hang up, 3 busy, 4 declined, 5 not answered, 6 ringing.
     */
    public static void sendVideoChatMsgToContact(String userid, int code, String room, boolean audioOnly, boolean receipt) {
        String jid = jidOfUserid(userid);
        if (jid == null)
            return;
        String msgId = getNewIdent();
        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
            // Code 1, room "r" and audio only give "videochat1#r#1" followed by the tail; the
            // message is queued like a note.
            XMPPDBAddMessageToSend(new XMPPMessageToSend(jid, "", msgId, "videochat" + code + "#" + room + "#" + (audioOnly ? 1 : 0)
                    + bodyTail(msgId), "", System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime, 1, 0, receipt, 0L,
                    null, !App.XMPPGlobals.xmppIsConnected()));
        }
        XMPPGetAllMessagesToSendFromDB();
    }

    /** A call message from the contact: a call rings here, a call of this room that ended ends here too. */
    void receiveCallMessage(String body, String userid) {
        // "videochat2#r#0<userid>…" gives f = ["2","r","0"].
        String[] f = body.substring("videochat".length(), body.indexOf("<userid>")).split("#");
        int code = Integer.parseInt(f[0]);
        // A call rings with a notification id from the clock, 0 to 99999. Codes 2 to 5 end the
        // call only when they name the current room, and code 6 changes nothing here.
        if (code == 1)
            handleIncomingCall(f[1], f[2].equals("1"), userid, (int) (System.currentTimeMillis() % 100000));
        else if (code >= 2 && code <= 5 && f[1].equals(App.mCurrentRoomName))
            callEnded();
    }

    /** Fetches the own userid and jid from the registration server when the number has none stored. */
    public static void StartSyncMyNumberThread() {
        final String number = XMPPPhonenumber.ReadPhonenumber();
        // Runs only when the own number is known and the userid or the jid is still missing.
        if (number.isEmpty() || (!App.XMPPGlobals.getMyXmppUserid().isEmpty() && !App.XMPPGlobals.getMyXmppJid().isEmpty()))
            return;
        new Thread(new Runnable() {
            public void run() {
                // split with -1 keeps empty trailing fields, so "userid#number#jid1,jid2#" still
                // gives 4 fields.
                String[] f = XMPPPhonenumber.SendHttpsRequest(registryUrl("sync_contacts.php"), number.getBytes(), true).trim().split("#", -1);
                // The answer counts only with at least 3 fields and a 32-character userid; the
                // first jid of the comma list becomes the own jid.
                if (f.length >= 3 && f[0].length() == 32) {
                    App.XMPPGlobals.setMyXmppUserid(f[0]);
                    App.XMPPGlobals.setMyXmppJid(f[2].split(",")[0]);
                }
            }
        }, "SyncMyNumber").start();
    }

    /** A number as the contacts database keeps it: normalized, a national one with the own country code. */
    static String regPhonenumber(String number) {
        // With the own prefix "+49", "0151234" is stored as "0049151234".
        return AddPrefixToPhonenumber(number, myPrefix());
    }

    /** The own number's country code, for the national numbers of the phone's contacts. */
    static String myPrefix() {
        String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(XMPPPhonenumber.ReadPhonenumber());
        // When the own prefix is empty or "555", the prefix that ReadPhonenumberPrefix gives for
        // an empty number is used instead.
        return prefix.isEmpty() || prefix.equals("555") ? XMPPPhonenumber.ReadPhonenumberPrefix("") : prefix;
    }

    /** Asks the registration server which of the numbers are users; their userid, jids and name are stored. */
    static void syncNumbers(List<String> numbers) {
        if (numbers.isEmpty())
            return;
        // All numbers go in one request, one per line; each non-blank answer line is stored, and
        // lines that do not fit the format are skipped by saveContactFromRegistry.
        String users = XMPPPhonenumber.SendHttpsRequest(registryUrl("sync_contacts.php"),
                String.join("\n", numbers).getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
        for (String line : users.split("\n"))
            if (!line.trim().isEmpty())
                saveContactFromRegistry(line);
    }

    /** The phone's contacts are imported, then the users among them found. */
    public static void SyncContacts(boolean inBackground, final boolean fromSyncAdapter) {
        Runnable sync = new Runnable() {
            public void run() {
                // The same lock as RemovePhonenumberFromPhonenumbersSentList. The flags tell the
                // contact picker that a sync is running.
                synchronized (App.XMPPGlobals.mSendPhonenumbersLock) {
                    App.XMPPGlobals.mSyncContactsIsRunning = true;
                    ContactPickerActivity.syncAnimMode = 2;
                    // The phone's contacts are imported first, so their numbers are part of the
                    // upload below.
                    insertAllSystemContactsInXMPPContactsDB(false);
                    List<String> numbers = new ArrayList<>();
                    for (XMPPContact c : getContacts("isGroup = 0"))
                        if (!c.regPhonenumber.isEmpty())
                            numbers.add(c.regPhonenumber);
                    syncNumbers(numbers);
                    // The timestamp is stored whatever the server answered, so the next automatic
                    // sync waits a day.
                    putSharedPreferencesLong_Cached("pnsSentTimestamp", System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime);
                    App.XMPPGlobals.mSyncContactsIsRunning = false;
                    App.XMPPGlobals.mSyncContactsAfterStartIsDone = true;
                    ContactPickerActivity.syncAnimMode = 0;
                    if (ContactPickerActivity.contactPickerIsActive)
                        ContactPickerActivity.updateFromExtern();
                }
            }
        };
        if (inBackground)
            new Thread(sync, "SyncContacts").start();
        else
            sync.run();
    }

    /** One number: added to the contacts when asked, then looked up; waitForResult: the caller waits. */
    public static void SyncContact(final boolean addContactIfNotExistent, boolean donotAskIfPrivateContactStringInDB,
                                   boolean waitForResult, final String normalizedPhonenumber) {
        Runnable sync = new Runnable() {
            public void run() {
                // The number is expected already normalized; an empty one does nothing.
                if (normalizedPhonenumber == null || normalizedPhonenumber.isEmpty())
                    return;
                if (addContactIfNotExistent && getStringFromContactDBbyPhonenumber(normalizedPhonenumber, 1) == null)
                    saveUserDataInDB(new XMPPContact(normalizedPhonenumber, normalizedPhonenumber, "", "", null, "", "", false, "", "", false, 0));
                syncNumbers(java.util.Collections.singletonList(normalizedPhonenumber));
                if (ContactPickerActivity.contactPickerIsActive)
                    ContactPickerActivity.updateFromExtern();
            }
        };
        if (waitForResult)
            sync.run();
        else
            new Thread(sync, "SyncContact").start();
    }

    /** The registration server's address for the own account's requests. */
    static String registryUrl(String script) {
        // Every request carries the own number, the stored access key, the device id and the
        // version code as query values.
        return "https://www.app-backend.example/xmpp/" + script + "?phonenumber=" + XMPPPhonenumber.ReadPhonenumber()
                + "&accesskey=" + getSharedPreferencesString_Cached("accesskey") + "&deviceid=" + XMPPPhonenumber.getAppDeviceId()
                + "&vc=" + App.mVersionCode;
    }

    /**
     * Stores what the registration server knows of a user, one line "userid#number#jid1,jid2#name",
     * in the contacts database. false when it knows none.
     */
    static boolean saveContactFromRegistry(String line) {
        String[] f = line.trim().split("#", -1);
        // Fewer than 4 fields or a userid that is not 32 characters long means the server knows no
        // user, and nothing is stored.
        if (f.length < 4 || f[0].length() != 32)
            return false;
        // "u#0049151#j1,j2#Ann" stores userid u, number 0049151, jids j1 and j2 and name Ann. The
        // name is written only when the user has not set one.
        String org = getStringFromContactDBbyPhonenumber(f[1], 4);  // the number as the phone book has it stays
        saveUserDataInDB(new XMPPContact(f[1], org == null || org.isEmpty() ? f[1] : org, f[0], f[3], f[2].isEmpty() ? new String[0] : f[2].split(","), "", "",
                false, "", "", false, 0));
        return true;
    }

    /** Fetches the user's number, jids and name from the registration server; inBackground: the caller does not wait. */
    public static void SyncContactViaUserID(final String userid, boolean inBackground) {
        Runnable sync = new Runnable() {
            public void run() {
                // The answer of get_contact.php is expected in the same one-line format as a
                // sync_contacts.php answer.
                saveContactFromRegistry(XMPPPhonenumber.SendHttpsRequest(registryUrl("get_contact.php") + "&userid=" + userid, null, true));
            }
        };
        if (inBackground)
            new Thread(sync).start();
        else
            sync.run();
    }

    /** The phone's contacts with a number go into the contacts database (names the user set stay). */
    public static void insertAllSystemContactsInXMPPContactsDB(boolean force) {
        // The counter is raised before the import and lowered in finally, so other code can see an
        // import in progress even when it ends with an exception.
        App.mInsertSystemContactsThreadCount++;
        App.mLastSystemContactFindStart = System.currentTimeMillis();
        try (Cursor c = App.getContext().getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                        android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID}, null, null, null)) {
            String prefix = myPrefix();
            while (c != null && c.moveToNext()) {
                // Each number gets the own prefix; numbers of fewer than 5 digits are skipped.
                String number = AddPrefixToPhonenumber(c.getString(0), prefix);
                if (number.length() < 5)
                    continue;
                // One row per phone number, so a contact with two numbers gives two rows; the
                // original text of the number is kept as orgPhonenumber.
                XMPPContact contact = new XMPPContact(number, c.getString(0), "", c.getString(1) == null ? "" : c.getString(1),
                        null, "", "", false, "", "", false, 0);
                contact.rawContactID = c.getLong(2);
                saveUserDataInDB(contact);
            }
            // Set only when the query ran; without contacts permission a SecurityException skips
            // this and the flag stays as it was.
            App.SystemContactsInsertedInXMPPContactsDB = true;
        } catch (SecurityException e) {
            // no access to the phone's contacts: the app keeps its own address book
        } finally {
            App.mInsertSystemContactsThreadCount--;
        }
        if (ContactPickerActivity.contactPickerIsActive)
            ContactPickerActivity.updateFromExtern();
    }

    /** Downloads the group picture of that name from the registration server into the files directory. */
    void loadGroupImageFromNOS(String icon) {
        try {
            // The name is URL-encoded for the request.
            byte[] image = FileTransfer.request(registryUrl("get_image.php") + "&name=" + android.net.Uri.encode(icon), null);
            // Nothing is written when no data came back or the name has no file part.
            if (image == null || new File(icon).getName().isEmpty())
                return;
            // Only the last path part of the name is used, so the file always lands directly in
            // the files folder.
            try (FileOutputStream out = new FileOutputStream(new File(App.getContext().getFilesDir(), new File(icon).getName()))) {
                out.write(image);
            }
            App.updateCurrentActivity();
        } catch (Exception e) {
            writeToLogFile("loadGroupImageFromNOS: " + e);
        }
    }

    /** Asks the server whether the own number is still registered to this device; if not, removes it. */
    void checkNumberStillRegistered(final String unRegNumber, final String deviceIdUnregistered) {
        final String myNumber = XMPPPhonenumber.ReadPhonenumber();
        final String myAddNumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This request is built with the default access key App.mDefaultAccesskey2 instead
                // of registryUrl's stored one.
                String baseUrl = "https://www.app-backend.example/xmpp/is_phonenumber_registered_v2.php?phonenumber="
                        + unRegNumber + "&deviceid=" + deviceIdUnregistered;
                String url = baseUrl + "&accesskey=" + App.mDefaultAccesskey2 + "&vc=" + App.mVersionCode;
                // The access key is kept out of the log file
                XMPPTransfer.writeToLogFile("XMPPTransfer StartPhonenumberverification -> SendHttpsRequest("
                        + baseUrl + "&vc=" + App.mVersionCode + ")\n");
                String response = XMPPPhonenumber.SendHttpsRequest(url, null, true);
                // An answer without the marker text, whatever else it holds, counts as not
                // registered.
                if (!response.contains("registered_for_this_device")) {
                    // For the main number the connection is closed, the XMPP credentials cleared
                    // and the number deleted. The alert adds a hint when the wallet holds any
                    // coins or cash.
                    if (unRegNumber.equals(myNumber)) {
                        XMPPTransfer.CloseConnection(unRegNumber);
                        App.XMPPGlobals.setMyXmppJid("");
                        App.XMPPGlobals.setMyXmppPW("");
                        App.XMPPGlobals.setMyXmppUserid("");
                        XMPPPhonenumber.DeletePhonenumber(false, false);
                        String message = unRegNumber + "\n"
                                + App.getContext().getResources().getString(R.string.numberDeregisteredByOther);
                        if (App.wallet != null && (App.wallet.getTotal() > 0L || App.wallet.getCashTotal() > 0L)) {
                            message = message + "\n" + App.getContext().getResources().getString(R.string.saveYourWallet);
                        }
                        XMPPAlertActivity.ShowAlert(message, false);
                    } else if (myAddNumber.length() > 0 && unRegNumber.equals(myAddNumber)) {
                        // For the additional number only that number is removed.
                        XMPPPhonenumber.DeleteAdditionalPhonenumber(false);
                    }
                }
            }
        }).start();
    }

    void handleIncomingCall(final String roomName, final boolean isAudioCall, final String senderUserid,
                            final int incomingCallNotificationId) {
        // The room is recorded before the delay. After the wait, only the room recorded last on
        // this instance gets a call screen.
        mNewCallRoomName = roomName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The two-second wait lets a call that is already being joined mark itself
                    // active first; an interruption only shortens the wait.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                }
                // A call already running in the same room gets neither a note nor a screen.
                if (App.mVideoChatIsActive && roomName.equals(App.mCurrentRoomName)) {
                    return;
                }
                // The time shown in the note is server time, formatted through java.sql.Date, a
                // subclass of java.util.Date.
                String time = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L));
                Resources resources = App.getContext().getResources();
                String chatType = resources.getString(isAudioCall ? R.string.voiceChat : R.string.videoChat);
                String text = chatType + "\n" + time + ": " + App.getContext().getResources().getString(R.string.called);

                // The note expires one week from now
                Calendar calendar = Calendar.getInstance();
                // Seven days are added to the local time before the server difference is applied.
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                long expireTime = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                // The call note is stored even when the call screen below is not shown.
                DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(256, now, expireTime, -1, roomName);
                note.setText(text);
                note.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
                note.setMsgFrom(senderUserid);
                note.setMsgGroup(senderUserid);
                note.setBugMeMode(2);
                note.setSelfieCheck(false);
                note.setSendState(0);
                note.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
                note.setReceiveTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
                DataAdapter adapter = new DataAdapter();
                adapter.open(false);
                adapter.createBotherMeNote(note);
                adapter.close();

                // Another call recorded on this instance during the wait takes over; this one then
                // leaves only its note.
                if (!XMPPTransfer.this.mNewCallRoomName.equals(roomName)) {
                    return;
                }
                XMPPTransfer.this.mNewCallRoomName = "";
                Intent intent = new Intent(App.getContext(), IncomingCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("roomName", roomName);
                intent.putExtra("userId", senderUserid);
                intent.putExtra("withVideo", !isAudioCall);
                // The screen is started directly when the phone is unlocked and the app is in the
                // foreground, or on systems before Android 8.
                if ((!App.isLocked() && App.isForeground()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    App.getContext().startActivity(intent);
                    return;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is created once, without sound but with lights and vibration; later
                // calls reuse it.
                if (notificationManager.getNotificationChannel("infrontOfLockscreen") == null) {
                    NotificationChannel channel = new NotificationChannel("infrontOfLockscreen", "ALARMO!", NotificationManager.IMPORTANCE_HIGH);
                    channel.setSound(null, null);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }
                // The nickname (field 30) is preferred, and the contact's regPhonenumber (field 3)
                // is used when it is empty.
                String callerName = XMPPTransfer.getStringFromContactDBbyUserid(senderUserid, 30);
                if (callerName == null || callerName.length() == 0) {
                    callerName = XMPPTransfer.getStringFromContactDBbyUserid(senderUserid, 3);
                }
                // The full-screen intent shows the call screen over the lock screen, and the
                // notification disappears after 40 seconds.
                Notification notification = new Notification.Builder(App.getContext(), "infrontOfLockscreen")
                        .setContentTitle(App.getContext().getString(R.string.app_name))
                        .setContentText("CALLING: " + callerName)
                        .setSmallIcon(R.drawable.g2c_shapeable)
                        .setFullScreenIntent(PendingIntent.getActivity(App.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setTimeoutAfter(40000L)
                        .setContentIntent(PendingIntent.getActivity(App.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE))
                        .build();
                notification.flags |= Notification.FLAG_INSISTENT;
                try {
                    notificationManager.notify(incomingCallNotificationId, notification);
                    // For 40 seconds, the same as the notification timeout, the room counts as
                    // current. A repeated call message for it then shows nothing, and a hang-up
                    // for it runs callEnded.
                    App.mVideoChatIsActive = true;
                    App.mCurrentRoomName = roomName;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            App.mCurrentRoomName = null;
                            App.mVideoChatIsActive = false;
                        }
                    }, 40000L);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /** The call has ended: the start times of the call screen are cleared on the main thread. */
    void callEnded() {
        // The reset is posted to the main thread, so it can be called from any listener thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                com.misatix.android.get2coin.webrtc.CallActivity.callStartedTimeMs = 0L;
                com.misatix.android.get2coin.webrtc.CallActivity.callStartTime = 0L;
            }
        });
    }

    /** The group's picture changed: it is fetched again, later when no connection is up yet. */
    void groupImageChanged(final String icon) {
        Runnable load = new Runnable() {
            @Override
            public void run() {
                XMPPTransfer.this.loadGroupImageFromNOS(icon);
            }
        };
        // The download always runs on a new thread. Without a connection it starts after 5
        // seconds, posted through the main looper, and is not tried again after that.
        if (App.XMPPGlobals.xmppIsConnected()) {
            new Thread(load).start();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            XMPPTransfer.this.loadGroupImageFromNOS(icon);
                        }
                    }).start();
                }
            }, 5000L);
        }
    }

    void rejectInvitation(final DataAdapter.BotherMeNoteInfo newNote) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The note expires one week from now
                Calendar calendar = Calendar.getInstance();
                // The rejection note expires seven days from now, shifted to server time.
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                long expireTime = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                DataAdapter adapter = new DataAdapter();
                adapter.open(false);
                DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, expireTime, -1);
                note.setText("getoff");
                note.setMsgTo(newNote.getMsgFrom());
                note.setMsgGroup(newNote.getMsgFrom());
                note.setBugMeMode(2);
                note.setSelfieCheck(false);
                // State 4 is stored first; SendGroupNote then sets state 1 and, for an id of 0 or
                // more, writes that back.
                note.setSendState(4);
                adapter.createBotherMeNote(note);
                adapter.close();
                // The new instance starts a connection in the background when none is up, and the
                // note stays queued until it is sent.
                new XMPPTransfer(true).SendGroupNote(note, newNote.getMsgFrom(), null);
            }
        }).start();
    }

    void showCoinApproved() {
        // Toasts must be shown on the main thread, so the message is posted there from whatever
        // thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String message = App.getContext().getString(R.string.coinApproved);
                Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    void showCashcoinOwnerChanged() {
        // Posted to the main thread like the coin-approved toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String message = App.getContext().getString(R.string.cashcoinOwnerChanged);
                Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
