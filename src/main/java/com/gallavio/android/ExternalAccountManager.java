package com.gallavio.android;

import android.content.Context;
import android.webkit.CookieManager;

import com.gallavio.util.Log;

/**
 * Manages the accounts of the external services (the services that items are shared with) used
 * on this device. AppInitializer creates the one instance; the account work comes with the
 * account flow.
 */
public class ExternalAccountManager {

    private static final String TAG_LOG = ExternalAccountManager.class.getSimpleName();

    protected final Context appContext;

    /**
     * @param appContext the application context
     */
    public ExternalAccountManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Forgets the sign-ins to the external services made on this device: they are kept as the
     * cookies of the embedded browser where the user authorized each service, so a new user of
     * the application does not reach the services as the last one.
     */
    @SuppressWarnings("deprecation")
    public void reset() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Forgetting the external services' sign-ins");
        }
        CookieManager.getInstance().removeAllCookie();
    }
}
