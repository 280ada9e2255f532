package com.misatix.android.get2coin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Single on-screen progress window driven by static state. Worker threads set the values through
 * the static methods, and the activity redraws them on the main thread. mThisInstance holds the
 * live activity, or null while none exists.
 */
public class ProgressActivity extends Activity {

    public static ProgressActivity mThisInstance = null;
    private static volatile DoubleProgressDialog mProgressDlg = null; // ProgressDlg
    public static boolean mProgressCanceled = false; // Bit which indicates that the progress dialog was canceled by the operator
    public static boolean mProgressPaused = false;
    public static boolean mProgressResumed = false;
    public static boolean mProgressHidden = false;
    private static long mMaxProgress = 0; /* Maximum value for progressing */
    private static long mProgress = 0;    /* Actual progress */
    private static long mSecondaryMaxProgress = 0; /* Maximum value for secondary progressing */
    private static long mSecondaryProgress = 0;    /* Actual secondary progress */
    private static String mMessage;  /* Message to be displayed on progress ui */
    private static boolean mIsPleaseWaitProgress = false;  /* Flag used to decide whether the progress window should display complex or simple message */
    private static boolean mIsSyncContactsProgress = false;  /* Flag used to decide whether the progress window should display the contacts update title */
    private static boolean mShowCancelButton;  /* Flag used to decide whether the progress window should display Cancel button */
    private static boolean mShowHideButton = false;
    private static boolean mShowPauseResumeButtons = false;
    /**
     * Set before startActivity and cleared in onCreate, so repeated showProgress calls made before
     * the activity exists launch it only once.
     */
    static boolean starting = false;  /* Guards against starting the activity twice via Intent */

    void updateProgress(){
        Handler h = new Handler(Looper.getMainLooper());
        h.post(progressFromExtern);
    }

