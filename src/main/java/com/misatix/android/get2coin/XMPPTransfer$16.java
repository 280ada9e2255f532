package com.misatix.android.get2coin;

import java.util.Calendar;

/**
 * Answers a received note with a "getoff" note to its sender, storing it locally before sending.
 */
class XMPPTransfer$16 implements Runnable {
    final XMPPTransfer this$0;
    final DataAdapter.BotherMeNoteInfo val$newNote;

    XMPPTransfer$16(XMPPTransfer transfer, DataAdapter.BotherMeNoteInfo newNote) {
        this.this$0 = transfer;
        this.val$newNote = newNote;
    }

    @Override
    public void run() {
        // The note expires one week from now
        Calendar calendar = Calendar.getInstance();
        calendar.roll(Calendar.DAY_OF_YEAR, 7);
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        long expireTime = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        DataAdapter adapter = new DataAdapter();
        adapter.open(false);
        // The note expires about a week ahead in server time, with send state 4. The sender is
        // both recipient and group.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, expireTime, -1);
        note.setText("getoff");
        note.setMsgTo(this.val$newNote.getMsgFrom());
        note.setMsgGroup(this.val$newNote.getMsgFrom());
        note.setBugMeMode(2);
        note.setSelfieCheck(false);
        note.setSendState(4);
        adapter.createBotherMeNote(note);
        adapter.close();
        new XMPPTransfer(true).SendGroupNote(note, this.val$newNote.getMsgFrom(), null);
    }
}
