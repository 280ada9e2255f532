/*
 * Handles the positive button of a dialog about a note offer, acting according to type. Type 0
 * sends an "offer accepted" admin message to the note's sender. If the note text holds ";b=1", it
 * rewrites that marker to ";acc=" plus the server-adjusted time in seconds and saves the note. Any
 * other type asks the coinage server for coins on a background thread, decrypts the reply, stores
 * a new note and starts a wallet transaction; on success it marks the original note accepted and
 * sends the new note to the chat partner, and type 1 also opens the description as a URL.
 * activity.buttonHandlingRunning is cleared once handling finishes, whether or not the transaction
 * worked.
 */
package com.misatix.android.get2coin;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.goterl.lazysodium.SodiumAndroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Keeps what the click needs when it fires: the owning activity, the mode, the offered note, the
 * currency code sent to the server and the amount.
 */
class OfferClickListener implements DialogInterface.OnClickListener {
    final ChatViewActivity activity;
    final int type;
    final DataAdapter.BotherMeNoteInfo info;
    final int currency;
    final long oAmount;

    OfferClickListener(ChatViewActivity _activity, int _type, DataAdapter.BotherMeNoteInfo _info, int _currency, long _oAmount) {
        activity = _activity; type = _type; info = _info; currency = _currency; oAmount = _oAmount;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (type == 0) {
            new XMPPTransfer(true).SendAdminXMPPMsg(info.getMsgSenderJid(), "offer accepted", info.getIdent(), false);
            if (info.getText().indexOf(";b=1") > 0) {  // mark the note as accepted
                DataAdapter oDB = new DataAdapter();
                oDB.open(false);
                // Local seconds shifted by the stored server offset; e.g. local 1000 with an
                // offset of 5 gives ";acc=1005".
                long timeStamp = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                info.setText(info.getText().replace(";b=1", String.format(";acc=%d", timeStamp)));
                oDB.updateBotherMeNote(info);
                oDB.close();
                App.updateCurrentActivity();
            }
            activity.buttonHandlingRunning = false;
        } else {
            // Everything after the first ";d=" is the description; it becomes the new note's
            // description and, for type 1, the URL to open.
            final int indexOfDescription = info.getText().indexOf(";d=");
            final String description = info.getText().substring(indexOfDescription + 3);
            SodiumAndroid lazySodium = new SodiumAndroid();
            // Hex for the 32-byte public key takes 64 characters plus the terminating zero
            // sodium_bin2hex writes; only the first 64 bytes go into the URL.
            byte[] hexPubKey = new byte[32 * 2 + 1];
            lazySodium.sodium_bin2hex(hexPubKey, hexPubKey.length, App.wallet.pubKey, 32);
            final String url = "https://payserver.example/coinage/pay.php?wallet=" + new String(hexPubKey, 0, 64) + "&currency=" + currency;
            // Network and database work runs off the UI thread; user feedback is posted back with
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The amount is sent as 8 big-endian bytes, e.g. 1 becomes 00 00 00 00 00 00
                    // 00 01, then combined with wallet data by dataPlusWallet4Coinage.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                    byteBuffer.order(ByteOrder.BIG_ENDIAN);
                    byteBuffer.putLong(oAmount);
                    byte[] data = byteBuffer.array();
                    data = App.wallet.dataPlusWallet4Coinage(data);

                    boolean transactionWorked = false;
                    try {
                        App.HttpsResponse result = Wallet.SendCoinageHttpsRequest(url, data);
                        if (result.statusCode == 200) {
                            // reply: 24-byte nonce followed by the encrypted box (16-byte MAC)
                            if (result.retData.length > 24 + 16) {
                                // The reply must be longer than nonce plus MAC, so at least one
                                // plaintext byte remains. crypto_box_open_easy returns 0 only if
                                // the box verifies with the coinage public key and this wallet's
                                // private key.
                                byte[] nonce = Arrays.copyOf(result.retData, 24);
                                byte[] laOM = Arrays.copyOfRange(result.retData, 24, result.retData.length);
                                byte[] retArray = new byte[laOM.length - 16];
                                if (lazySodium.crypto_box_open_easy(retArray, laOM, laOM.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                    // Plaintext layout: a 16-byte TAN, one COINSIZE coin, then
                                    // whole further coins collected into alOM; a trailing part
                                    // shorter than one coin is dropped. If COINSIZE were 100 and
                                    // there were 350 bytes, (350-16-100)/100 gives 2 extra coins,
                                    // at 116..216 and 216..316.
                                    byte[] TAN = Arrays.copyOfRange(retArray, 0, 16);
                                    byte[] COIN = Arrays.copyOfRange(retArray, 16, 16 + Wallet.COINSIZE);
                                    long timeStamp = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                                    ArrayList<byte[]> alOM = new ArrayList<>();
                                    for (int i = 0; i < (retArray.length - 16 - Wallet.COINSIZE) / Wallet.COINSIZE; i++)
                                        alOM.add(Arrays.copyOfRange(retArray, 16 + (i + 1) * Wallet.COINSIZE, 16 + (i + 2) * Wallet.COINSIZE));
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.add(Calendar.DAY_OF_YEAR, 7);  // one week life time
                                    // Both times are milliseconds, and the server offset is in
                                    // seconds, hence the factor 1000; expiry is seven calendar
                                    // days from now.
                                    long transactionStartedTimeStamp = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                    long transactionExpiresTimeStamp = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;

                                    DataAdapter oDB = new DataAdapter();
                                    DataAdapter.BotherMeNoteInfo offerInfo = new DataAdapter.BotherMeNoteInfo(65536, transactionStartedTimeStamp, transactionExpiresTimeStamp, -1);
                                    // The note text is the base64 of the TAN plus first coin, then
                                    // the ";b=1" marker that a later acceptance rewrites, then the
                                    // description.
                                    offerInfo.setText(Base64.encodeToString(Arrays.copyOf(retArray, 16 + Wallet.COINSIZE), Base64.NO_WRAP).trim() + ";b=1;d=" + description);
                                    offerInfo.setMsgTo(activity.mChatWith);
                                    offerInfo.setMsgGroup(activity.mChatWith);
                                    offerInfo.setBugMeMode(2);
                                    offerInfo.setSelfieCheck(false);
                                    offerInfo.setSendState(4);
                                    oDB.open(false);
                                    oDB.createBotherMeNote(offerInfo);
                                    oDB.close();
                                    App.updateCurrentActivity();

                                    transactionWorked = App.wallet.transactionStarted(2,
                                            TAN, null, alOM, null, null, offerInfo, description, Wallet.getCoinCurrency(COIN));
                                    // If the wallet cannot start the transaction, the note created
                                    // above is deleted again.
                                    if (!transactionWorked) {
                                        oDB.open(false);
                                        oDB.deleteBotherMeNote(offerInfo.getId());
                                        oDB.close();
                                    } else {
                                        if (info.getText().indexOf(";b=1") > 0) {  // mark the note as accepted
                                            oDB.open(false);
                                            info.setText(info.getText().replace(";b=1", String.format(";acc=%d", timeStamp)));
                                            oDB.updateBotherMeNote(info);
                                            oDB.close();
                                            App.updateCurrentActivity();
                                        }
                                        // The new note goes to the chat only after the transaction
                                        // has started.
                                        new XMPPTransfer(true).SendGroupNote(offerInfo, activity.mChatWith, null);
                                        if (type == 1) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(description));
                                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    activity.startActivity(intent);
                                                }
                                            });
                                        }
                                        // The flag is cleared before the early return, because the
                                        // clearing at the end of run is skipped.
                                        activity.buttonHandlingRunning = false;
                                        App.wallet.tryFinishingTransaction(false);
                                        return;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any thrown error ends here. A non-200 status or a failed decryption
                        // falls through without an exception, with transactionWorked still false.
                        transactionWorked = false;
                    }
                    // Reached only when the transaction did not start; the user gets a short
                    // toast.
                    if (!transactionWorked) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                    activity.buttonHandlingRunning = false;
                }
            }).start();
        }
    }
}
