/*
 * Exception for calls the server does not offer; its code is the 404 or 501 status, and callers
 * can tell it apart from other SapiException failures by its type.
 */
package com.gallavio.sapisync;

/**
 * The sync server does not offer the call (it answered HTTP 404 or 501).
 */
public class NotSupportedCallException extends SapiException {

    /**
     * @param code the HTTP status that the server answered
     * @param message the call that is not supported
     */
    public NotSupportedCallException(int code, String message) {
        super(code, message);
    }
}
