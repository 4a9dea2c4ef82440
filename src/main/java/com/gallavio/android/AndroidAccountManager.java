/*
 * Keeps exactly one account of ACCOUNT_TYPE in the Android account manager. Callers find it with
 * getNativeAccount. After a successful login, the login screen calls addNewGallavioAccount. That
 * call removes every existing account of the type, adds the new one with no password or user data,
 * and sets the activity's authenticator result, which goes back to the response that the
 * authenticator's addAccount intent carried.
 */
package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.gallavio.util.Log;

/**
 * The application's account in the Android account manager (one per device). Its account type
 * is the one that the authenticator service declares (res/xml/authenticator.xml).
 */
public class AndroidAccountManager {

    private static final String TAG_LOG = AndroidAccountManager.class.getSimpleName();

    /** The type of the application's Android account. */
    public static final String ACCOUNT_TYPE = "com.gallavio.androidsync.account";

    /**
     * Only static methods, so it is never instantiated.
     */
    private AndroidAccountManager() {
    }

    /**
     * @param context any context of the application
     * @return the application's Android account, or null if there is none
     */
    public static Account getNativeAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // If the type somehow has several accounts, the first one the account manager returns is
        // used.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Makes the named account the application's Android account, replacing any other, and gives
     * it to the activity as the result of the account authenticator.
     *
     * @param context any context of the application
     * @param username the account name
     * @param activity the activity that added the account
     */
    @SuppressWarnings("deprecation")
    public static void addNewGallavioAccount(Context context, String username,
            AccountAuthenticatorActivity activity) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        for (int i = 0; i < accounts.length; i++) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Removing the account " + accounts[i].name);
            }
            // From API 22 the account is removed directly. Older releases use the deprecated
            // removeAccount with no callback and no handler, whose result is not waited for.
            if (Build.VERSION.SDK_INT >= 22) {
                accountManager.removeAccountExplicitly(accounts[i]);
            } else {
                accountManager.removeAccount(accounts[i], null, null);
            }
        }
        Account account = new Account(username, ACCOUNT_TYPE);
        // On failure the old accounts stay removed and no result is set, so the activity finishes
        // without an account result.
        if (!accountManager.addAccountExplicitly(account, null, null)) {
            Log.error(TAG_LOG, "Cannot add the account " + username);
            return;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Added the account " + username);
        }
        // The name and type are the result that the AccountAuthenticatorActivity returns to the
        // account manager's caller when it finishes.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        activity.setAccountAuthenticatorResult(result);
    }
}
