/*
 * Checked exception carrying only a message, thrown when the SAPI version is unknown.
 */
package com.gallavio.client.controller;

/**
 * The configuration does not know the server's SAPI version yet, so no feature can be checked
 * against it.
 */
public class UnknownSapiVersionException extends Exception {

    /**
     * @param message why the version is unknown
     */
    public UnknownSapiVersionException(String message) {
        super(message);
    }
}
