/*
 * Stores notes in one SQLite table through a SQLiteOpenHelper that all instances share.
 * BotherMeNoteInfo is the in-memory row, and toValues() and createBotherMeNoteInfoFromCursor()
 * convert it each way over the same columns. A caller constructs an adapter, calls open() before
 * any query or write, and calls close() afterwards, which only drops that adapter's reference.
 * Files that belong to a note sit in the app's files directory and are named after its row id. The
 * drawing file is parsed into Path strokes.
 */
package com.misatix.android.get2coin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Path;

import java.io.File;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The notes ("BotherMe" notes) database: chat notes, payment and offer notes, call notes and
 * calendar notes, with the files that belong to them (photos, previews, drawings, sheets).
 */
public class DataAdapter {

    static final String DATABASE_NAME = "bothermenotes.db";
    /**
     * onUpgrade does nothing, so raising this number would keep the old table and its rows
     * unchanged.
     */
    static final int DATABASE_VERSION = 1;
    static final String TABLE = "notes";

    /**
     * The order here does not matter for reading, because createBotherMeNoteInfoFromCursor looks
     * up each column by name; every name, though, must exist in the table.
     */
    static final String[] COLUMNS = {"_id", "type", "sentTime", "remindTime", "sheetType", "roomName",
            "text", "msgTo", "msgFrom", "msgGroup", "msgSenderJid", "ident", "bugMeMode", "selfieCheck",
            "sendState", "receiveTime", "hue", "solidColor", "targetSaturation", "creationTime"};

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column is NOT NULL, with a default that matches the field defaults in
            // BotherMeNoteInfo. A note whose string field was set to null would therefore fail the
            // constraint when inserted or updated.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL DEFAULT 0,"
                    + " sentTime INTEGER NOT NULL DEFAULT 0, remindTime INTEGER NOT NULL DEFAULT 0,"
                    + " sheetType INTEGER NOT NULL DEFAULT -1, roomName TEXT NOT NULL DEFAULT '', text TEXT NOT NULL DEFAULT '',"
                    + " msgTo TEXT NOT NULL DEFAULT '', msgFrom TEXT NOT NULL DEFAULT '', msgGroup TEXT NOT NULL DEFAULT '',"
                    + " msgSenderJid TEXT NOT NULL DEFAULT '', ident TEXT NOT NULL DEFAULT '',"
                    + " bugMeMode INTEGER NOT NULL DEFAULT 0, selfieCheck INTEGER NOT NULL DEFAULT 0,"
                    + " sendState INTEGER NOT NULL DEFAULT 0, receiveTime INTEGER NOT NULL DEFAULT 0,"
                    + " hue INTEGER NOT NULL DEFAULT 0, solidColor INTEGER NOT NULL DEFAULT 0,"
                    + " targetSaturation INTEGER NOT NULL DEFAULT 0, creationTime INTEGER NOT NULL DEFAULT 0)");
            // This index serves the chat view's "msgGroup = ?" query; the one below serves lookups
            // by ident.
            db.execSQL("CREATE INDEX notes_msgGroup ON " + TABLE + " (msgGroup)");
            db.execSQL("CREATE INDEX notes_ident ON " + TABLE + " (ident)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The helper is static and shared by all adapters; mDb belongs to each adapter and is null
     * until open().
     */
    private static DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * A note. The type is a set of bits: 2 photo, 4 audio, 8 video, 16 location, 32 drawing,
     * 128 calendar event, 256 call, 512 file transfer, 0x10000 payment, 0x20000 payment request
     * (file offer), 0x40000 cash, 0x80000 file order, 0x100000 service request, 0x200000 service
     * response. Times are milliseconds in server time.
     */
    public static class BotherMeNoteInfo {
        /**
         * The id stays -1 until createBotherMeNote stores the new row id.
         */
        private long id = -1;
        private int type;
        private long sentTime;
        private long remindTime;
        private int sheetType = -1;
        private String roomName = "";
        private String text = "";
        private String msgTo = "";
        private String msgFrom = "";
        private String msgGroup = "";
        private String msgSenderJid = "";
        private String ident = "";
        private int bugMeMode;
        private boolean selfieCheck;
        private int sendState;
        private long receiveTime;
        private int hue;
        private boolean solidColor;
        private int targetSaturation;
        private long creationTime;

        public BotherMeNoteInfo() {
        }

        /**
         * The creation time starts out equal to the sent time; getAgeInDays counts from it.
         */
        public BotherMeNoteInfo(int type, long sentTime, long remindTime, int sheetType) {
            this.type = type;
            this.sentTime = sentTime;
            this.remindTime = remindTime;
            this.sheetType = sheetType;
            this.creationTime = sentTime;
        }

        public BotherMeNoteInfo(int type, long sentTime, long remindTime, int sheetType, String roomName) {
            this(type, sentTime, remindTime, sheetType);
            this.roomName = roomName;
        }

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public int getType() { return type; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public String getMsgTo() { return msgTo; }
        public void setMsgTo(String msgTo) { this.msgTo = msgTo; }
        public String getMsgFrom() { return msgFrom; }
        public void setMsgFrom(String msgFrom) { this.msgFrom = msgFrom; }
        public String getMsgGroup() { return msgGroup; }
        public void setMsgGroup(String msgGroup) { this.msgGroup = msgGroup; }
        public String getMsgSenderJid() { return msgSenderJid; }
        public void setMsgSenderJid(String msgSenderJid) { this.msgSenderJid = msgSenderJid; }
        public String getIdent() { return ident; }
        public void setIdent(String ident) { this.ident = ident; }
        public String getRoomName() { return roomName; }
        public long getSentTime() { return sentTime; }
        public void setSentTime(long sentTime) { this.sentTime = sentTime; }
        public long getRemindTime() { return remindTime; }
        public long getReceiveTime() { return receiveTime; }
        public void setReceiveTime(long receiveTime) { this.receiveTime = receiveTime; }
        public int getSendState() { return sendState; }
        public void setSendState(int sendState) { this.sendState = sendState; }
        public int getBugMeMode() { return bugMeMode; }
        public void setBugMeMode(int bugMeMode) { this.bugMeMode = bugMeMode; }
        public void setSelfieCheck(boolean selfieCheck) { this.selfieCheck = selfieCheck; }
        public int getSheetType() { return sheetType; }
        public int getHueValue() { return hue; }
        public void setHueValue(int hue) { this.hue = hue; }
        public boolean isSolidColor() { return solidColor; }
        public void setSolidColor(boolean solidColor) { this.solidColor = solidColor; }
        public int getTargetSaturation() { return targetSaturation; }
        public void setTargetSaturation(int targetSaturation) { this.targetSaturation = targetSaturation; }
        public void setCreationTime(long creationTime) { this.creationTime = creationTime; }

        /** Whole days since the note was created. */
        public long getAgeInDays() {
            return (System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000 - creationTime) / 86400000L;
        }

        /**
         * Each check tests one bit of type, so a note can have several at once; for example, type
         * 2|16 is both a photo and a location.
         */
        public boolean hasPhoto() { return (type & 2) != 0; }
        public boolean hasAudio() { return (type & 4) != 0; }
        public boolean hasVideo() { return (type & 8) != 0; }
        public boolean hasLocation() { return (type & 16) != 0; }
        public boolean hasDrawing() { return (type & 32) != 0; }
        public boolean hasEvent() { return (type & 128) != 0; }
        public boolean isFileTransfer() { return (type & 512) != 0; }
        public boolean isPayment() { return (type & 0x10000) != 0; }
        public boolean isFileOffer() { return (type & 0x20000) != 0; }
        public boolean isFileOrder() { return (type & 0x80000) != 0; }
        public boolean isServiceRequest() { return (type & 0x100000) != 0; }
        public boolean isServiceResponse() { return (type & 0x200000) != 0; }
        public boolean hasSelfieCheckSet() { return selfieCheck; }

        /**
         * _id is left out, so insert lets SQLite assign it and update never changes it.
         */
        ContentValues toValues() {
            ContentValues v = new ContentValues();
            v.put("type", type);
            v.put("sentTime", sentTime);
            v.put("remindTime", remindTime);
            v.put("sheetType", sheetType);
            v.put("roomName", roomName);
            v.put("text", text);
            v.put("msgTo", msgTo);
            v.put("msgFrom", msgFrom);
            v.put("msgGroup", msgGroup);
            v.put("msgSenderJid", msgSenderJid);
            v.put("ident", ident);
            v.put("bugMeMode", bugMeMode);
            // Booleans are stored as 0 or 1 and read back as != 0.
            v.put("selfieCheck", selfieCheck ? 1 : 0);
            v.put("sendState", sendState);
            v.put("receiveTime", receiveTime);
            v.put("hue", hue);
            v.put("solidColor", solidColor ? 1 : 0);
            v.put("targetSaturation", targetSaturation);
            v.put("creationTime", creationTime);
            return v;
        }
    }

    /**
     * The context the shared helper was built with; it is compared with App.getContext() in the
     * constructor.
     */
    private static Context mDbHelperContext;

    /** One helper per application instance. */
    public DataAdapter() {
        // Locking on the class keeps two threads that construct adapters at the same moment from
        // both creating a helper.
        synchronized (DataAdapter.class) {
            // The helper is rebuilt only when none exists or App.getContext() returns a different
            // object from the one it was built with.
            if (mDbHelper == null || mDbHelperContext != App.getContext()) {
                mDbHelper = new DatabaseHelper(App.getContext());
                mDbHelperContext = App.getContext();
            }
        }
    }

    public void open(boolean readOnly) {
        // The helper creates the table through onCreate on first use; the readable database it
        // hands back is normally the same writable connection.
        mDb = readOnly ? mDbHelper.getReadableDatabase() : mDbHelper.getWritableDatabase();
    }

    /** The helper keeps one shared connection for all adapters, so closing only forgets it here. */
    public void close() {
        // After this call, any query or write on this adapter throws a NullPointerException until
        // open() is called again.
        mDb = null;
    }

    /**
     * The cursor must hold every column in COLUMNS, for example from a query that uses COLUMNS. A
     * missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static BotherMeNoteInfo createBotherMeNoteInfoFromCursor(Cursor c) {
        BotherMeNoteInfo n = new BotherMeNoteInfo(c.getInt(c.getColumnIndexOrThrow("type")),
                c.getLong(c.getColumnIndexOrThrow("sentTime")), c.getLong(c.getColumnIndexOrThrow("remindTime")),
                c.getInt(c.getColumnIndexOrThrow("sheetType")), c.getString(c.getColumnIndexOrThrow("roomName")));
        // These fields are set directly because several have no setter, and so the id read from
        // the row overrides the -1 default.
        n.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        n.text = c.getString(c.getColumnIndexOrThrow("text"));
        n.msgTo = c.getString(c.getColumnIndexOrThrow("msgTo"));
        n.msgFrom = c.getString(c.getColumnIndexOrThrow("msgFrom"));
        n.msgGroup = c.getString(c.getColumnIndexOrThrow("msgGroup"));
        n.msgSenderJid = c.getString(c.getColumnIndexOrThrow("msgSenderJid"));
        n.ident = c.getString(c.getColumnIndexOrThrow("ident"));
        n.bugMeMode = c.getInt(c.getColumnIndexOrThrow("bugMeMode"));
        n.selfieCheck = c.getInt(c.getColumnIndexOrThrow("selfieCheck")) != 0;
        n.sendState = c.getInt(c.getColumnIndexOrThrow("sendState"));
        n.receiveTime = c.getLong(c.getColumnIndexOrThrow("receiveTime"));
        n.hue = c.getInt(c.getColumnIndexOrThrow("hue"));
        n.solidColor = c.getInt(c.getColumnIndexOrThrow("solidColor")) != 0;
        n.targetSaturation = c.getInt(c.getColumnIndexOrThrow("targetSaturation"));
        n.creationTime = c.getLong(c.getColumnIndexOrThrow("creationTime"));
        return n;
    }

    /** Inserts the note and stores its new row id in it. */
    public long createBotherMeNote(BotherMeNoteInfo info) {
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves the note with id
        // -1, the same as an unsaved one.
        long id = mDb.insert(TABLE, null, info.toValues());
        info.setId(id);
        return id;
    }

    public boolean updateBotherMeNote(BotherMeNoteInfo info) {
        // Returns true when at least one row changed; a note that still has id -1 matches no row.
        return mDb.update(TABLE, info.toValues(), "_id = ?", new String[]{String.valueOf(info.getId())}) > 0;
    }

    public boolean deleteBotherMeNote(long id) {
        // Only the row is removed; the note's photo, preview, drawing and sheet files stay on
        // disk.
        return mDb.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public BotherMeNoteInfo fetchBotherMeNote(long id) {
        return fetchOne("_id = ?", new String[]{String.valueOf(id)});
    }

    /** The first note that matches the where clause with its arguments, or null. */
    public BotherMeNoteInfo fetchBotherMeNote(String where, String... args) {
        return fetchOne(where, args);
    }

    private BotherMeNoteInfo fetchOne(String where, String[] args) {
        // Orders by _id with a limit of "1", so when several rows match, the one with the lowest
        // id is returned.
        Cursor c = mDb.query(TABLE, COLUMNS, where, args, null, null, "_id", "1");
        try {
            // The finally block closes the cursor even when reading the row throws.
            return c.moveToFirst() ? createBotherMeNoteInfoFromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The where clause takes no arguments, so any values have to be written into it by the caller.
     * The caller also has to close the returned cursor.
     */
    public Cursor fetchAllBotherMeNotes(String where, String orderBy) {
        return mDb.query(TABLE, COLUMNS, where, null, null, null, orderBy);
    }

    /**
     * Results are sorted by sentTime, ascending; the caller closes the returned cursor.
     */
    public Cursor fetchAllBotherMeNotesWhere(String where, String... args) {
        return mDb.query(TABLE, COLUMNS, where, args, null, null, "sentTime");
    }

    public File getFileStreamPath(String name) {
        return App.getContext().getFileStreamPath(name);
    }

    /**
     * For example, id 12 gives "note12.dat"; the preview and drawing names below follow the same
     * pattern with a suffix.
     */
    public static String getPhotoFileName(long id) {
        return "note" + id + ".dat";
    }

    public static String getPreviewFileName(long id) {
        return "note" + id + "_preview.dat";
    }

    static String getDrawingFileName(long id) {
        return "note" + id + "_drawing.dat";
    }

    /** The drawing of a note: one line of "x,y" points per stroke; empty when the note has none. */
    public ArrayList<Path> getPathsFromDrawingFile(long id) {
        // A note with no drawing file gets an empty list, not null.
        ArrayList<Path> paths = new ArrayList<>();
        File f = getFileStreamPath(getDrawingFileName(id));
        if (!f.exists())
            return paths;
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = in.readLine()) != null) {
                Path path = new Path();
                boolean first = true;
                // Points are separated by single spaces. Repeated spaces give empty tokens, which
                // the length check below skips.
                for (String point : line.trim().split(" ")) {
                    String[] xy = point.split(",");
                    if (xy.length != 2)
                        continue;
                    float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                    // The first valid point of a line starts the stroke; each later point adds a
                    // segment to it.
                    if (first)
                        path.moveTo(x, y);
                    else
                        path.lineTo(x, y);
                    first = false;
                }
                // A line with no valid points still adds an empty Path.
                paths.add(path);
            }
        } catch (IOException | NumberFormatException e) {
            // an unreadable drawing shows as far as it was read
        }
        return paths;
    }

    public FileOutputStream openSheetFileOutput(long id) throws FileNotFoundException {
        // MODE_PRIVATE replaces any sheet already stored for this id; for example, id 12 writes
        // "note12_sheet.png". The caller must close the stream.
        return App.getContext().openFileOutput("note" + id + "_sheet.png", Context.MODE_PRIVATE);
    }
}
