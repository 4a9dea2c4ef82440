/*
 * Removes the application account's raw contacts from the device's contacts provider, resolving
 * the account first and returning quietly when there is none; provider refusals are rethrown as
 * IOException.
 */
package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * The contacts of the application's Android account, in the device's contacts provider.
 */
public class GallavioContactManager {

    private static final String TAG_LOG = GallavioContactManager.class.getSimpleName();

    private final Context context;
    private final ContentResolver resolver;

    /**
     * @param context any context of the application
     */
    public GallavioContactManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Deletes from the device every contact of the application's account, for good (as the
     * account's sync adapter, so nothing is left to sync).
     *
     * @throws IOException if the contacts provider refuses the deletion
     */
    public void deleteAll() throws IOException {
        Account account = AndroidAccountManager.getNativeAccount(context);
        if (account == null) {
            return;
        }
        // With the sync adapter flag the contacts provider removes the raw contacts for good,
        // instead of setting their DELETED flag and waiting for a sync; unlike the calendar call,
        // no account parameters are added to the URI.
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        try {
            // Both name and type must match, so raw contacts of other accounts are untouched; the
            // count logged is the provider's number of deleted rows.
            int deleted = resolver.delete(uri,
                    RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                    new String[] { account.name, account.type });
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Deleted contacts: " + deleted);
            }
        } catch (SecurityException e) {
            throw new IOException("Cannot delete the contacts", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot delete the contacts", e);
        }
    }
}
