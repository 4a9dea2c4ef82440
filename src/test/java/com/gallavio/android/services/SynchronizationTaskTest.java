/*
 * Calls SynchronizationTask.onReceive directly on a freshly reset app and checks the service
 * intent it starts: the start-sync action, the reason "scheduled" and the ids of the enabled
 * sources only. Source 128 is disabled first, so the expected ids are 16, 256 and 512.
 */
package com.gallavio.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationTaskTest {

    @Test
    public void scheduledSyncAsksForTheEnabledWorkingSources() throws Exception {
        TestSupport.resetApp();
        Application context = RuntimeEnvironment.getApplication();
        AppInitializer app = AppInitializer.getInstance(context);
        // The user disables the videos; the four real sources are working once initialized
        app.getSourcePluginManager().getSource(128).getConfig().setEnabled(false);
        ShadowApplication shadowApp = shadowOf(context);
        // Each getNextStartedService call removes the intent it returns, so this empty loop
        // empties the queue and the read after onReceive sees only the request made by onReceive.
        while (shadowApp.getNextStartedService() != null) {
            // Drop the requests made while the application started
        }

        // An empty intent is enough to trigger the scheduled request.
        new SynchronizationTask().onReceive(context, new Intent());

        Intent sync = shadowApp.getNextStartedService();
        assertEquals(AutoSyncServiceHandler.ACTION_START_SYNC, sync.getAction());
        assertEquals("scheduled", sync.getStringExtra(AutoSyncServiceHandler.EXTRA_REASON));
        assertArrayEquals(new int[] { 16, 256, 512 }, sync.getIntArrayExtra(AutoSyncServiceHandler.EXTRA_SOURCE_IDS));
    }
}
