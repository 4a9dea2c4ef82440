/*
 * Test helpers that reach into application statics through reflection, and that drive the main
 * looper until a dialog shows a wanted text.
 */
package com.gallavio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;

import com.gallavio.android.activities.AndroidDisplayManager;

import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric keeps the application's static state from one test class to the next: each test that
 * builds the app starts from a new AppInitializer and empty activity stacks, so that no activity left by
 * an earlier test receives the screens that this one shows.
 */
public class TestSupport {

    /**
     * Called in setUp before AppInitializer.getInstance, so the instance field is already null
     * when the test asks for an instance.
     */
    public static void resetApp() throws Exception {
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The stacks are static Vectors cleared in place, so any code already holding them sees
        // them empty.
        for (String name : new String[] { "activityStack", "visibleActivityStack" }) {
            Field stack = AndroidDisplayManager.class.getDeclaredField(name);
            stack.setAccessible(true);
            ((Vector<?>) stack.get(null)).clear();
        }
    }

    /**
     * Waits, running the main looper, for the latest dialog to hold a view with the text (a
     * message or a button label), and returns that view.
     */
    public static View dialogView(String text) throws Exception {
        ArrayList<View> found = new ArrayList<View>();
        // Gives up after 15 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (found.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("No dialog shows " + text);
            }
            // Idling runs the tasks queued on the main thread, where dialogs are shown, and the
            // sleep gives background work time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null) {
                dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            }
            Thread.sleep(20);
        }
        // Several views may hold the text; the first one found is returned.
        return found.get(0);
    }
}
