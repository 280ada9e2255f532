/*
 * Adds one account for the app to the AccountManager, named by the app name and typed by a string
 * resource, unless an account of that type already exists. When a new account was added and the
 * launching intent carries an authenticator response, it reports the account's name and type back
 * through that response. The activity shows nothing and finishes at once.
 */
package com.misatix.android.get2coin;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.os.Bundle;

public class XMPPAddAccountActivity extends AccountAuthenticatorActivity {
    // Registers the app's account with the AccountManager if none exists yet
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account is built up front because its name and type are also sent back in the
        // result.
        final Account account = new Account(App.getContext().getResources().getString(R.string.app_name),App.getContext().getResources().getString(R.string.bothermeAccountType));

        // only register new account if there is "nothing", so we do not get any duplicate or other problems:
        AccountManager accountManager = AccountManager.get(App.getContext());
        Account[] existingAccounts = accountManager.getAccountsByType(App.getContext().getResources().getString(R.string.bothermeAccountType));
        boolean newAccount = existingAccounts.length == 0;
        // addAccountExplicitly returns false when the account cannot be added, and then no result
        // is reported; the password is empty and no user data is stored.
        if (newAccount) {newAccount = accountManager.addAccountExplicitly(account, "", null);}

        final Bundle authData = getIntent().getExtras();
        if (authData != null) {
            if (newAccount) {
                // Without a response parcel in the extras, nothing is reported back.
                final AccountAuthenticatorResponse response = authData.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                if (response != null) {
                    final Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    response.onResult(result);
                }
            }
        }
        // Finishes in every case, whether or not an account was added.
        finish();
    }
}
