/*
 * The screen gathers a contact from ContactPickerActivity and an amount, then builds a note,
 * stores it and sends it on. onSend reads mContact, mCurrency and mIsRequest. Without a chosen
 * contact it stops at a toast. A request goes out over XMPP on a worker thread. A payment is
 * handed to the wallet by the note's ident.
 */
package com.misatix.android.get2coin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Sends a payment to a contact, or requests one from him (extra isRequest), in the wallet's
 * currency (extra currency). The amount is entered in dollars. A payment is paid at once through
 * the wallet (Wallet.initiatePayment), which sends the contact the payment note; a request is a
 * payment-request note that the contact can pay from his chat.
 */
public class RequestPaymentActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to tell the picker's reply apart.
     */
    static final int PICK_CONTACT = 4711;

    private int mCurrency;
    private boolean mIsRequest;
    /** userid, name and phone of the chosen contact */
    private String[] mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without the extra the currency is 0.
        mCurrency = getIntent().getIntExtra("currency", 0);
        mIsRequest = getIntent().getBooleanExtra("isRequest", false);
        ((TextView) findViewById(R.id.title)).setText(mIsRequest ? R.string.paymentRequest : R.string.sendPayment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered again each time the screen comes to the front.
        App.setCurrentActivity(this);
    }

    public void onChooseContact(View v) {
        Intent intent = new Intent(this, ContactPickerActivity.class);
        // The picker offers neither groups nor the user's own entry.
        intent.putExtra("allow_groups", false);
        intent.putExtra("allow_myself", false);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_CONTACT && resultCode == RESULT_OK && data != null) {
            String[] contact = data.getStringArrayExtra("contact_data");
            // Only a reply with at least three entries and a 32-character userid is taken;
            // otherwise the contact chosen earlier stays.
            if (contact != null && contact.length >= 3 && contact[0] != null && contact[0].length() == 32) {
                mContact = contact;
                ((Button) findViewById(R.id.contact)).setText(contact[1].isEmpty() ? contact[2] : contact[1]);
            } else
                Toast.makeText(this, R.string.chooseValidContact, Toast.LENGTH_SHORT).show();
        }
    }

    /** The note is valid for a week; its text carries the currency and the amount in cents. */
    public void onSend(View v) {
        long cents;
        try {
            // A comma is read as the decimal point, so "12,5" parses as 12.5.
            String amount = ((EditText) findViewById(R.id.amount)).getText().toString().replace(',', '.');
            // Rounded to whole cents: "12.345" gives 1234.5, which rounds to 1235.
            cents = Math.round(Double.parseDouble(amount) * 100);
        } catch (NumberFormatException e) {
            // An unparseable amount becomes 0, so the check below refuses it.
            cents = 0;
        }
        if (cents <= 0) {
            Toast.makeText(this, R.string.amountTooSmall, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mContact == null) {
            Toast.makeText(this, R.string.chooseValidContact, Toast.LENGTH_SHORT).show();
            return;
        }
        // Payments wait until the wallet has nothing pending; requests go through.
        if (!mIsRequest && App.wallet.pending_type > 0) {
            Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }
        // Semicolons separate the note's fields, so they are taken out of the user's text.
        String description = ((EditText) findViewById(R.id.description)).getText().toString().replace(";", ",");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 7);
        // The offset to the server's clock is in seconds, so it is scaled to milliseconds for both
        // the start and the expiry.
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
        // Requests carry the flag 0x20000 and payments 0.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(mIsRequest ? 0x20000 : 0, now,
                calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000, -1);
        // Currency 1, 1235 cents, a request and "lunch" give ";cur=1;cdo=1235;b=1;d=lunch".
        note.setText(";cur=" + mCurrency + ";cdo=" + cents + ";" + (mIsRequest ? "b=1;" : "") + "d=" + description);
        // Recipient and group are both the contact's userid.
        note.setMsgTo(mContact[0]);
        note.setMsgGroup(mContact[0]);
        note.setBugMeMode(2);
        note.setSelfieCheck(false);
        note.setSendState(4);
        note.setIdent(XMPPTransfer.getNewIdent());
        DataAdapter da = new DataAdapter();
        // The note is stored before either branch below uses it.
        da.open(false);
        da.createBotherMeNote(note);
        da.close();
        if (mIsRequest) {
            final DataAdapter.BotherMeNoteInfo request = note;
            // The network send runs off the main thread; the screen closes without waiting for it.
            new Thread(new Runnable() {
                public void run() {
                    new XMPPTransfer(true).SendGroupNote(request, request.getMsgGroup(), null);
                }
            }).start();
        } else
            App.wallet.initiatePayment(note.getIdent());
        // OK means the note was stored and handed on, not that it was delivered or paid.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
