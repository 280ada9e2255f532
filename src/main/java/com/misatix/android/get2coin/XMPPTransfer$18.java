package com.misatix.android.get2coin;

import android.widget.Toast;

class XMPPTransfer$18 implements Runnable {
    final XMPPTransfer this$0;

    XMPPTransfer$18(XMPPTransfer transfer) {
        this.this$0 = transfer;
    }

    @Override
    public void run() {
        String message = App.getContext().getString(R.string.cashcoinOwnerChanged);
        // Short toast telling the user a cash coin changed owner.
        Toast.makeText(App.getContext(), message, 0).show();
    }
}
