/*
 * Stand-in for the Facebook Android SDK (3.x), which cannot be had here: a plain sign-in service
 * with only the members that the app calls. See stubs/facebook/README.md.
 */
package com.facebook;

/**
 * The user cancelled the operation.
 */
public class FacebookOperationCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
