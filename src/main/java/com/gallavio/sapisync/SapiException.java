/*
 * Checked exception for a failed sync-server call, carrying an int code. The code is either one of
 * the client-side constants or the status or error code taken from the server's answer. The
 * constants start at 1001, above every HTTP status, so the two kinds never collide.
 */
package com.gallavio.sapisync;

/**
 * A call to the sync server (SAPI) failed. The code tells why: one of the constants below, or,
 * for a server error that has none of them, the HTTP status that the server answered.
 */
public class SapiException extends Exception {

    /** The server could not be reached or the connection broke. */
    public static final int NETWORK_ERROR       = 1001;

    /** The user's storage quota on the server is exceeded. */
    public static final int QUOTA_EXCEEDED      = 1002;

    /** The server asks for a payment. */
    public static final int PAYMENT_REQUIRED    = 1003;

    /** The operation was cancelled. */
    public static final int OPERATION_CANCELLED = 1004;

    /**
     * Set once by either constructor; callers compare it with the constants or with an HTTP
     * status.
     */
    private final int code;

    /**
     * @param code why the call failed: one of the constants, or an HTTP status
     * @param message what failed
     */
    public SapiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @param code why the call failed: one of the constants, or an HTTP status
     * @param message what failed
     * @param cause the exception that made the call fail
     */
    public SapiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * @return why the call failed: one of the constants, or an HTTP status
     */
    public int getCode() {
        return code;
    }
}
