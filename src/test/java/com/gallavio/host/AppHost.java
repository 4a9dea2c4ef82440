/*
 * Runs the whole application inside Robolectric and prints every activity it starts, and every new
 * alert dialog, as "[host] kind: text" lines. After the splash is launched, one loop alternates
 * between two steps. It idles the main looper so that posted work runs, then takes the next
 * started intent from the shadow application and builds that activity by class name. Each screen
 * or dialog resets lastEvent, so the loop ends IDLE_MILLIS after the last one. At the end the
 * configuration held by AppInitializer is read to print the sync URL in use.
 */
package com.gallavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidSplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stands in for the Android device that hosts the application: it launches AndroidSplashScreen
 * as the launcher does, starts every activity that the application asks for, and prints the
 * screens (and the dialogs) that the application reaches. The application builds itself through
 * AppInitializer and talks to the sync server at its default sync URL, http://127.0.0.1:8080/sync
 * (the server stand-in of stubs/server). The host stops when no new screen has come for a few
 * seconds. Not a test: run it with {@code mvn -q test -Dtest=AppHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** How long the host waits for a new screen before it stops. */
    private static final long IDLE_MILLIS = 6000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The MAIN/LAUNCHER intent is the one the splash activity receives when started from the
        // launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        print("screen", AndroidSplashScreen.class.getSimpleName());
        // setup drives the activity through create, start and resume, so anything it starts or
        // posts is picked up by the loop.
        Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup();

        AlertDialog lastDialog = null;
        long lastEvent = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastEvent < IDLE_MILLIS) {
            // idle runs everything queued on the main looper, including work posted by background
            // threads since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes one started intent off the queue, so intents started together are
            // handled over successive passes.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component cannot be mapped to a class and are skipped.
            if (next != null && next.getComponent() != null) {
                String name = next.getComponent().getClassName();
                print("screen", name.substring(name.lastIndexOf('.') + 1));
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> activity = Class.forName(name).asSubclass(Activity.class);
                Robolectric.buildActivity(activity, next).setup();
                lastEvent = System.currentTimeMillis();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog stays the same object until another is shown, so comparing with
            // lastDialog prints each dialog once.
            if (dialog != null && dialog != lastDialog) {
                lastDialog = dialog;
                print("dialog", String.valueOf(shadowOf(dialog).getMessage()));
                lastEvent = System.currentTimeMillis();
            }
            // Pauses between passes so background threads can make progress.
            Thread.sleep(50);
        }
        print("sync server", AppInitializer.getInstance(app).getConfiguration().getSyncUrl());
    }

    private static void print(String what, String text) {
        System.out.println("[host] " + what + ": " + text);
    }
}
