package com.misatix.android.get2coin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The chat with a contact or a group (extra EXTRA_CHAT_WITH): its notes, and a new note to send.
 */
public class ChatViewActivity extends AppCompatActivity {

    /** The userid of the contact, or the id of the group, of this chat. */
    public String mChatWith = "";
    /** Set while a button's action runs, so that a second tap waits for it. */
    public volatile boolean buttonHandlingRunning = false;

    /** Shows the chat's notes again; may be called from any thread. */
    public void update() {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 9");
    }
}
