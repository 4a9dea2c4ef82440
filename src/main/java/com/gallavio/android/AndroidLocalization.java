/*
 * Looks up localized texts by resource name. For example, the key "foo" reads R.string.foo of the
 * application's own package.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;

import com.gallavio.client.localization.Localization;

/**
 * Reads the texts from the application's string resources (res/values/strings.xml), the key
 * being the resource's name.
 */
public class AndroidLocalization extends Localization {

    private final Resources resources;
    private final String packageName;

    /**
     * @param context the application context
     */
    public AndroidLocalization(Context context) {
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
    }

    @Override
    protected String getText(String key) {
        // getIdentifier returns 0 when no string resource has that name, and then the method
        // returns null. For example, a missing key gives 0, which gives null. The lookup is by
        // name on every call.
        int id = resources.getIdentifier(key, "string", packageName);
        return id != 0 ? resources.getString(id) : null;
    }
}
