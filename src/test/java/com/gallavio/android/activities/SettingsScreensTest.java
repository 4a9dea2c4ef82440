/*
 * Drives the three screens opened from the main screen through Robolectric against a local
 * SyncServer, one test per screen action. setUp starts the server, resets the app and points its
 * configuration at the server with the demo credentials, so every screen opens for an account that
 * is already set up. Activities opened through start are recorded in started, and tearDown ends
 * them before it stops the server. The send-log test polls with sleeps because the log upload and
 * its result message complete off the main thread.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.gallavio.android.TestSupport;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSettingsScreen;
import com.gallavio.androidsync.R;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import syncstub.SyncServer;

/**
 * The screens that the main screen opens: notifications, settings (send log) and account
 * (logout).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private SyncServer server;
    private Application app;
    private AndroidConfiguration cfg;
    /**
     * Controllers of every activity opened through start, kept so tearDown can end their
     * lifecycles.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        // The server is started on port 0, and the port it actually uses is read back with getPort
        // when the sync URL is built.
        server = SyncServer.start(0, new File("stubs/server/accounts.txt"));
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        cfg = AppInitializer.getInstance(app).getConfiguration();
        cfg.setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        cfg.setUsername("demo");
        cfg.setPassword("demo");
        // The check starts out not pending, so the logout test can show that logging out sets it
        // again.
        cfg.setCredentialsCheckPending(false);
    }

    @After
    public void tearDown() {
        // Walks the list backwards so the most recently started activity is ended first, each one
        // going through pause, stop and destroy in the normal lifecycle order.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        server.stop();
    }

    private <T extends android.app.Activity> T start(Class<T> activity) {
        // setup runs the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        started.add(controller);
        return controller.get();
    }

    @Test
    public void notificationScreenListsTheNotificationAndClearsAll() {
        // The storage is emptied first so the list holds exactly the one notification sent next.
        NotificationStorage.getInstance().reset();
        BusService.sendMessage(new NotificationMessage(new Notification(0, "Upload",
                "3 pictures uploaded", "All went up", Notification.PersistencyType.PERMANENT.getValue())));
        AndroidNotificationScreen screen = start(AndroidNotificationScreen.class);
        // Idling the main looper runs the work the screen posted, so the adapter shows the
        // notification before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) screen.findViewById(R.id.notifications_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rownotification_lbltitle);
        assertEquals("3 pictures uploaded", title.getText().toString());

        // A MenuBuilder item carrying the clear-all id is handed straight to
        // onOptionsItemSelected, without a menu being inflated or shown.
        screen.onOptionsItemSelected(new MenuBuilder(screen).add(0, R.id.menuid_notifications_clearall, 0, "clear"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(NotificationStorage.getInstance().getAllNotifications(true).isEmpty());
    }

    @Test
    public void sendLogFromTheAdvancedSettingsReachesTheServer() throws Exception {
        AndroidSettingsScreen screen = start(AndroidSettingsScreen.class);
        // Reading the last message here throws away anything left from startup, so the loop below
        // only sees the result of sending the log.
        AppInitializer.getInstance(app).getDisplayManager().readAndResetLastMessage();
        screen.findViewById(R.id.settingsadvanced_btnsendlog).performClick();
        // Polls up to 200 times at 50 ms each, about 10 seconds, until the server holds a log for
        // the demo user.
        for (int i = 0; i < 200 && server.getClientLogs("demo").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.getClientLogs("demo").size());
        assertTrue(server.getClientLogs("demo").get(0).startsWith("Gallavio Log"));
        String message = null;
        // The result message arrives after the upload and is polled the same way;
        // readAndResetLastMessage clears the message as it reads it.
        for (int i = 0; i < 200 && message == null; i++) {
            Thread.sleep(50);
            message = AppInitializer.getInstance(app).getDisplayManager().readAndResetLastMessage();
        }
        assertEquals("The log was sent.", message);
    }

    @Test
    public void logLevelChosenInTheAdvancedSettingsIsKeptAtRestart() throws Exception {
        // The Log.DEBUG constant is passed as the spinner position, so the test depends on the
        // spinner's entries being ordered to match the level values.
        ActivityController<AndroidSettingsScreen> settings =
                Robolectric.buildActivity(AndroidSettingsScreen.class).setup();
        ((Spinner) settings.get().findViewById(R.id.settingsadvanced_spnloglevel)).setSelection(Log.DEBUG);
        settings.pause().stop().destroy();
        try {
            // A new process starts with the class default, then the app builds itself again
            Log.initLog(Log.getAppender(), Log.INFO);
            TestSupport.resetApp();
            AppInitializer.getInstance(app);
            // The level is read back only after resetApp and a new getInstance, so DEBUG must come
            // from the stored settings and not from the INFO state set on Log just before.
            assertEquals(Log.DEBUG, Log.getLogLevel());
        } finally {
            // Resetting to INFO in finally keeps a failed assertion from leaving DEBUG active for
            // later tests.
            Log.initLog(Log.getAppender(), Log.INFO);
        }
    }

    @Test
    public void logoutFromTheAccountScreenReturnsToTheStartOfTheFlow() {
        AndroidAccountSettingsScreen screen = start(AndroidAccountSettingsScreen.class);
        assertEquals("demo", ((TextView) screen.findViewById(R.id.accountsettings_lblusername)).getText().toString());
        screen.findViewById(R.id.accountsettings_btnlogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The next intent must target the splash screen with FLAG_ACTIVITY_CLEAR_TASK set, which
        // clears the task so that going back cannot return to the account screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.gallavio.android.activities.AndroidSplashScreen", next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
        // Logout sets the password to an empty string and makes the credentials check pending
        // again, undoing what setUp configured.
        assertEquals("", cfg.getPassword());
        assertTrue(cfg.getCredentialsCheckPending());
    }
}
