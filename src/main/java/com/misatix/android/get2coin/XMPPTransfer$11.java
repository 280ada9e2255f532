package com.misatix.android.get2coin;

/**
 * Checks that the number is still registered to this device; if not, it removes whichever own
 * number it was.
 */
class XMPPTransfer$11 implements Runnable {
    final XMPPTransfer this$0;
    final String val$deviceIdUnregistered;
    final String val$myAddNumber;
    final String val$myNumber;
    final String val$unRegNumber;

    XMPPTransfer$11(XMPPTransfer transfer, String unRegNumber, String deviceIdUnregistered, String myNumber, String myAddNumber) {
        this.this$0 = transfer;
        this.val$unRegNumber = unRegNumber;
        this.val$deviceIdUnregistered = deviceIdUnregistered;
        this.val$myNumber = myNumber;
        this.val$myAddNumber = myAddNumber;
    }

    @Override
    public void run() {
        String baseUrl = "https://www.app-backend.example/xmpp/is_phonenumber_registered_v2.php?phonenumber="
                + this.val$unRegNumber + "&deviceid=" + this.val$deviceIdUnregistered;
        // The full URL carries the access key; the logged baseUrl leaves it out.
        String url = baseUrl + "&accesskey=" + App.mDefaultAccesskey2 + "&vc=" + App.mVersionCode;
        // The access key is kept out of the log file
        XMPPTransfer.writeToLogFile("XMPPTransfer StartPhonenumberverification -> SendHttpsRequest("
                + baseUrl + "&vc=" + App.mVersionCode + ")\n");
        String response = XMPPPhonenumber.SendHttpsRequest(url, null, true);
        // Any response without this marker counts as deregistered.
        if (!response.contains("registered_for_this_device")) {
            // For the main number, the connection is closed and the stored credentials are blanked
            // before the number is deleted. The wallet hint is added only when a balance remains.
            if (this.val$unRegNumber.equals(this.val$myNumber)) {
                XMPPTransfer.CloseConnection(this.val$unRegNumber);
                App.XMPPGlobals.setMyXmppJid("");
                App.XMPPGlobals.setMyXmppPW("");
                App.XMPPGlobals.setMyXmppUserid("");
                XMPPPhonenumber.DeletePhonenumber(false, false);
                String message = this.val$unRegNumber + "\n"
                        + App.getContext().getResources().getString(R.string.numberDeregisteredByOther);
                Wallet wallet = App.wallet;
                if (wallet != null && (wallet.getTotal() > 0L || App.wallet.getCashTotal() > 0L)) {
                    message = message + "\n" + App.getContext().getResources().getString(R.string.saveYourWallet);
                }
                XMPPAlertActivity.ShowAlert(message, false);
            } else if (this.val$myAddNumber.length() > 0 && this.val$unRegNumber.equals(this.val$myAddNumber)) {
                XMPPPhonenumber.DeleteAdditionalPhonenumber(false);
            }
        }
    }
}
