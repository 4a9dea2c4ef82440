/*
 * Static helpers for converting dip to pixels and finding the private files directory. The last
 * one needs AppInitializer to be built already.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Small Android helpers.
 */
public class AndroidUtils {

    /**
     * Converts density independent pixels to pixels.
     * @param dip the size in dip
     * @param context a context of the application
     * @return the size in pixels, rounded
     */
    public static int dipToPx(int dip, Context context) {
        // The float result is rounded to the nearest pixel. For example, 10 dip at density 1.5
        // gives 15.0, which gives 15, and at density 1.33 it gives 13.3, which gives 13.
        return Math.round(dipToPx(dip, context.getResources()));
    }

    /**
     * Converts density independent pixels to pixels.
     * @param dip the size in dip
     * @param res the resources of the application
     * @return the size in pixels
     */
    public static float dipToPx(float dip, Resources res) {
        // applyDimension multiplies dip by the display density in the metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
    }

    /**
     * @return the absolute path of the application's private files directory
     */
    public static String getPrivateDataDirectory() {
        // Passes null to getInstance, so this throws IllegalStateException if the application is
        // not built yet.
        return AppInitializer.getInstance(null).getAppContext().getFilesDir().getAbsolutePath();
    }
}
