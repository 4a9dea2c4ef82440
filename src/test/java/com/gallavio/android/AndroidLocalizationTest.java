/*
 * Checks the texts AndroidLocalization reads from the application's resources. It covers
 * per-source keys with a generic fallback, singular and plural number forms, a missing key, and
 * the mapping from SapiException codes to status messages.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.sapisync.SapiException;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocalizationTest {

    /**
     * Built from the Robolectric application's resources for each test instance.
     */
    private final Localization loc = new AndroidLocalization(RuntimeEnvironment.getApplication());

    @Test
    public void textsFollowSourceAndNumber() {
        // The source's own text, else the generic one
        assertEquals("No pictures yet", loc.getLanguageWithSource("source_placeholder_fullview_title", "pictures"));
        assertEquals("Turned off", loc.getLanguageWithSource("source_placeholder_fullview_disabled_title", "pictures"));
        // The "_one" form for 1, ${N} replaced otherwise, for the source or the generic key
        assertEquals("1 picture uploaded to your cloud.",
                loc.getLanguageWithNumber("selective_upload_success_notification_details", "pictures", 1));
        // "unknown" has no text of its own, so the generic plural text is used, with 3 in place of
        // ${N}.
        assertEquals("3 items uploaded to your cloud.",
                loc.getLanguageWithNumber("selective_upload_success_notification_details", "unknown", 3));
        // The form without a source still fills in the number and leaves ${FOLDER} in place, which
        // the test replaces itself.
        assertEquals("Docs (4)", loc.getLanguageWithNumber("actionbar_items_filtered_with_folder", 4).replace("${FOLDER}", "Docs"));
        // A missing key shows itself
        assertEquals("no_such_key", loc.getLanguage("no_such_key"));
    }

    @Test
    public void serverErrorsGiveTheirMessages() {
        // Each known SapiException code is expected to give the text of its status key.
        assertEquals(loc.getLanguage("status_network_error"),
                LocalizationUtils.getMessageFromException(new SapiException(SapiException.NETWORK_ERROR, "x"), loc));
        assertEquals(loc.getLanguage("status_quota_exceeded"),
                LocalizationUtils.getMessageFromException(new SapiException(SapiException.QUOTA_EXCEEDED, "x"), loc));
        assertEquals(loc.getLanguage("status_operation_cancelled"),
                LocalizationUtils.getMessageFromException(new SapiException(SapiException.OPERATION_CANCELLED, "x"), loc));
        // A code with no mapping of its own, here 500, gives the generic error text.
        assertEquals(loc.getLanguage("status_generic_error"),
                LocalizationUtils.getMessageFromException(new SapiException(500, "x"), loc));
    }
}
