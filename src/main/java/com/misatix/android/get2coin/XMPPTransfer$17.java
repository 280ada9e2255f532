package com.misatix.android.get2coin;

import android.widget.Toast;

class XMPPTransfer$17 implements Runnable {
    final XMPPTransfer this$0;

    XMPPTransfer$17(XMPPTransfer transfer) {
        this.this$0 = transfer;
    }

    @Override
    public void run() {
        String message = App.getContext().getString(R.string.coinApproved);
        // Short toast telling the user a coin was approved.
        Toast.makeText(App.getContext(), message, 0).show();
    }
}
