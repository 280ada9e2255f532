/*
 * Collects flags and a log text describing how a phone number verification went; callers set the
 * public fields directly. toString packs the 18 booleans into fixed positions, each a letter when
 * set or "_" when not, followed by "-" and logMsg. proposedNumber and proposedPrefix are not part
 * of that summary.
 */
package com.misatix.android.get2coin;

/**
 * Flags recording the steps of the phone number verification, summarized by toString().
 */
public class OWAnalytics {
    public boolean hasSIM;
    public boolean gotNumberFromSIM;
    public boolean gotNumberFromMeProfile;
    public String proposedNumber;
    public String proposedPrefix;
    public boolean userChangedNumberType;
    public boolean userChangedPredial;
    public boolean userChangedNumber;
    public boolean userCanceledSMSDialog;
    public boolean smsSent;
    public boolean smsSendingFailed;
    public boolean smsSendingCanceled;
    public boolean askUserForAuthcode;
    public boolean authcodeEntered;
    public boolean askUserForAuthcodeCanceled;
    public boolean smsReceived;
    public boolean getAuthCode;
    public boolean saveNumberFromSMSVerification;
    public boolean smsVerSuccess;
    public boolean syncContactsAndStartXmpp;
    /**
     * Starts empty, so the summary ends in "-" alone until text is assigned.
     */
    public String logMsg = "";

    @Override
    public String toString() {
        // Each position keeps its place whatever its value. For example, with only hasSIM and
        // smsSent set and logMsg empty, the result is "s______U__________-".
        return ""
                +(hasSIM ? "s" : "_")
                +(gotNumberFromSIM ? "S" : "_")
                +(gotNumberFromMeProfile ? "M" : "_")
                +(userChangedNumberType ? "T" : "_")
                +(userChangedPredial ? "P" : "_")
                +(userChangedNumber ? "N" : "_")
                +(userCanceledSMSDialog ? "C" : "_")
                +(smsSent ? "U" : "_")
                +(smsSendingFailed ? "R" : "_")
                +(smsSendingCanceled ? "L" : "_")
                +(askUserForAuthcode ? "A" : "_")
                +(authcodeEntered ? "E" : "_")
                +(askUserForAuthcodeCanceled ? "X" : "_")
                +(smsReceived ? "D" : "_")
                +(getAuthCode ? "G" : "_")
                +(saveNumberFromSMSVerification ? "B" : "_")
                +(smsVerSuccess ? "V" : "_")
                +(syncContactsAndStartXmpp ? "Z" : "_")
                +"-"
                +logMsg
                ;
    }
}
