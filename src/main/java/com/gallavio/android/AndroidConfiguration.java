/*
 * Backs the Configuration base class with a private SharedPreferences file. loadKey reads single
 * strings. saveKey collects writes in one editor that starts on the first write, and commit writes
 * that batch and drops the editor. DeviceInfo is built lazily on first request and then shared.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.DeviceInfo;

/**
 * The configuration kept in the application's private SharedPreferences.
 */
public class AndroidConfiguration extends Configuration {

    /** Name of the SharedPreferences file that holds the configuration. */
    private static final String PREFERENCES_NAME = "gallavio_configuration";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * This is the batch of writes since the last commit, or null when nothing is pending.
     */
    private SharedPreferences.Editor editor;
    private DeviceInfo deviceInfo;

    /**
     * Creates the configuration with its defaults; load() reads the stored values.
     *
     * @param context the application context
     * @param customization the product's fixed choices
     */
    public AndroidConfiguration(Context context, Customization customization) {
        super(customization);
        // The application context is kept when there is one, so no shorter-lived context is held
        // by the configuration.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected String loadKey(String key) {
        // A key that was never saved reads as null.
        return preferences.getString(key, null);
    }

    @Override
    protected void saveKey(String key, String value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        // A null value removes the key
        editor.putString(key, value);
    }

    @Override
    protected boolean commit() {
        if (editor == null) {
            // With no pending writes there is nothing to store, and that counts as success.
            return true;
        }
        // commit writes synchronously. The editor is dropped even if it fails, so the next saveKey
        // starts a fresh batch and the failed writes are not retried.
        boolean res = editor.commit();
        editor = null;
        return res;
    }

    /**
     * @return information about this device
     */
    @Override
    public synchronized DeviceInfo getDeviceInfo() {
        // Built once. The method is synchronized so concurrent callers all get the same instance.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context);
        }
        return deviceInfo;
    }
}
