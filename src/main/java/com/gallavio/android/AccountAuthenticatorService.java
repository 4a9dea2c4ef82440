/*
 * Lets the system create the application's Android account from the system settings. The system
 * binds to the service, and onBind hands it the binder of an Authenticator that onCreate built.
 * That Authenticator answers addAccount with an intent for the login screen and carries the
 * caller's response object along with it. Credential checks, auth tokens and credential updates
 * all return an "unsupported operation" error bundle, while editProperties throws instead.
 */
package com.gallavio.android;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.gallavio.android.activities.AndroidLoginScreen;

/**
 * The authenticator of the application's Android accounts (res/xml/authenticator.xml), which the
 * system binds to. Adding an account from the system settings opens the login screen; the
 * application keeps the credentials itself, so the account has no auth tokens.
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Built in onCreate, which the system runs before onBind, so onBind never sees null.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the binder of the same Authenticator instance.
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // The account manager starts this intent. The response travels with it so that the
            // login screen, once AndroidAccountManager.addNewGallavioAccount has set its result,
            // can answer the waiting caller.
            Intent intent = new Intent(context, AndroidLoginScreen.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // This throws rather than returning the error bundle that the other unsupported calls
            // return.
            throw new UnsupportedOperationException("The account has no properties");
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return unsupported();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return unsupported();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // There is no label, since the account issues no auth tokens.
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return unsupported();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            Bundle result = new Bundle();
            // The account only has the empty set of features. For example, null or an empty array
            // gives true, while ["x"] gives false.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
            return result;
        }

        /**
         * This is the error bundle shared by confirmCredentials, getAuthToken and
         * updateCredentials.
         */
        private static Bundle unsupported() {
            Bundle result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Not supported by this account");
            return result;
        }
    }
}
