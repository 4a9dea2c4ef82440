/*
 * Stand-in for the Facebook Android SDK (3.x), which cannot be had here: a plain sign-in service
 * with only the members that the app calls. See stubs/facebook/README.md.
 */
package com.facebook.internal;

/**
 * The SDK's settings.
 */
public final class Utility {

    /** The key of the application at Facebook, set by the app before a session is opened. */
    public static String FACEBOOK_API_KEY;

    private Utility() {
    }
}
