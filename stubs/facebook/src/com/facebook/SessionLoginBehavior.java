/*
 * Stand-in for the Facebook Android SDK (3.x), which cannot be had here: a plain sign-in service
 * with only the members that the app calls. See stubs/facebook/README.md.
 */
package com.facebook;

/**
 * How a session signs the user in.
 */
public enum SessionLoginBehavior {
    /**
     * The SDK also has SSO_ONLY and SUPPRESS_SSO.
     */
    SSO_WITH_FALLBACK
}
