/*
 * Empties the device's SMS provider in one delete call, logging how many rows went and turning the
 * provider's refusals into IOException.
 */
package com.gallavio.android.source.pim.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.gallavio.util.Log;

import java.io.IOException;

/**
 * The text messages of the device's SMS provider, which the messages of the application's
 * account are restored into. The provider has no accounts: its messages are the account's.
 */
public class SmsManager {

    private static final String TAG_LOG = SmsManager.class.getSimpleName();

    /** The messages of the SMS provider (Telephony.Sms.CONTENT_URI from Android 4.4 on). */
    private static final Uri SMS_URI = Uri.parse("content://sms");

    private final ContentResolver resolver;

    /**
     * @param context any context of the application
     */
    public SmsManager(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Deletes every text message from the device.
     *
     * @throws IOException if the SMS provider refuses the deletion (only the device's default
     *         SMS application may write to it)
     */
    public void deleteAll() throws IOException {
        try {
            // A null selection and no arguments match every row, so messages of every conversation
            // go, not only restored ones.
            int deleted = resolver.delete(SMS_URI, null, null);
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Deleted messages: " + deleted);
            }
        } catch (SecurityException e) {
            throw new IOException("Cannot delete the messages", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot delete the messages", e);
        }
    }
}
