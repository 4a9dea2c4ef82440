/*
 * Runs a local SyncServer loaded with accounts from a file, uploads a picture to it to get a guid,
 * and stores that guid on the picture's row. Sharing with the cached facebook service starts the
 * authenticator screen, which starts a login screen for a result. The test builds that login
 * screen, hands its result back, then polls the server until the share naming the guid is
 * recorded. The server is stopped in finally, so a failed step does not leave it running.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.client.controller.ShareItemsHandler;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.Service;
import com.gallavio.storage.Tuple;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import syncstub.SyncServer;

/**
 * Screen 12: a service that is not connected yet (Facebook, through the SDK stand-in) is
 * connected before the items are shared with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceAuthenticatorScreenTest {

    private AppInitializer init;
    private Application app;

    @Before
    public void setUp() throws Exception {
        init = OpenItemScreenTest.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sharingWithFacebookSignsInOnScreen12First() throws Exception {
        SyncServer server = SyncServer.start(0, new File("stubs/server/accounts.txt"));
        try {
            // getPort gives the port for every URL in this test. Configuration points at this
            // server with the demo account before anything is shared.
            init.getConfiguration().setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
            init.getConfiguration().setUsername("demo");
            init.getConfiguration().setPassword("demo");
            PictureSourcePlugin pictures = (PictureSourcePlugin) init.getSourcePluginManager().getSource(16);
            Long id = OpenItemScreenTest.picture(app, pictures, "c.jpg", 3);
            String guid = upload(server, new File(app.getFilesDir(), "c.jpg"));
            // A row for the existing key, carrying only the guid. The share later sends this guid,
            // as the final assertion checks.
            Tuple guidRow = pictures.getMetadataTable().createNewRow(id);
            guidRow.setField(guidRow.getColIndexOrThrow("guid"), guid);
            pictures.getMetadataTable().open();
            pictures.getMetadataTable().update(guidRow);
            pictures.getMetadataTable().close();
            ExternalServiceCache cache = init.getController().getExternalServiceCache();
            // The cache is refreshed at once, so getCachedService finds facebook without waiting
            // for a scheduled refresh.
            cache.refreshServiceCacheNow();
            Service facebook = cache.getCachedService("facebook");
            Vector<Long> ids = new Vector<Long>();
            ids.add(id);

            new ShareItemsHandler(pictures, null, init.getController()).shareItemsWithService(ids, facebook);
            shadowOf(Looper.getMainLooper()).idle();
            // Sharing with a service that is not yet connected starts the authenticator screen
            // rather than sending the share.
            Intent intent = shadowOf(app).getNextStartedActivity();
            AndroidServiceAuthenticatorScreen screen12 =
                    Robolectric.buildActivity(AndroidServiceAuthenticatorScreen.class, intent).setup().get();
            // The authenticator starts the login screen for a result, passing the service's key in
            // the apikey extra.
            Intent login = shadowOf(screen12).getNextStartedActivityForResult().intent;
            assertEquals("stub-facebook-app", login.getStringExtra("apikey"));
            AndroidFacebookLoginScreen fb = Robolectric.buildActivity(AndroidFacebookLoginScreen.class, login)
                    .setup().get();
            // The looper is idled several times because each pass can post further work for the
            // login screen.
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent result = shadowOf(fb).getResultIntent();
            assertTrue(fb.isFinishing());
            assertTrue(result.getBooleanExtra("success", false));
            assertEquals("Gallavio User", result.getStringExtra("accountname"));
            // Delivers the login result to the authenticator as its onActivityResult with
            // RESULT_OK.
            shadowOf(screen12).receiveResult(login, Activity.RESULT_OK, result);

            // The share reaches the server asynchronously. Up to 100 rounds of idling and sleeping
            // 100 ms, about 10 s, stopping as soon as a share appears.
            for (int i = 0; i < 100 && server.getShares("demo", "facebook").isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // The first item of the first share recorded for demo must be the uploaded guid.
            assertEquals(guid, server.getShares("demo", "facebook").get(0).get(0));
        } finally {
            server.stop();
        }
    }

    private static String upload(SyncServer server, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/sapi/media/picture?name=" + file.getName()).openConnection();
        // POSTs the raw file bytes to the picture media endpoint, with the fixed Basic header and
        // a JPEG content type.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Basic ZGVtbzpkZW1v");
        conn.setRequestProperty("Content-Type", "image/jpeg");
        conn.getOutputStream().write(Files.readAllBytes(file.toPath()));
        // The body is closed before getInputStream, which then reads the response. The id field of
        // its UTF-8 JSON body is returned as the guid.
        conn.getOutputStream().close();
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8")).getString("id");
    }
}
