/*
 * Shows one chat's notes from the notes database, lets the user send a new text note, and opens a
 * dialog for tapped received offers. update() rebuilds mNotes and the list adapter together on the
 * UI thread, so a list position picks the same note in both. onSend stores the note before
 * anything else, then sends it on a worker thread and refreshes the list again. onNoteClick reads
 * the currency and amount out of the note's text and hands them to OfferClickListener;
 * buttonHandlingRunning keeps a second dialog from opening over the first.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The chat with a contact or a group (extra EXTRA_CHAT_WITH): its notes, and a new note to send.
 * A received offer (";b=1") is accepted, or paid when it is a payment request, by a tap on it.
 */
public class ChatViewActivity extends AppCompatActivity {

    /** The userid of the contact, or the id of the group, of this chat. */
    public String mChatWith = "";
    /** Set while a button's action runs, so that a second tap waits for it. */
    public volatile boolean buttonHandlingRunning = false;

    /**
     * Holds the same notes in the same order as the adapter's strings, so a tapped position
     * indexes both; update() is the only place that changes either, and it does so on the UI
     * thread.
     */
    final List<DataAdapter.BotherMeNoteInfo> mNotes = new ArrayList<>();
    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mChatWith = getIntent().getStringExtra("EXTRA_CHAT_WITH");
        if (mChatWith == null)
            mChatWith = "";
        // The contact lookup gets at most the first 32 characters of the chat id; a longer id is
        // cut to that length first. When no name comes back, the title falls back to the app name.
        String name = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith.length() > 32 ? mChatWith.substring(0, 32) : mChatWith, 2);
        setTitle(name == null || name.isEmpty() ? getString(R.string.app_name) : name);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This works only because update() fills mNotes and the adapter in step.
                onNoteClick(mNotes.get(position));
            }
        });
        // Fills the list once at start; later refreshes come from onSend and from any thread that
        // calls update().
        update();
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    /** Shows the chat's notes again; may be called from any thread. */
    public void update() {
        // The body changes the adapter, so it is posted to the UI thread; this lets the sending
        // thread in onSend call update() safely.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNotes.clear();
                mAdapter.clear();
                DataAdapter da = new DataAdapter();
                // The cursor comes back ordered by sentTime ascending, so the list runs from
                // oldest to newest.
                da.open(true);
                Cursor c = da.fetchAllBotherMeNotesWhere("msgGroup = ?", mChatWith);
                while (c.moveToNext()) {
                    DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);
                    mNotes.add(note);
                    // A note with a nonzero receiveTime came from someone else and gets "«"; a
                    // note written here keeps receiveTime 0 and gets "»".
                    mAdapter.add((note.getReceiveTime() > 0 ? "« " : "» ") + App.textFromNote(note));
                }
                // The cursor is closed; da.close() only drops the adapter's reference, and the
                // shared connection stays open.
                c.close();
                da.close();
            }
        });
    }

    /** A new note, valid for a week, sent to the chat. */
    public void onSend(View v) {
        EditText input = findViewById(R.id.input);
        String text = input.getText().toString().trim();
        if (text.isEmpty())
            return;
        Calendar calendar = Calendar.getInstance();
        // The note's remind time is set a week ahead; for example, a note sent at day 100 gets a
        // remind time at day 107.
        calendar.add(Calendar.DAY_OF_YEAR, 7);
        // The offset is in seconds, so it is scaled to milliseconds to turn local time into server
        // time; an offset of 5 adds 5000 ms.
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
        final DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now,
                calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000, -1);
        note.setText(text);
        note.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
        note.setMsgTo(mChatWith);
        note.setMsgGroup(mChatWith);
        note.setSendState(4);
        note.setIdent(XMPPTransfer.getNewIdent());
        DataAdapter da = new DataAdapter();
        da.open(false);
        // The note is inserted before it is sent, so it shows at once and already has its row id
        // when the worker thread uses it.
        da.createBotherMeNote(note);
        da.close();
        input.setText("");
        update();
        // The network send stays off the UI thread; update() runs again after SendGroupNote
        // returns so the list shows the database as the send left it.
        new Thread(new Runnable() {
            public void run() {
                new XMPPTransfer(true).SendGroupNote(note, mChatWith, null);
                update();
            }
        }, "sendNote").start();
    }

    /** A received open offer: a payment request is paid (its ";cur=" and ";cdo=" amount), any other offer accepted. */
    void onNoteClick(DataAdapter.BotherMeNoteInfo note) {
        // Only received notes whose text contains ";b=1" react. Taps that come while a dialog is
        // still open are ignored.
        if (buttonHandlingRunning || note.getReceiveTime() == 0 || !note.getText().contains(";b=1"))
            return;
        int currency = 0;
        long amount = 0;
        String text = note.getText();
        // The value runs from just after ";cur=" up to the next ';', so the field has to be
        // followed by a ';' in the text. For example, "...;cur=1;..." gives currency 1.
        if (text.contains(";cur="))
            currency = Integer.parseInt(text.substring(text.indexOf(";cur=") + 5, text.indexOf(';', text.indexOf(";cur=") + 5)));
        if (text.contains(";cdo=")) {
            long cents = Long.parseLong(text.substring(text.indexOf(";cdo=") + 5, text.indexOf(';', text.indexOf(";cdo=") + 5)));
            // For currency 0, the amount is cents * 1e10 / btcRate; for example, 250 cents at a
            // rate of 50000 gives 50,000,000. Any other currency uses cents * 10000, so 250 gives
            // 2,500,000.
            amount = currency == 0 ? (long) (cents * 1e10 / App.btcRate) : (long) (cents * 10000.0);
        }
        // Only a note with the payment-request bit and a positive amount gets "pay now" and
        // listener mode 2. Every other case gets OK and mode 0.
        boolean pay = note.isFileOffer() && amount > 0;
        // The flag is set before the dialog is shown. Here it is cleared only by the cancel button
        // or by dismissing the dialog.
        buttonHandlingRunning = true;
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(App.textFromNote(note) + "\n" + text.substring(text.indexOf(";d=") + 3))
                .setPositiveButton(pay ? R.string.payNow : android.R.string.ok, new OfferClickListener(this, pay ? 2 : 0, note, currency, amount))
                .setNegativeButton(android.R.string.cancel, (d, which) -> buttonHandlingRunning = false)
                .setOnCancelListener(d -> buttonHandlingRunning = false)
                .create();
        dlg.show();
        // The style fix runs after show(), because the dialog's views are created by show().
        App.fixDlgStyle(dlg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
