package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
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

import syncstub.SyncServer;

/**
 * The start of the application: the splash screen on a first run.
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
        // The device's storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppInitializer.i(app).getConfiguration()
                .setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class, launch)
                .setup().get();

        Intent next = null;
        long end = System.currentTimeMillis() + 30000;
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                fail("The splash screen showed no screen");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidIntroScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The real application: the four media sources are registered
        for (int id : new int[] { 16, 128, 256, 512 }) {
            assertEquals(id, AppInitializer.i(app).getSourcePluginManager().getSource(id).getId());
        }
    }
}
