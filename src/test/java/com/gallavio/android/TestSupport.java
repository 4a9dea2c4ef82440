package com.gallavio.android;

import java.lang.reflect.Field;
import java.util.Vector;

import com.gallavio.android.activities.AndroidDisplayManager;

/**
 * Robolectric keeps the application's static state from one test class to the next: each test that
 * builds the app starts from a new AppInitializer and empty activity stacks, so that no activity left by
 * an earlier test receives the screens that this one shows.
 */
public class TestSupport {

    public static void resetApp() throws Exception {
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[] { "activityStack", "visibleActivityStack" }) {
            Field stack = AndroidDisplayManager.class.getDeclaredField(name);
            stack.setAccessible(true);
            ((Vector<?>) stack.get(null)).clear();
        }
    }
}
