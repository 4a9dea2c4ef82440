/*
 * Starts the app from its launcher intent on the splash screen, against a local SyncServer, and
 * follows what the splash screen does next. One test waits up to 30 seconds for the splash screen
 * to start the intro screen, then checks the media sources the app registered. The other restarts
 * the server with an accounts file holding a minclientversion line and expects a dialog whose exit
 * button closes the splash screen without opening another screen. launch must run after setUp's
 * resetApp, so that the fresh configuration points at the current server port.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.gallavio.android.TestSupport;
import com.gallavio.android.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import syncstub.SyncServer;

/**
 * The start of the application: the splash screen on a first run, and with a server that refuses
 * the app's version.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0, new File("stubs/server/accounts.txt"));
        TestSupport.resetApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstRunGoesFromSplashToIntro() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An old-client exit of an earlier start ends once the server serves the app again
        AppInitializer.getInstance(app).getConfiguration().setExitAppBecauseOfOldClient(true);
        AndroidSplashScreen splash = launch();

        Intent next = null;
        long end = System.currentTimeMillis() + 30000;
        // getNextStartedActivity stays null until the splash screen starts a screen. The loop
        // idles the main looper and sleeps 20 ms between checks, and fails once the deadline has
        // passed.
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                fail("The splash screen showed no screen");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs any main-thread work still queued before the splash screen's
        // finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidIntroScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The real application: the four media sources are registered
        for (int id : new int[] { 16, 128, 256, 512 }) {
            assertEquals(id, AppInitializer.getInstance(app).getSourcePluginManager().getSource(id).getId());
        }
    }

    @Test
    public void serverRefusingTheAppsVersionShowsTheOldClientExit() throws Exception {
        // The server from setUp is stopped and replaced by one started on a temporary accounts
        // file holding a single line.
        server.stop();
        File accounts = File.createTempFile("accounts", ".txt");
        accounts.deleteOnExit();
        Files.write(accounts.toPath(), "minclientversion 99\n".getBytes("UTF-8"));
        server = SyncServer.start(0, accounts);
        AndroidSplashScreen splash = launch();
        TestSupport.dialogView(text("splashscreen_oldclientwarning"));
        TestSupport.dialogView(text("splashscreen_btnExit")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // After the exit, no further activity may have been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Launches the app from the launcher, with the device's storage mounted, against the stand-in. */
    private AndroidSplashScreen launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).getConfiguration()
                .setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        // An ACTION_MAIN intent with CATEGORY_LAUNCHER is the same intent a launcher uses to open
        // the app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup().get();
    }

    private static String text(String key) {
        // Returns the localized text for key, so the dialog views are found by the text the user
        // sees rather than by their id.
        return AppInitializer.getInstance(RuntimeEnvironment.getApplication()).getLocalization().getLanguage(key);
    }
}
