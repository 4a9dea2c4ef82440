/*
 * Logs device-side counts of the application account's contacts and calendar events, plus all SMS
 * messages, when a test starts and when it ends, with the elapsed time at the end. One lazily
 * created instance holds the application context and the start time between the two presses.
 * startTestPressed must come first, because it sets the context that the counting queries need.
 * Both presses lock the instance, so counts and timings from two threads don't interleave.
 */
package com.gallavio.android.source.pim;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.util.Log;

/**
 * Records a test of the PIM sync in the log: at the start and at the end of the test it writes
 * the number of contacts, events and messages of the application's account on the device, and
 * at the end the test's length, so that a tester can compare them with the server.
 */
public class PimTestRecorder {

    private static final String TAG_LOG = PimTestRecorder.class.getSimpleName();

    /**
     * The SMS provider has no account columns, so count queries it with no selection and reports
     * every message on the device.
     */
    private static final Uri SMS_URI = Uri.parse("content://sms");

    /**
     * Created on the first getInstance call; the lock on that static method keeps two threads from
     * building two recorders.
     */
    private static PimTestRecorder instance;

    private Context context;
    /**
     * -1 means no test is running; endTestPressed checks it and resets it.
     */
    private long startTime = -1;

    private PimTestRecorder() {
    }

    /**
     * @return the one recorder of the application
     */
    public static synchronized PimTestRecorder getInstance() {
        if (instance == null) {
            instance = new PimTestRecorder();
        }
        return instance;
    }

    /**
     * Starts a test: writes the counts of the PIM items in the log.
     *
     * @param activity the screen the test is started from
     */
    public synchronized void startTestPressed(Activity activity) {
        // The application context is kept, not the activity, so the long-lived recorder doesn't
        // hold on to a screen that may be destroyed.
        context = activity.getApplicationContext();
        startTime = System.currentTimeMillis();
        Log.info(TAG_LOG, "PIM test started. " + getCounts());
    }

    /**
     * Ends the test started by startTestPressed: writes the counts of the PIM items and the
     * test's length in the log.
     */
    public synchronized void endTestPressed() {
        if (startTime == -1) {
            Log.error(TAG_LOG, "PIM test ended but never started");
            return;
        }
        long length = System.currentTimeMillis() - startTime;
        // Resetting makes a second end press without a new start log an error instead of a length
        // measured from the old start.
        startTime = -1;
        Log.info(TAG_LOG, "PIM test ended after " + length + " ms. " + getCounts());
    }

    private String getCounts() {
        Account account = AndroidAccountManager.getNativeAccount(context);
        if (account == null) {
            return "No account on the device.";
        }
        String[] accountArgs = new String[] { account.name, account.type };
        return "Contacts: " + count(RawContacts.CONTENT_URI,
                    RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
                    + RawContacts.DELETED + "=0", accountArgs)
                + ", events: " + count(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.ACCOUNT_NAME + "=? AND "
                    + CalendarContract.Events.ACCOUNT_TYPE + "=? AND "
                    + CalendarContract.Events.DELETED + "=0", accountArgs)
                + ", messages: " + count(SMS_URI, null, null);
    }

    /**
     * @return the number of rows, or "n/a" if the provider cannot be read
     */
    private String count(Uri uri, String selection, String[] selectionArgs) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] { "_id" }, selection, selectionArgs, null);
            // A null cursor from the provider is reported as n/a, like a refused permission, and
            // the finally closes any cursor on every path.
            return cursor != null ? String.valueOf(cursor.getCount()) : "n/a";
        } catch (SecurityException e) {
            Log.error(TAG_LOG, "Cannot read " + uri, e);
            return "n/a";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
