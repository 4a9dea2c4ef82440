package com.gallavio.android;

import android.content.Context;

/**
 * Manages the accounts of the external services (the services that items are shared with) used
 * on this device. AppInitializer creates the one instance; the account work comes with the
 * account flow.
 */
public class ExternalAccountManager {

    protected final Context appContext;

    /**
     * @param appContext the application context
     */
    public ExternalAccountManager(Context appContext) {
        this.appContext = appContext;
    }
}