    /* Updates the progress dialog on the UI thread */
    private Runnable progressFromExtern = new Runnable() {

        public void run() {
            // stopProgress stores -1 as progress, which closes the activity; onDestroy then
            // dismisses the dialog.
            if (mProgress < 0) {
                finish();
                return;
            }
            /* A cancelable progress that was canceled closes the activity */
            if (!mIsSyncContactsProgress && !mIsPleaseWaitProgress  &&
                    mProgressCanceled) {
                finish();
                return;
            }

            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                // The dialog is indeterminate exactly when max is 0, and switching between the two
                // modes needs a new dialog object.
                if (mProgressDlg.isIndeterminate() != (mMaxProgress == 0)) {
                    /* Progress mode must be switched, keep mProgressDlg == null
                       to make a new dialog object */
                    try {
                        mProgressDlg.dismiss();
                    } catch (Exception ignored) {}
                    mProgressDlg = null;
                }
            }
            /* If progress dialog wasn't yet created then do it */
            if (mProgressDlg == null) {
                mProgressDlg = new DoubleProgressDialog(ProgressActivity.this,R.style.MyAlertDialogTheme);
                if (mIsSyncContactsProgress)
                    mProgressDlg.setTitle(R.string.pleaseWaitWhileUpdatingContacts); /* Contacts info update */
                else if (mIsPleaseWaitProgress)
                    mProgressDlg.setTitle(R.string.pleaseWait); /* Simple message */
                else
                    mProgressDlg.setTitle(R.string.fileTransferProgress); /* File recipient progress */

                // The dialog itself ignores back and outside touches; cancelling goes through the
                // Cancel button or the activity's onKeyDown.
                mProgressDlg.setCancelable(false); /* Disable back key button for this progress dialog */
                mProgressDlg.setCanceledOnTouchOutside(false);
                if (mShowCancelButton){
                    mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mProgressCanceled = true;
                            finish();
                        }
                    });
                    mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mProgressCanceled = true;
                            finish();
                        }
                    });
                }
            }
            // Hiding sets mProgressHidden, after which showProgress keeps storing values but stops
            // showing them until reshowHiddenProgress.
            if (mShowHideButton && !App.mOmegaFileTransferIsRunning) {
                mProgressDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.hideprogress), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressHidden = true;
                        finish();
                    }
                });
            }
            if (mShowPauseResumeButtons) {
                // The button only raises flags. Neither flag is cleared in this handler; in this
                // class only reset() clears them.
                mProgressDlg.setButton(DialogInterface.BUTTON_NEUTRAL, mProgressPaused?getString(R.string.resume):getString(R.string.pause), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mProgressPaused)
                            mProgressResumed = true;
                        else
                            mProgressPaused = true;
                    }
                });
            }

            if (mShowPauseResumeButtons) {
                // Relabel on every update so the text follows mProgressPaused.
                TextView b = mProgressDlg.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (b != null) {
                    if (mProgressPaused)
                        b.setText(getString(R.string.resume));
                    else
                        b.setText(getString(R.string.pause));
                }
            }

            /* If static variable is different than dialog's one, then change value */
            long max=mMaxProgress;
            long pro=mProgress;
            long max2=mSecondaryMaxProgress;
            long pro2=mSecondaryProgress;
            // Values above Integer.MAX_VALUE are divided by 10 until they fit, and the factor is
            // passed with the max. Example: max 5,000,000,000 becomes 500,000,000 with shift 10,
            // and progress 2,500,000,000 becomes 250,000,000. Zero or negative progress is left
            // unscaled.
            int shift=1;
            int shift2=1;
            // Scale values down so that they fit into an int
            if (max > 0) {
                while (max>Integer.MAX_VALUE) {
                    max/=10;
                    shift*=10;
                }
                if (pro>0)
                    pro /= shift;
            }
            if (max2 > 0) {
                while (max2>Integer.MAX_VALUE) {
                    max2/=10;
                    shift2*=10;
                }
                if (pro2>0)
                    pro2 /= shift2;
            }
            // Compared with the scaled max, not the stored long.
            if (mProgressDlg.getMax() != max) {
                mProgressDlg.setMax((int) max, shift);
            }
            if (mProgressDlg.getSecondaryMax() != max2) {
                mProgressDlg.setSecondaryMax((int) max2, shift2);
            }
            mProgressDlg.setProgress((int)pro);
            mProgressDlg.setSecondaryProgress((int)pro2);

            if (!"".equals(mMessage)) {
                mProgressDlg.setMessage(mMessage);
            }
            // If show() throws, the exception is ignored and mProgressDlg stays set but not
            // showing, so the next update reaches this block again.
            if (!mProgressDlg.isShowing()) {
                mProgressDlg.setMax((int) max, shift);
                mProgressDlg.setSecondaryMax((int) max2, shift2);
                try {
                    mProgressDlg.show();
                } catch (Exception ignored) {}
                App.fixDlgStyle(mProgressDlg);
            }
        }
    };

    /**
     * Indeterminate (max 0) with no Cancel or Hide button. It does nothing while the progress is
     * hidden.
     */
    public static void showSyncContactsProgress() {
        if (mProgressHidden) return;
        mIsPleaseWaitProgress = false;
        mIsSyncContactsProgress = true;
        mShowCancelButton = false;
        mShowHideButton = false;
        showProgress(0, 0);
    }

    public static void stopSyncContactsProgress() {
        if (mProgressHidden) return;
        showProgress(-1,0);
    }

    /**
     * Waits up to 10 × 200 ms = 2 s for the dialog to exist, then stops it. It then blocks with no
     * limit until onDestroy clears mProgressDlg on the main thread, so call it from a worker
     * thread.
     */
    public static void waitUntilProgressIsEstablishedAndThenStopIt() {
        if (!mProgressHidden) {
            if (!mProgressCanceled) {
                for (int countdown = 0; mProgressDlg == null && countdown < 10; countdown++) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                }
                stopProgress();
                while (mProgressDlg != null) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    public static void stopProgress() {
        if (mProgressHidden) return;
        // Already stopped; a second -1 is not sent.
        if (mProgress == -1) return;
        showProgress(-1,0);
    }

    /* Show progress in dialog. */
    public static void showProgress(long progress, long max, long progress2, long max2) {
        // Unlike the three-argument overload, this one always shows Cancel and enables Hide
        // without checking max.
        mShowCancelButton = true;
        if (App.mFileTransferIsRunning && !App.mOmegaFileTransferIsRunning && !App.mSyncIsRunning) {
            mShowHideButton=true;
        }
        mSecondaryMaxProgress = max2;
        mSecondaryProgress = progress2;
        showProgress(progress, max);
    }

    public static void showProgress(long progress, long max, boolean showCancelButton) {
        mShowCancelButton = showCancelButton;
        if (App.mFileTransferIsRunning && !App.mOmegaFileTransferIsRunning && !App.mSyncIsRunning && max > 0) {
            mShowHideButton=true;
        }
        showProgress(progress, max);
    }

    public static void showProgress(long progress, long max) {
        mProgress = progress;
        mMaxProgress = max;
        // Either max above 2 MiB (2,097,152) turns on Pause/Resume. Only reset() turns it off
        // again.
        if (mMaxProgress > 1024*1024*2 || mSecondaryMaxProgress > 1024*1024*2) {
            mShowPauseResumeButtons=true;
        }

        // The job pool view is refreshed even while the progress is hidden.
        if (App.mJobPool.viewer != null) {
            App.mJobPool.viewer.updateJobPool();
        }

        if (mProgressHidden) return; // the values are kept, but a hidden progress is not shown again

        // A stop request never launches the activity.
        if (mThisInstance == null && mProgress != -1) {
            if (!starting) {
                starting = true;
                Intent syncIntent = new Intent(App.getContext(), ProgressActivity.class);
                syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getContext().startActivity(syncIntent);
            }
        } else {
            if (mThisInstance != null) {
                mThisInstance.updateProgress();
            } else { // wait a while for the activity to come up, then update it
                new Thread(new Runnable() {
                    public void run() {
                        for (int countdown = 25; mThisInstance == null && countdown > 0; countdown--) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        if (mThisInstance != null)
                            mThisInstance.updateProgress();
                    }
                }, "SyncAndConnectThread").start();
            }
        }
    }

    /* Show description of current operation. */
    public static void setMessage(String message) {
        mMessage  = message;
        if (mMessage != "" && mProgressDlg != null)
            mProgressDlg.setMessage(mMessage);
    }

    /*
     * This function restore a progress window, which has been previously hidden
     */
    public static void reshowHiddenProgress() {
        // A new dialog is built only if none exists, using the stored values; it always gets the
        // four-argument defaults (Cancel shown).
        mProgressHidden = false;
        if (mProgressDlg == null)
            showProgress(mProgress, mMaxProgress, mSecondaryProgress, mSecondaryMaxProgress);
    }

    /**
     * Marks the operation cancelled. The dialog is dismissed here only on a mode mismatch;
     * otherwise the next update closes the activity, unless it is a please-wait or contacts
     * progress.
     */
    public static void cancelProgress() {
        mProgressCanceled = true;
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            if (mProgressDlg.isIndeterminate() != (mMaxProgress == 0)) {
                /* Progress mode must be switched, keep mProgressDlg == null
                   to make a new dialog object */
                try {
                    mProgressDlg.dismiss();
                } catch (Exception ignored) {}
                mProgressDlg = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register first and clear the launch guard so later showProgress calls update this
        // instance instead of starting another.
        mThisInstance = this;
        starting = false;
        updateProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mThisInstance = null;
        // mProgressDlg may already be null here. The exception is ignored, and the field keeps its
        // value if dismiss throws.
        try {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        } catch(Exception ignored) {}


    }

    // Back key cancels the progress
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key marks the progress cancelled for every kind of progress, including those
        // without a Cancel button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mProgressCanceled = true;
            try {
                mProgressDlg.dismiss();
            } catch(Exception ignored) {}
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears all state before a new operation; Cancel defaults to shown. mThisInstance and
     * starting are left untouched.
     */
    public static void reset() {
        mProgressCanceled = false;
        mProgressPaused = false;
        mProgressResumed = false;
        mProgressHidden = false;
        mMaxProgress = 0; /* Maximum value for progressing */
        mProgress = 0;    /* Actual progress */
        mSecondaryMaxProgress = 0; /* Maximum value for progressing */
        mSecondaryProgress = 0;    /* Actual progress */
        mMessage = "";  /* Message to be displayed on progress ui */
        mIsPleaseWaitProgress = false;  /* Flag used to decide whether the progress window should display complex or simple message */
        mIsSyncContactsProgress = false;  /* Flag used to decide whether the progress window should display the contacts update title */
        mShowCancelButton = true;  /* Flag used to decide whether the progress window should display Cancel button */
        mShowHideButton = false;  /* Flag used to decide whether the progress window should display Hide button */
        mShowPauseResumeButtons = false;  /* Flag used to decide whether the progress window should display Pause and Resume buttons */
    }

}
