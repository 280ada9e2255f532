/*
 * Binding returns the binder of a new Authenticator, through which the system makes its account
 * calls. Only addAccount and hasFeatures return a result. addAccount returns an intent for
 * XMPPAddAccountActivity, and hasFeatures reports false. Editing, credentials and tokens all
 * return null.
 */
package com.misatix.android.get2coin;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the app's account type, which the contacts sync adapter hangs on: adding
 * an account opens XMPPAddAccountActivity. The account has no password or token of its own.
 */
public class XMPPAuthenticatorService extends Service {

    /**
     * Holds the context only to build the intent in addAccount.
     */
    static class Authenticator extends AbstractAccountAuthenticator {
        final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            Bundle result = new Bundle();
            // A bundle with KEY_INTENT makes AccountManager start that activity; the response
            // travels with it so the activity can report the outcome.
            result.putParcelable(AccountManager.KEY_INTENT, new Intent(mContext, XMPPAddAccountActivity.class)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // null here and in the next methods means no result is given for these operations.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Reports false for any features asked about.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new authenticator is made on each bind.
        return new Authenticator(this).getIBinder();
    }
}
