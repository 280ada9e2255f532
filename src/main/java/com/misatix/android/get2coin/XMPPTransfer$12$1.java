package com.misatix.android.get2coin;

import java.util.TimerTask;

class XMPPTransfer$12$1 extends TimerTask {
    final XMPPTransfer$12 this$1;

    XMPPTransfer$12$1(XMPPTransfer$12 outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        // Runs 40 s after the call notification, matching its timeout, and frees the active-call
        // state.
        App.mCurrentRoomName = null;
        App.mVideoChatIsActive = false;
    }
}
