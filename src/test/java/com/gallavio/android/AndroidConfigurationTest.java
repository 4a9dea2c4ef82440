/*
 * Checks under Robolectric how AndroidConfiguration fills in defaults on a new install, and what
 * survives a save followed by a fresh load. Each load() builds a new instance over the same
 * application storage, so a second instance sees only what the first one persisted.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sync.CredentialsProvider;

@RunWith(RobolectricTestRunner.class)
public class AndroidConfigurationTest {

    /**
     * Builds a new AndroidConfiguration with the default customization each time, so values read
     * afterwards come from storage and not from an earlier object.
     */
    private AndroidConfiguration load() {
        AndroidConfiguration cfg = new AndroidConfiguration(RuntimeEnvironment.getApplication(),
                new AndroidCustomization());
        cfg.load();
        return cfg;
    }

    @Test
    public void newInstallStartsTheFlowAndKeepsItsIdentity() {
        AndroidConfiguration cfg = load();
        // With nothing stored, the test expects a pending credentials check, no intro shown, an
        // unknown API version and the customization's server URI.
        assertTrue(cfg.getCredentialsCheckPending());
        assertFalse(cfg.isIntroAlreadyShown());
        assertEquals(Configuration.SAPI_VERSION_UNKNOWN, cfg.getSapiVersion());
        assertEquals(new AndroidCustomization().getServerUri(), cfg.getSyncUrl());
        assertNotNull(cfg.getDeviceId());
        assertTrue(cfg.getFirstRunTimestamp() > 0);

        // A second load must keep the device id and first run time created by the first load, so
        // they are not regenerated on each load.
        AndroidConfiguration again = load();
        assertEquals(cfg.getDeviceId(), again.getDeviceId());
        assertEquals(cfg.getFirstRunTimestamp(), again.getFirstRunTimestamp());
    }

    @Test
    public void savedSettingsSurviveReload() {
        AndroidConfiguration cfg = load();
        cfg.setUsername("anna");
        cfg.setPassword("secret");
        cfg.setSyncUrl("http://127.0.0.1:40123/sync");
        cfg.setCredentialsCheckPending(false);
        cfg.setIntroAlreadyShown(true);
        cfg.setTermsAndConditionsAccepted(true);
        cfg.setSapiVersion("13.1.0");
        cfg.setRoamingSaverStatus(2);
        cfg.setMediaVeryFirstSync(false);
        cfg.setLastCrashReport("trace");
        // The reload below reads only what this save wrote to storage.
        cfg.save();

        AndroidConfiguration reloaded = load();
        assertEquals("anna", reloaded.getUsername());
        assertEquals("http://127.0.0.1:40123/sync", reloaded.getSyncUrl());
        assertFalse(reloaded.getCredentialsCheckPending());
        assertTrue(reloaded.isIntroAlreadyShown());
        assertTrue(reloaded.getTermsAndConditionsAccepted());
        assertEquals("13.1.0", reloaded.getSapiVersion());
        assertEquals(2, reloaded.getRoamingSaverStatus());
        assertFalse(reloaded.getMediaVeryFirstSync());
        assertEquals("trace", reloaded.getLastCrashReport());
        // The provider is built from the stored user name and password; with no auth type set, it
        // gives basic credentials.
        CredentialsProvider basic = reloaded.getCredentialsProvider();
        assertTrue(basic.isBasicCredentials());
        assertEquals("secret", basic.getBasicCredentials().getPassword());

        // A cleared value stays cleared, and the auth type picks the kind of credentials
        reloaded.setLastCrashReport(null);
        reloaded.setAuthType(CredentialsProvider.CRED_TYPE_OAUTH2);
        reloaded.save();
        AndroidConfiguration oauth = load();
        // Saving a null crash report must remove the value stored earlier instead of keeping it.
        assertNull(oauth.getLastCrashReport());
        // With the OAuth2 type, the provider offers no basic credentials even though a password is
        // still stored.
        assertTrue(oauth.getCredentialsProvider().isOAuth2Credentials());
        assertNull(oauth.getCredentialsProvider().getBasicCredentials());
    }
}
