/*
 * Maps a SapiException's code to the key of a status text and returns that text from the given
 * Localization, so callers get one user message for each kind of failure.
 */
package com.gallavio.client.localization;

import com.gallavio.sapisync.SapiException;

/**
 * Texts built from errors, for the user.
 */
public class LocalizationUtils {

    /**
     * Only static use; no instances are made.
     */
    private LocalizationUtils() {
    }

    /**
     * @param ex a failed server call
     * @param localization the texts
     * @return what went wrong, told by the exception's code: network, quota, payment, cancelled,
     *         or a generic error for any other code
     */
    public static String getMessageFromException(SapiException ex, Localization localization) {
        switch (ex.getCode()) {
            case SapiException.NETWORK_ERROR:
                return localization.getLanguage("status_network_error");
            case SapiException.QUOTA_EXCEEDED:
                return localization.getLanguage("status_quota_exceeded");
            case SapiException.PAYMENT_REQUIRED:
                return localization.getLanguage("status_payment_required");
            case SapiException.OPERATION_CANCELLED:
                return localization.getLanguage("status_operation_cancelled");
            // Every code not listed, including unknown server errors, falls back to the generic
            // text instead of failing.
            default:
                return localization.getLanguage("status_generic_error");
        }
    }
}
