/*
 * Removes the application account's calendars from the device's calendar provider, resolving the
 * account first and doing nothing when there is none. The delete runs as the account's sync
 * adapter, and provider refusals come back as IOException.
 */
package com.gallavio.android.source.pim.calendar;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * The calendars of the application's Android account, in the device's calendar provider.
 */
public class CalendarManager {

    private static final String TAG_LOG = CalendarManager.class.getSimpleName();

    private final Context context;
    private final ContentResolver resolver;

    /**
     * @param context any context of the application
     */
    public CalendarManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Deletes from the device every calendar of the application's account, with its events, for
     * good (as the account's sync adapter, so nothing is left to sync).
     *
     * @throws IOException if the calendar provider refuses the deletion
     */
    public void deleteAll() throws IOException {
        Account account = AndroidAccountManager.getNativeAccount(context);
        if (account == null) {
            return;
        }
        // Calling as sync adapter removes rows instead of only flagging them for sync, and the
        // calendar provider also needs the account name and type on the URI when the caller says
        // it is a sync adapter.
        Uri uri = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
        try {
            // The selection matches on both name and type, so calendars of another account with
            // the same name stay.
            int deleted = resolver.delete(uri,
                    Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                    new String[] { account.name, account.type });
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Deleted calendars: " + deleted);
            }
        } catch (SecurityException e) {
            throw new IOException("Cannot delete the calendars", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot delete the calendars", e);
        }
    }
}
