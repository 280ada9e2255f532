package com.misatix.android.get2coin;

class XMPPTransfer$15 implements Runnable {
    final XMPPTransfer this$0;
    final String val$icon;

    XMPPTransfer$15(XMPPTransfer transfer, String icon) {
        this.this$0 = transfer;
        this.val$icon = icon;
    }

    @Override
    public void run() {
        String icon = this.val$icon;
        // Runnable wrapper so the group image load can be posted or run elsewhere.
        this.this$0.loadGroupImageFromNOS(icon);
    }
}
