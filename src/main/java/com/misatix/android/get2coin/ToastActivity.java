package com.misatix.android.get2coin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Toasts, and message boxes that a worker thread shows and waits for: yes/no and a choice among
 * several answers. Only one message box is open at a time.
 */
public class ToastActivity extends Activity {

    private static final Object mBoxLock = new Object();
    private static CountDownLatch mAnswered;
    private static volatile int mChoice;

    /** codeOrDuration is an HTTP status (100 or more), shown with the message, or a toast duration. */
    public static void ShowToast(String msg, int codeOrDuration, String url) {
        if (url != null && !url.isEmpty())
            XMPPTransfer.writeToLogFile("ShowToast: " + msg + " (" + codeOrDuration + ") " + url);
        XMPPAlertActivity.ShowToast(codeOrDuration >= 100 ? msg + " (" + codeOrDuration + ")" : msg);
    }

    /** Writes the message with its code to the log file. */
    public static void SendLogToNos(String msg, int code) {
        XMPPTransfer.writeToLogFile("log " + code + ": " + msg, true);
    }

    /** Blocks until answered; 1 for yes, 0 for no. Not to be called on the main thread. */
    public static int YesNoMessageBox(String msg) {
        return showBox(new String[]{msg}, true);
    }

    /** "title;choice1;choice2…": blocks until a choice is made and gives its number, from 1; 0 when canceled. */
    public static int KeepChoiceMessageBox(String titleAndChoices, boolean cancelable) {
        return showBox(titleAndChoices.split(";"), cancelable);
    }

    private static int showBox(String[] texts, boolean cancelable) {
        synchronized (mBoxLock) {
            mAnswered = new CountDownLatch(1);
            mChoice = 0;
            Intent intent = new Intent(App.getContext(), ToastActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("texts", texts);
            intent.putExtra("yesNo", texts.length == 1);
            intent.putExtra("cancelable", cancelable);
            App.getContext().startActivity(intent);
            try {
                mAnswered.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return mChoice;
        }
    }

    private void answer(int choice) {
        mChoice = choice;
        if (mAnswered != null)
            mAnswered.countDown();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] texts = getIntent().getStringArrayExtra("texts");
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setCancelable(getIntent().getBooleanExtra("cancelable", true))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        answer(0);
                    }
                });
        if (getIntent().getBooleanExtra("yesNo", true)) {
            builder.setMessage(texts[0])
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            answer(1);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            answer(0);
                        }
                    });
        } else {
            builder.setTitle(texts[0]).setItems(Arrays.copyOfRange(texts, 1, texts.length), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    answer(which + 1);
                }
            });
        }
        AlertDialog dialog = builder.create();
        App.fixDlgStyle(dialog);
        dialog.show();
    }
}
