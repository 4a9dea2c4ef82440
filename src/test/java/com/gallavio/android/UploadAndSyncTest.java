/*
 * Drives the app end to end under Robolectric against a local SyncServer started for each test.
 * Each test builds a fresh AppInitializer pointed at that server and puts JPEG files in the camera
 * or another folder. It then starts an upload or sync through screens, services, file observers or
 * the SyncEngine, and checks the server's item list and the local metadata rows. Uploads run on
 * other threads, so tests wait through waitFor, which idles the main looper, or through queues and
 * latches fed by bus handlers. The bus is a static singleton, so the notification recorder is
 * removed in tearDown.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.gallavio.android.activities.AndroidChooseSubscriptionScreen;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.services.SyncEngine;
import com.gallavio.android.services.SynchronizationTask;
import com.gallavio.android.source.media.MediaDirectoryScanner;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.file.AndroidFileObserver;
import com.gallavio.android.source.media.file.FileSelectiveUploadView;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.UploadAndNotifyTrigger;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import syncstub.SyncServer;

/**
 * Upload and sync against the sync server stand-in: selective upload of pictures and files,
 * the quota error, the push and scheduled syncs, files shared into the application.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadAndSyncTest {

    private SyncServer server;
    private Application context;
    private AppInitializer app;
    private Configuration cfg;
    private MediaSourcePlugin pictures;
    private File camera;
    /**
     * Filled by recorder on the sending thread. Tests poll it with a timeout because uploads
     * notify from their own threads, and a null from a timed-out poll makes the following getType
     * call fail.
     */
    private final BlockingQueue<Notification> notifications = new LinkedBlockingQueue<Notification>();
    /**
     * Runs on the sender's thread, so a notification is queued before sendMessage returns. It is
     * registered only for NotificationMessage, which keeps the cast valid for that class and its
     * subclasses.
     */
    private final BusMessageHandler recorder = new BusMessageHandler() {
        public void receiveMessage(BusMessage message) {
            notifications.add(((NotificationMessage) message).getNotification());
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Two plans and two enabled accounts for the server; the quota test signs in as tiny.
        File accounts = File.createTempFile("accounts", ".txt");
        FileWriter w = new FileWriter(accounts);
        w.write("plan free 52428800 0.00 Free\nplan tiny 100 0.00 Tiny\n"
                + "user demo demo demo@example.com free enabled\nuser tiny tiny t@example.com tiny enabled\n");
        w.close();
        // Port 0 lets the server take any free port, and getPort gives the one chosen, which the
        // sync URL below uses.
        server = SyncServer.start(0, accounts);
        // Resetting before getInstance keeps the app and the activity stacks of an earlier test
        // out of this one.
        TestSupport.resetApp();
        context = RuntimeEnvironment.getApplication();
        // Pictures made in this folder are the ones the pictures source is expected to find.
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        app = AppInitializer.getInstance(context);
        cfg = app.getConfiguration();
        cfg.setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        cfg.setUsername("demo");
        cfg.setPassword("demo");
        // Marks the credentials of the demo account as already checked.
        cfg.setCredentialsCheckPending(false);
        // Source 16 serves as the pictures source in every test below, and the same id is passed
        // in intents.
        pictures = (MediaSourcePlugin) app.getSourcePluginManager().getSource(16);
        // Handlers must be removed in tearDown, since the Bus instance outlives the test.
        BusService.registerMessageHandler(NotificationMessage.class, recorder);
    }

    @After
    public void tearDown() {
        BusService.unregisterMessageHandler(NotificationMessage.class, recorder);
        // Stops the server, so the next test starts a new one with its own accounts file.
        server.stop();
    }

    @Test
    public void picturesPickedAreUploadedWithSuccessNotification() throws Exception {
        // One day before the first run, so the scan puts these older pictures in the excluded
        // table, as the wait below expects.
        long old = cfg.getFirstRunTimestamp() - 86400000;
        final File a = picture(camera, "a.jpg", old);
        // A second, earlier timestamp gives the two pictures distinct times.
        final File b = picture(camera, "b.jpg", old - 1000);
        AndroidSelectiveUploadScreen screen = Robolectric.buildActivity(AndroidSelectiveUploadScreen.class,
                new Intent().putExtra(AndroidDisplayManager.EXTRA_SOURCE_PLUGIN_ID, 16)).setup().get();
        // Waits until the screen's scan has recorded both pictures as excluded rows, idling the
        // looper meanwhile.
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return excluded(a) && excluded(b);
            }
        });
        idle();
        // The screen's first fragment is the full source view, whose controller handles selection.
        FullSourceView view = (FullSourceView) screen.getSupportFragmentManager().getFragments().get(0);
        // Multi-select has to be on before selectAllItems, and each idle lets the UI updates it
        // posts run.
        view.getController().setMultiSelectEnabled(true);
        idle();
        view.getController().selectAllItems();
        assertEquals(2, view.getController().getSelectedItemsCount());
        idle();
        // Selection must enable the done action of the action mode before the upload starts.
        assertTrue(screen.getActionMode().getMenu().findItem(R.id.menuid_selectiveupload_done).isEnabled());

        // Drops notifications from earlier steps, so the poll below sees the one from the upload.
        notifications.clear();
        screen.uploadSelectedItems();

        Notification done = notifications.poll(30, TimeUnit.SECONDS);
        assertEquals(0, done.getType());
        // serverItems sorts the names, so the order of upload does not matter.
        assertEquals("[a.jpg, b.jpg]", serverItems("picture"));
        for (File f : new File[] { a, b }) {
            Tuple row = MediaMetadata.retrieveItemTupleForLocalFile(f, pictures.getMetadataTable());
            // After the upload, each picture has a row in the main metadata table with
            // upload_content_status 2, and the row is remote.
            assertEquals(2L, (long) row.getLongField(row.getColIndexOrThrow("upload_content_status")));
            assertTrue(MediaMetadata.isRemoteItem(row));
        }
    }

    @Test
    public void selectAllWithAnIllicitPictureSaysItCannotBeUploaded() throws Exception {
        final File a = picture(camera, "a.jpg", cfg.getFirstRunTimestamp() - 86400000);
        AndroidSelectiveUploadScreen screen = Robolectric.buildActivity(AndroidSelectiveUploadScreen.class,
                new Intent().putExtra(AndroidDisplayManager.EXTRA_SOURCE_PLUGIN_ID, 16)).setup().get();
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return excluded(a);
            }
        });
        // Reads the picture's excluded row and stores status 6 on it, opening the table just for
        // the update and closing it after.
        Tuple row = MediaMetadata.retrieveItemTupleForLocalFile(a, pictures.getExcludedMetadataTable());
        row.setField(row.getColIndexOrThrow("upload_content_status"), 6L);
        pictures.getExcludedMetadataTable().open();
        pictures.getExcludedMetadataTable().update(row);
        pictures.getExcludedMetadataTable().close();
        // Lets queued main-thread work run before the view is used.
        idle();
        FullSourceView view = (FullSourceView) screen.getSupportFragmentManager().getFragments().get(0);
        view.getController().setMultiSelectEnabled(true);
        idle();

        view.getController().selectAllItems();
        idle();

        // selectAllItems is expected to show, as a toast, the pictures source's text for an item
        // that cannot be shared.
        assertEquals(app.getLocalization().getLanguageWithSource("illicit_item_share_error_long", "pictures"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadOverQuotaFailsWith1002AndItsDialogLeadsToThePlans() throws Exception {
        // Signs in as tiny and turns subscriptions on, which the expected dialog text relies on.
        cfg.setUsername("tiny");
        cfg.setPassword("tiny");
        cfg.setSubscriptionsEnabled(true);
        File big = picture(camera, "big.jpg", System.currentTimeMillis());
        // Stores the picture's row directly, without a scan, and reads it back for its key.
        pictures.saveOnTable(pictures, big, null);
        Tuple row = MediaMetadata.retrieveItemTupleForLocalFile(big, pictures.getMetadataTable());
        final BlockingQueue<Object[]> prompts = new LinkedBlockingQueue<Object[]>();
        final DisplayManager real = app.getDisplayManager();
        // A proxy over the real display manager. promptSelection calls are queued with their
        // arguments and answered with 0 at once, so no dialog has to be clicked; every other call
        // goes to the real manager.
        app.getController().setDisplayManager((DisplayManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { DisplayManager.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("promptSelection")) {
                            prompts.add(args);
                            return 0;
                        }
                        return m.invoke(real, args);
                    }
                }));
        // A main screen controller whose methods all do nothing and return null, so the upload
        // flow has no real main screen to update.
        app.getController().setMainScreenController((MainScreenController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { MainScreenController.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) {
                        return null;
                    }
                }));
        Vector<Long> ids = new Vector<Long>();
        ids.add(row.getKey());

        // Runs the upload of the given row ids; this commit does nothing, since the test checks
        // only the notification, the row and the prompt.
        UploadAndNotifyTrigger trigger = new UploadAndNotifyTrigger(app.getController());
        trigger.start(trigger.new ActionToPerformAfterUpload(pictures, ids) {
            protected void commit() {
            }
        });

        // The failed upload is expected to send a notification of type 2 and leave sync_status 2
        // on the row, with nothing on the server.
        assertEquals(2, notifications.poll(30, TimeUnit.SECONDS).getType());
        row = MediaMetadata.retrieveItemTupleForLocalFile(big, pictures.getMetadataTable());
        assertEquals(2L, (long) row.getLongField(row.getColIndexOrThrow("sync_status")));
        assertEquals("[]", serverItems("picture"));
        // In the recorded prompt's arguments, index 1 is the message and index 2 the options.
        // Clicking the first option must open the subscription screen with the updatePlan title.
        Object[] prompt = prompts.poll(5, TimeUnit.SECONDS);
        assertEquals(app.getLocalization().getLanguage("dialog_server_full_subscriptions_enabled"), prompt[1]);
        ((DialogOption[]) prompt[2])[0].onClick();
        Intent plans = shadowOf(context).getNextStartedActivity();
        assertEquals(AndroidChooseSubscriptionScreen.class.getName(), plans.getComponent().getClassName());
        assertEquals("updatePlan", plans.getStringExtra(AndroidDisplayManager.EXTRA_TITLE));
    }

    @Test
    public void uploadOfPickedItemsCommitsWhenOneWasDeletedMeanwhile() throws Exception {
        File kept = picture(camera, "kept.jpg", System.currentTimeMillis());
        pictures.saveOnTable(pictures, kept, null);
        Vector<Long> ids = new Vector<Long>();
        ids.add(MediaMetadata.retrieveItemTupleForLocalFile(kept, pictures.getMetadataTable()).getKey());
        ids.add(Long.valueOf(999999)); // its row is gone
        // commit counts the latch down, so a successful await shows the upload reached commit
        // despite the missing id.
        final CountDownLatch committed = new CountDownLatch(1);
        UploadAndNotifyTrigger trigger = new UploadAndNotifyTrigger(app.getController());
        trigger.start(trigger.new ActionToPerformAfterUpload(pictures, ids) {
            protected void commit() {
                committed.countDown();
            }
        });

        assertTrue(committed.await(30, TimeUnit.SECONDS));
        // Only the picture that still has a row reaches the server.
        assertEquals("[kept.jpg]", serverItems("picture"));
    }

    @Test
    public void newPictureInMonitoredFolderIsUploadedByThePushSync() throws Exception {
        final File shot = picture(camera, "shot.jpg", System.currentTimeMillis());
        // Empties the started-service queue, so the next request read is the observer's.
        dropStartedServices();

        // onEvent is called directly, in the way a finished write of shot.jpg in the camera folder
        // would call it.
        new AndroidFileObserver(pictures, camera.getPath(), context, app.getController())
                .onEvent(FileObserver.CLOSE_WRITE, "shot.jpg");

        // The observer is expected to start the sync service with the push reason; the test then
        // runs that service with the same intent.
        Intent push = shadowOf(context).getNextStartedService();
        assertEquals("push", push.getStringExtra(AutoSyncServiceHandler.EXTRA_REASON));
        Robolectric.buildService(AutoSyncService.class, push).create().startCommand(0, 1);
        // Polls the metadata row until the picture is marked remote.
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return uploaded(shot);
            }
        });
        assertEquals("[shot.jpg]", serverItems("picture"));
    }

    @Test
    public void scheduledSyncFiredByTheAlarmUploadsDirtyRows() throws Exception {
        final File one = picture(camera, "one.jpg", System.currentTimeMillis());
        final File two = picture(camera, "two.jpg", System.currentTimeMillis() - 1000);
        // Rows saved directly are the dirty rows the scheduled sync has to upload.
        pictures.saveOnTable(pictures, one, null);
        pictures.saveOnTable(pictures, two, null);
        // Expects an alarm to be scheduled already, with a pending intent that targets
        // SynchronizationTask; the intent it saved is reused to fire the task by hand.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SynchronizationTask.class.getName(), fired.getComponent().getClassName());
        dropStartedServices();

        // The receiver is expected to start AutoSyncService, which the test then creates and runs
        // with that intent.
        new SynchronizationTask().onReceive(context, fired);

        Robolectric.buildService(AutoSyncService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return uploaded(one) && uploaded(two);
            }
        });
        assertEquals("[one.jpg, two.jpg]", serverItems("picture"));
    }

    @Test
    public void syncWaitsForAutomaticModeAndForWiFiUnderTheBandwidthSaver() throws Exception {
        File shot = picture(camera, "saved.jpg", System.currentTimeMillis());
        pictures.saveOnTable(pictures, shot, null);
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        sources.add(pictures);
        // synchronize runs on the test thread and returns when it is done, which the assertions
        // right after each call rely on.
        SyncEngine engine = new SyncEngine(app.getController());
        // Under sync mode 1, a push sync must upload nothing.
        cfg.setSyncMode(1);
        engine.synchronize("push", sources);
        assertFalse(uploaded(shot));
        cfg.setSyncMode(0);
        // With mode 0 and bandwidth saver status 2, a scheduled sync must still wait while no
        // Wi-Fi network is active.
        cfg.setBandwidthSaverStatus(2);
        engine.synchronize("scheduled", sources);
        assertFalse(uploaded(shot));

        // Makes a connected Wi-Fi network the active one, after which the same scheduled sync
        // uploads the picture.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        engine.synchronize("scheduled", sources);
        assertTrue(uploaded(shot));
    }

    @Test
    public void resetFromTheServerKeepsAnUploadedDevicePictureLinkedAndUploadsNothingAgain() throws Exception {
        File mine = picture(camera, "mine.jpg", System.currentTimeMillis());
        pictures.saveOnTable(pictures, mine, null);
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        sources.add(pictures);
        SyncEngine engine = new SyncEngine(app.getController());
        // Uploads the picture first and keeps its guid for the final check.
        engine.synchronize("push", sources);
        String guid = MediaMetadata.retrieveItemTupleForLocalFile(mine, pictures.getMetadataTable()).getStringField(
                pictures.getMetadataTable().getColIndexOrThrow("guid"));
        // Opens the reset screen for source 16 and picks the server-to-device direction before
        // pressing reset.
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class,
                new Intent().putExtra(ResetActivity.SOURCE_EXTRA, 16)).setup().get();
        ((RadioGroup) reset.findViewById(R.id.radioGroupResetDirection)).check(R.id.radioServerToDevice);

        reset.findViewById(R.id.resetButton).performClick();

        // The reset runs as a refresh, so the test waits until the controller reports none in
        // progress.
        waitFor(new Check() {
            public boolean ok() {
                return !app.getController().getRefreshTrigger().isRefreshInProgress();
            }
        });
        // Registered before fullScan starts, so a completion sent before await is not missed.
        final CountDownLatch scanned = new CountDownLatch(1);
        BusService.registerMessageHandler(MediaDirectoryScanner.ScanMessage.class, new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                if (((MediaDirectoryScanner.ScanMessage) message).getCode()
                        == MediaDirectoryScanner.ScanMessage.SCAN_COMPLETED) {
                    scanned.countDown();
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        });
        pictures.getMediaDirectoryScanner().fullScan();
        assertTrue(scanned.await(20, TimeUnit.SECONDS));
        // After the rescan and another push sync, the server still holds one item and the local
        // row keeps the same guid, so the picture was neither uploaded again nor unlinked.
        engine.synchronize("push", sources);
        assertEquals("[mine.jpg]", serverItems("picture"));
        Tuple row = MediaMetadata.retrieveItemTupleForLocalFile(mine, pictures.getMetadataTable());
        assertEquals(guid, row.getStringField(row.getColIndexOrThrow("guid")));
    }

    @Test
    public void uploadedPicturesEditedOrRenamedOnTheDeviceReachTheServer() throws Exception {
        File edited = picture(camera, "edited.jpg", System.currentTimeMillis());
        File renamed = picture(camera, "old.jpg", System.currentTimeMillis() - 1000);
        pictures.saveOnTable(pictures, edited, null);
        pictures.saveOnTable(pictures, renamed, null);
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        sources.add(pictures);
        SyncEngine engine = new SyncEngine(app.getController());
        // The first sync uploads both pictures, so the changes below are edits of remote items.
        engine.synchronize("push", sources);
        for (File f : new File[] { edited, renamed }) {
            // Appending 1000 bytes and moving the time 5 s ahead changes both the size and the
            // modification time.
            FileOutputStream out = new FileOutputStream(f, true);
            out.write(new byte[1000]);
            out.close();
            f.setLastModified(System.currentTimeMillis() + 5000);
        }
        File moved = new File(camera, "new.jpg");
        assertTrue(renamed.renameTo(moved));
        // The observer gets the write first, then the rename as a MOVED_FROM and MOVED_TO pair.
        AndroidFileObserver observer = new AndroidFileObserver(pictures, camera.getPath(), context, app.getController());
        observer.onEvent(FileObserver.CLOSE_WRITE, "edited.jpg");
        observer.onEvent(FileObserver.MOVED_FROM, "old.jpg");
        observer.onEvent(FileObserver.MOVED_TO, "new.jpg");

        engine.synchronize("push", sources);

        // The server lists new.jpg and no old.jpg, and holds only two items.
        assertEquals("[edited.jpg, new.jpg]", serverItems("picture"));
        JSONArray items = new SapiHandler(cfg).query("GET", "/sapi/media/picture", null).getJSONArray("items");
        // Both files started as the same 8x8 image and got the same bytes appended, which lets
        // every item be compared with the length of edited.
        for (int i = 0; i < items.length(); i++) {
            assertEquals(edited.length(), items.getJSONObject(i).getLong("size")); // both grew alike
        }
        // Both rows must have dirty back at 0 after the sync.
        for (File f : new File[] { edited, moved }) {
            Tuple row = MediaMetadata.retrieveItemTupleForLocalFile(f, pictures.getMetadataTable());
            assertEquals(0L, (long) row.getLongField(row.getColIndexOrThrow("dirty")));
        }
    }

    @Test
    public void fileSharedIntoTheAppJoinsItsSourceAndIsPushed() throws Exception {
        // The shared picture lives outside the camera folder, in Download.
        final File shared = picture(new File(Environment.getExternalStorageDirectory(), "Download"),
                "shared.jpg", System.currentTimeMillis());
        dropStartedServices();
        // An ACTION_SEND intent with a file URI, as another app sharing a JPEG would send it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

        // Creating the splash screen with this intent is what the test expects to add the file and
        // request a push.
        Robolectric.buildActivity(AndroidSplashScreen.class, send).create();

        // A one-element array lets the anonymous Check store the intent it finds.
        final Intent[] push = new Intent[1];
        waitFor(new Check() {
            public boolean ok() {
                // Each call takes the next started service, and requests other than
                // ACTION_START_SYNC are skipped.
                Intent started = shadowOf(context).getNextStartedService();
                if (started != null && AutoSyncServiceHandler.ACTION_START_SYNC.equals(started.getAction())) {
                    push[0] = started;
                }
                return push[0] != null;
            }
        });
        // The shared file must have joined the pictures source's metadata table, and the push must
        // name source 16 first.
        assertNotNull(MediaMetadata.retrieveItemTupleForLocalFile(shared, pictures.getMetadataTable()));
        assertEquals("push", push[0].getStringExtra(AutoSyncServiceHandler.EXTRA_REASON));
        assertEquals(16, push[0].getIntArrayExtra(AutoSyncServiceHandler.EXTRA_SOURCE_IDS)[0]);
    }

    @Test
    public void filesViewListsAFolderAndUploadsTheChosenFile() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        docs.mkdirs();
        File report = new File(docs, "report.pdf");
        FileWriter w = new FileWriter(report);
        w.write("%PDF-1.4 report");
        w.close();
        // Source 256 serves as the files source here; its first fragment is a
        // FileSelectiveUploadView listing folders.
        AndroidSelectiveUploadScreen screen = Robolectric.buildActivity(AndroidSelectiveUploadScreen.class,
                new Intent().putExtra(AndroidDisplayManager.EXTRA_SOURCE_PLUGIN_ID, 256)).setup().get();
        idle();
        FileSelectiveUploadView view = (FileSelectiveUploadView) screen.getSupportFragmentManager().getFragments().get(0);
        // Clicking the folder opens it, and the idle lets the list refresh before the file is
        // clicked to select it.
        click(view, docs);
        idle();
        click(view, report);

        notifications.clear();
        screen.uploadSelectedItems();

        // A type 0 notification is expected, and the file must appear among the server's file
        // items.
        assertEquals(0, notifications.poll(30, TimeUnit.SECONDS).getType());
        assertEquals("[report.pdf]", serverItems("file"));
    }

    @Test
    public void filesViewLeavesTheBusWhenItsScreenCloses() throws Exception {
        ActivityController<AndroidSelectiveUploadScreen> screen = Robolectric.buildActivity(
                AndroidSelectiveUploadScreen.class,
                new Intent().putExtra(AndroidDisplayManager.EXTRA_SOURCE_PLUGIN_ID, 256)).setup();
        idle();
        Object view = screen.get().getSupportFragmentManager().getFragments().get(0);
        // Takes the screen through pause, stop and destroy, after which the view must no longer be
        // a ScanMessage handler.
        screen.pause().stop().destroy();

        // Reads Bus's private table by reflection; a null list also passes, since the bus drops a
        // class's list when it empties.
        Field handlers = Bus.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        Vector<?> scan = (Vector<?>) ((Map<?, ?>) handlers.get(Bus.getInstance()))
                .get(MediaDirectoryScanner.ScanMessage.class);
        assertTrue(scan == null || !scan.contains(view));
    }

    /** Taps the row of the file in the files view. */
    private static void click(FileSelectiveUploadView view, File file) {
        // Finds the list in the fragment's views and calls onItemClick at the position whose
        // adapter item equals the file, with a null row view and the position as id. A file that
        // is not listed fails the test.
        ListView list = findList(view.getView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.equals(list.getAdapter().getItem(i))) {
                view.onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError(file + " not listed");
    }

    /**
     * Depth-first search of the view tree that returns the first ListView, or null when there is
     * none.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Asks the server, with the configuration's current account, for its items of the given type.
     * Returns their names sorted and printed as Vector.toString gives them, like [a.jpg, b.jpg].
     */
    private String serverItems(String type) throws Exception {
        JSONArray items = new SapiHandler(cfg).query("GET", "/sapi/media/" + type, null).getJSONArray("items");
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        java.util.Collections.sort(names);
        return names.toString();
    }

    /**
     * A picture counts as excluded while its file has a row in the excluded table.
     */
    private boolean excluded(File f) {
        return MediaMetadata.retrieveItemTupleForLocalFile(f, pictures.getExcludedMetadataTable()) != null;
    }

    /**
     * Uploaded means a row in the main metadata table that isRemoteItem accepts; no row gives
     * false.
     */
    private boolean uploaded(File f) {
        Tuple row = MediaMetadata.retrieveItemTupleForLocalFile(f, pictures.getMetadataTable());
        return row != null && MediaMetadata.isRemoteItem(row);
    }

    /**
     * Each getNextStartedService call removes one request from the shadow's queue, so the loop
     * ends with the queue empty.
     */
    private void dropStartedServices() {
        while (shadowOf(context).getNextStartedService() != null) {
            // Drop the requests made so far
        }
    }

    /**
     * Runs the tasks queued on the main looper now, on the test thread.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Checks first and fails after 30 s; between checks it idles the main looper and sleeps 50 ms
     * so other threads can advance.
     */
    private static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }

    /**
     * Writes an 8x8 JPEG with ImageIO, creating the folder first, and sets the modification time
     * that the tests use to date the picture.
     */
    private static File picture(File dir, String name, long lastModified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        f.setLastModified(lastModified);
        return f;
    }
}
