package com.misatix.android.get2coin;

import com.misatix.android.get2coin.webrtc.CallActivity;

class XMPPTransfer$13 implements Runnable {
    final XMPPTransfer this$0;

    XMPPTransfer$13(XMPPTransfer transfer) {
        this.this$0 = transfer;
    }

    @Override
    public void run() {
        // Zeroes both call start timestamps of CallActivity.
        CallActivity.callStartedTimeMs = 0L;
        CallActivity.callStartTime = 0L;
    }
}
