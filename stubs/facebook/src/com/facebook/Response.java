/*
 * Stand-in for the Facebook Android SDK (3.x), which cannot be had here: a plain sign-in service
 * with only the members that the app calls. See stubs/facebook/README.md.
 */
package com.facebook;

/**
 * The answer to a request: its error, or null.
 */
public class Response {

    private final String error;

    Response(String error) {
        this.error = error;
    }

    /**
     * @return what went wrong, or null if the request succeeded
     */
    public String getError() {
        // The SDK gives a FacebookRequestError here, not a String.
        return error;
    }

    public String toString() {
        return "Response[" + (error == null ? "ok" : error) + "]";
    }
}
