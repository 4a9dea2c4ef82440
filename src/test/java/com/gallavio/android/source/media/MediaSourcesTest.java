/*
 * Exercises the media sources of the fully initialized app on Robolectric's external storage:
 * first and full scans, folder monitoring through AndroidFileObserver, storage mounts, exclusion
 * rules and the metadata upgrade of old settings. setUp resets the app, creates DCIM/Camera, takes
 * source 16 as pictures and records every NotificationMessage on the bus into messages. Scans run
 * in the background, so scanAndWait and scanLatch block on the scanner's SCAN_COMPLETED bus
 * message for one source, with the latch registered before the scan is started. Files get chosen
 * modification times, because where a scan puts a file depends on that time compared with the
 * first-run timestamp.
 */
package com.gallavio.android.source.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;

import com.gallavio.android.TestSupport;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.file.AndroidFileObserver;
import com.gallavio.client.controller.ItemsIgnoredNotification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The media sources of the real application: scans, folder monitoring, storage mounts.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSourcesTest {

    private Application context;
    private AppInitializer app;
    private MediaSourcePlugin pictures;
    private File camera;
    /**
     * Notification messages seen during a test, in the order they arrive; the oversize test
     * expects exactly one.
     */
    private final Vector<BusMessage> messages = new Vector<BusMessage>();
    /**
     * Added for NotificationMessage in setUp and removed in tearDown, so the recorders of earlier
     * tests do not keep filling their own lists.
     */
    private final BusMessageHandler recorder = new BusMessageHandler() {
        public void receiveMessage(BusMessage message) {
            messages.add(message);
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        context = RuntimeEnvironment.getApplication();
        // The camera folder lies under Robolectric's external storage directory and is created
        // before the app is built, so it already exists when the sources are initialized.
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        app = AppInitializer.getInstance(context);
        pictures = (MediaSourcePlugin) app.getSourcePluginManager().getSource(16);
        app.getController().getConfiguration().setCredentialsCheckPending(false);
        BusService.registerMessageHandler(NotificationMessage.class, recorder);
    }

    @After
    public void tearDown() {
        BusService.unregisterMessageHandler(NotificationMessage.class, recorder);
    }

    @Test
    public void firstScanPutsNewPicturesInDigitalLifeAndOldOnesInExcluded() throws Exception {
        long firstRun = app.getController().getConfiguration().getFirstRunTimestamp();
        // A time one minute after the first run puts this picture in the metadata table. The next
        // picture, one day before the first run, goes to the excluded table, as the asserts below
        // check.
        File recent = picture(camera, "recent.jpg", firstRun + 60000);
        File old = picture(camera, "old.jpg", firstRun - 86400000);
        write(new File(camera, "notes.txt"), "not a picture");

        scanAndWait(pictures, false);

        Tuple dl = MediaMetadata.retrieveItemTupleForLocalFile(recent, pictures.getMetadataTable());
        assertNotNull(dl);
        assertEquals("recent.jpg", string(dl, "name"));
        assertEquals("file://" + recent.getPath(), string(dl, "item_path"));
        assertEquals("image/jpeg", string(dl, "mime"));
        assertEquals(recent.length(), number(dl, "size"));
        assertEquals(recent.lastModified(), number(dl, "last_modified"));
        assertEquals(recent.lastModified(), number(dl, "order_date"));
        // A newly added row is dirty for both its metadata and its content, not yet synchronized
        // and not deleted.
        assertEquals(1, number(dl, "dirty"));
        assertEquals(1, number(dl, "dirty_content"));
        assertEquals(0, number(dl, "synchronized"));
        assertEquals(0, number(dl, "deleted"));
        String thumb = string(dl, "thumbnail_path");
        // The path is passed as the assertion message, so a failure shows the actual thumbnail
        // path.
        assertTrue(thumb, thumb.endsWith("thumb_" + dl.getKey() + ".jpg"));
        assertTrue(new File(thumb.substring("file://".length())).exists());

        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(old, pictures.getMetadataTable()));
        Tuple ex = MediaMetadata.retrieveItemTupleForLocalFile(old, pictures.getExcludedMetadataTable());
        assertNotNull(ex);
        // Excluded rows get a thumbnail name with an _excluded suffix.
        assertTrue(string(ex, "thumbnail_path").endsWith("thumb_" + ex.getKey() + "_excluded.jpg"));

        File txt = new File(camera, "notes.txt");
        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(txt, pictures.getMetadataTable()));
        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(txt, pictures.getExcludedMetadataTable()));
        assertTrue(((MediaSourcePluginConfig) pictures.getConfig()).isFirstScanDone());
    }

    @Test
    public void fullScanWithBandwidthSaverUpdatesAnEditedPictureInItsOwnTable() throws Exception {
        long firstRun = app.getController().getConfiguration().getFirstRunTimestamp();
        File recent = picture(camera, "recent.jpg", firstRun + 60000);
        File old = picture(camera, "old.jpg", firstRun - 86400000);
        scanAndWait(pictures, false);
        // The bandwidth saver status is changed only between the two scans, and the full scan must
        // still update the edited picture.
        app.getController().getConfiguration().setBandwidthSaverStatus(2);
        // Opening in append mode and adding 100 zero bytes changes the file's length, which the
        // full scan must write into the row that already exists.
        FileOutputStream edit = new FileOutputStream(recent, true);
        edit.write(new byte[100]);
        edit.close();

        scanAndWait(pictures, true);

        Tuple dl = MediaMetadata.retrieveItemTupleForLocalFile(recent, pictures.getMetadataTable());
        assertEquals(recent.length(), number(dl, "size"));
        assertNotNull(MediaMetadata.retrieveItemTupleForLocalFile(old, pictures.getExcludedMetadataTable()));
    }

    @Test
    public void fullScanPutsANewOversizePictureInExcludedOnly() throws Exception {
        // One minute ahead of the current time, so both pictures are later than the first run.
        long now = System.currentTimeMillis() + 60000;
        File keep = picture(camera, "keep.jpg", now);
        scanAndWait(pictures, false);
        ((MediaSourcePluginConfig) pictures.getConfig()).setMaxItemSize(10);
        // The limit was lowered after the first scan, so keep.jpg already has its row, and big.jpg
        // is the only new file that the test expects to exceed a limit of 10.
        File big = picture(camera, "big.jpg", now + 1000);

        scanAndWait(pictures, true);

        assertNotNull(MediaMetadata.retrieveItemTupleForLocalFile(keep, pictures.getMetadataTable()));
        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(big, pictures.getMetadataTable()));
        assertNotNull(MediaMetadata.retrieveItemTupleForLocalFile(big, pictures.getExcludedMetadataTable()));
    }

    @Test
    public void newFileInMonitoredFolderBecomesDirtyRowAndRequestsPush() throws Exception {
        File shot = picture(camera, "shot.jpg", System.currentTimeMillis());
        ShadowApplication shadowApp = shadowOf(context);
        while (shadowApp.getNextStartedService() != null) {
            // Drop the requests made while the application started
        }

        // onEvent is called directly with CLOSE_WRITE and the bare file name, as the observer
        // would report a finished write in that folder, so the test does not wait on real file
        // events.
        new AndroidFileObserver(pictures, camera.getPath(), context, app.getController())
                .onEvent(FileObserver.CLOSE_WRITE, "shot.jpg");

        Tuple row = MediaMetadata.retrieveItemTupleForLocalFile(shot, pictures.getMetadataTable());
        assertNotNull(row);
        assertEquals(1, number(row, "dirty"));
        assertEquals(1, number(row, "dirty_content"));
        Intent sync = shadowApp.getNextStartedService();
        assertNotNull(sync);
        assertEquals(AutoSyncServiceHandler.ACTION_START_SYNC, sync.getAction());
        assertEquals("push", sync.getStringExtra(AutoSyncServiceHandler.EXTRA_REASON));
        int[] ids = sync.getIntArrayExtra(AutoSyncServiceHandler.EXTRA_SOURCE_IDS);
        // The request may name other sources too; only the pictures source is required.
        assertTrue(contains(ids, 16));
    }

    @Test
    public void mountedStorageIsMonitoredAgainAndScanned() throws Exception {
        File shot = picture(camera, "mounted.jpg", System.currentTimeMillis() + 60000);
        ShadowApplication shadowApp = shadowOf(context);
        while (shadowApp.getNextStartedService() != null) {
            // Drop the requests made while the application started
        }
        // The latch is registered before the mount intent is sent, so a completion message sent
        // quickly is not missed.
        CountDownLatch scanned = scanLatch(pictures);

        File root = Environment.getExternalStorageDirectory();
        // The mount intent carries the storage root as a file URI.
        new MediaIntentReceiver().onReceive(context,
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));

        assertTrue(scanned.await(20, TimeUnit.SECONDS));
        Vector<Integer> restarted = new Vector<Integer>();
        Intent intent;
        // Only restart-monitoring requests are collected; every other queued service intent is
        // drained and ignored.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (AutoSyncServiceHandler.ACTION_RESTART_MONITORING.equals(intent.getAction())) {
                restarted.add(intent.getIntExtra(AutoSyncServiceHandler.EXTRA_SOURCE_ID, -1));
            }
        }
        // Each of the four sources must be asked to restart monitoring; the list itself serves as
        // the failure message.
        assertTrue(restarted.toString(), restarted.contains(16) && restarted.contains(128)
                && restarted.contains(256) && restarted.contains(512));
        assertNotNull(MediaMetadata.retrieveItemTupleForLocalFile(shot, pictures.getMetadataTable()));
        // Waits for the first scans of the other sources, so they do not keep running into the
        // next test.
        waitOtherScans();
    }

    @Test
    public void oversizeFileGoesToExcludedWithNotification() throws Exception {
        ((MediaSourcePluginConfig) pictures.getConfig()).setMaxItemSize(10);
        // The limit is lowered before the file exists, so the observer event applies it the first
        // time it sees the file.
        File big = picture(camera, "big.jpg", System.currentTimeMillis());

        new AndroidFileObserver(pictures, camera.getPath(), context, app.getController())
                .onEvent(FileObserver.CLOSE_WRITE, "big.jpg");

        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(big, pictures.getMetadataTable()));
        Tuple ex = MediaMetadata.retrieveItemTupleForLocalFile(big, pictures.getExcludedMetadataTable());
        // Its thumbnail is named as an excluded row's, apart from the one of the row with its id
        assertTrue(string(ex, "thumbnail_path").endsWith("thumb_" + ex.getKey() + "_excluded.jpg"));
        // Exactly one notification is expected: the ItemsIgnoredNotification that names the file.
        assertEquals(1, messages.size());
        NotificationMessage msg = (NotificationMessage) messages.get(0);
        assertTrue(msg.getNotification() instanceof ItemsIgnoredNotification);
        assertTrue(msg.getNotification().getDetailedMessage().contains("big.jpg"));
    }

    @Test
    public void scanSkipsHiddenEmptyAndOtherSourcesFilesAndMovesConflictingDates() throws Exception {
        long now = System.currentTimeMillis() + 60000;
        File ok = picture(camera, "ok.jpg", now);
        File twin = picture(camera, "twin.jpg", now);
        // A leading dot makes the file hidden. It and the zero-byte file below must be in neither
        // table.
        File hidden = picture(camera, ".hidden.jpg", now);
        File empty = new File(camera, "empty.jpg");
        empty.createNewFile();

        scanAndWait(pictures, false);

        Table dl = pictures.getMetadataTable();
        Table ex = pictures.getExcludedMetadataTable();
        // Two pictures of the same time: the unique order_date of one of them moves by 1 ms
        long okDate = number(MediaMetadata.retrieveItemTupleForLocalFile(ok, dl), "order_date");
        long twinDate = number(MediaMetadata.retrieveItemTupleForLocalFile(twin, dl), "order_date");
        // Which of the two files moves is not fixed, so only the absolute difference is checked:
        // with both files at now, one keeps now and the other ends 1 ms away.
        assertEquals(1, Math.abs(okDate - twinDate));
        for (File f : new File[] { hidden, empty }) {
            assertNull(MediaMetadata.retrieveItemTupleForLocalFile(f, dl));
            assertNull(MediaMetadata.retrieveItemTupleForLocalFile(f, ex));
        }

        // The files source takes every file of its folder but the other media sources' ones
        MediaSourcePlugin files = (MediaSourcePlugin) app.getSourcePluginManager().getSource(256);
        // The files source's own folder comes from getStoreToDirectory.
        File folder = new File(files.getStoreToDirectory());
        File doc = new File(folder, "doc.pdf");
        write(doc, "%PDF-1.4");
        doc.setLastModified(now);
        File photo = picture(folder, "photo.jpg", now);

        scanAndWait(files, false);

        assertNotNull(MediaMetadata.retrieveItemTupleForLocalFile(doc, files.getMetadataTable()));
        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(photo, files.getMetadataTable()));
        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(photo, files.getExcludedMetadataTable()));
    }

    @Test
    public void scanWithoutThumbnailsAddsTheFilesOfEachFolderOnce() throws Exception {
        long now = System.currentTimeMillis() + 60000;
        picture(camera, "first.jpg", now);
        // camera.getParentFile() is DCIM, so the second picture lands in DCIM/Other, next to
        // Camera.
        picture(new File(camera.getParentFile(), "Other"), "second.jpg", now + 1000);
        CountDownLatch done = scanLatch(pictures);

        // scan(false) is started directly, because scanAndWait always uses scan(true).
        pictures.getMediaDirectoryScanner().scan(false);

        assertTrue(done.await(20, TimeUnit.SECONDS));
        // count returns the number of rows with exactly that name, so 1 shows that neither file
        // was added twice.
        assertEquals(1, count(pictures.getMetadataTable(), "first.jpg"));
        assertEquals(1, count(pictures.getMetadataTable(), "second.jpg"));
    }

    @Test
    public void galleryPicturesInAFolderOfOtherSourcesOnlyAreNotImported() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        File clip = new File(movies, "clip.mp4");
        write(clip, "video");
        // A row for Movies/clip.mp4 in the videos table makes Movies a folder that already holds
        // another source's file.
        Table videos = app.getSourcePluginManager().getSource(128).getMetadataTable();
        videos.open();
        Tuple row = videos.createNewRow();
        row.setField(videos.getColIndexOrThrow("name"), "clip.mp4");
        row.setField(videos.getColIndexOrThrow("item_path"), "file://" + clip.getPath());
        row.setField(videos.getColIndexOrThrow("order_date"), 1000L);
        videos.insert(row);
        videos.close();
        // The app is rebuilt after the insert, so the new instance starts with the row already in
        // the videos table. The credentials check is cleared again, as setUp did.
        TestSupport.resetApp();
        app = AppInitializer.getInstance(context);
        pictures = (MediaSourcePlugin) app.getSourcePluginManager().getSource(16);
        app.getController().getConfiguration().setCredentialsCheckPending(false);
        long now = System.currentTimeMillis() + 60000;
        File shot = picture(camera, "shot.jpg", now);
        File still = picture(movies, "still.jpg", now + 1000);
        // The cursor rows give the gallery one picture in Movies and one in Camera.
        final MatrixCursor gallery = new MatrixCursor(new String[] { "_id", "_data" });
        gallery.addRow(new Object[] { 1L, still.getPath() });
        gallery.addRow(new Object[] { 2L, shot.getPath() });
        // Registered under the authority "media", the authority of Android's MediaStore URIs, so
        // gallery queries made during the scan reach this provider.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                // Only a query asking for exactly two columns gets the gallery cursor; any other
                // query gets null.
                return columns.length == 2 ? gallery : null;
            }

            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });

        scanAndWait(pictures, false);

        assertNotNull(MediaMetadata.retrieveItemTupleForLocalFile(shot, pictures.getMetadataTable()));
        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(still, pictures.getMetadataTable()));
        // still.jpg sits in Movies, a folder that already holds a videos-source file, and must be
        // kept out of both tables, while shot.jpg in Camera is added.
        assertNull(MediaMetadata.retrieveItemTupleForLocalFile(still, pictures.getExcludedMetadataTable()));
    }

    @Test
    public void settingsOfAnOlderReleaseHaveTheMetadataUpgradedOnce() throws Exception {
        File moved = picture(camera, "moved.jpg", System.currentTimeMillis());
        Table dl = pictures.getMetadataTable();
        dl.open();
        Tuple row = dl.createNewRow();
        row.setField(dl.getColIndexOrThrow("name"), "moved.jpg");
        row.setField(dl.getColIndexOrThrow("size"), moved.length());
        row.setField(dl.getColIndexOrThrow("item_path"), "/sdcard/DCIM/Camera/moved.jpg");
        row.setField(dl.getColIndexOrThrow("order_date"), 1000L);
        row.setField(dl.getColIndexOrThrow("last_modified"), 1000L);
        dl.insert(row);
        dl.close();
        // Settings of a release that stored no version
        context.getSharedPreferences("source_pictures", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", true).commit();

        // Rebuilding the app loads these settings and runs the upgrade during initialization,
        // before the test starts any scan.
        TestSupport.resetApp();
        app = AppInitializer.getInstance(context);
        pictures = (MediaSourcePlugin) app.getSourcePluginManager().getSource(16);

        Tuple fixed = MediaMetadata.retrieveItemTupleForLocalFile(moved, pictures.getMetadataTable());
        assertNotNull(fixed);
        // After the upgrade the row is found from the file, and its last_modified now equals the
        // file's real time instead of 1000.
        assertEquals(moved.lastModified(), number(fixed, "last_modified"));
        assertFalse(((MediaSourcePluginConfig) pictures.getConfig()).isUpgradePending());
    }

    /**
     * Starts either a full scan or scan(true) on the source, then blocks for up to 20 seconds
     * until its SCAN_COMPLETED message arrives; a timeout fails the assertion instead of hanging.
     */
    private void scanAndWait(MediaSourcePlugin source, boolean full) throws Exception {
        CountDownLatch done = scanLatch(source);
        if (full) {
            source.getMediaDirectoryScanner().fullScan();
        } else {
            source.getMediaDirectoryScanner().scan(true);
        }
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * The handler ignores messages from other sources and with other codes. On the first
     * completion for this source it unregisters itself and releases the latch, so each latch
     * counts exactly one scan; callers must create it before they start the scan.
     */
    private CountDownLatch scanLatch(final MediaSourcePlugin source) {
        final CountDownLatch done = new CountDownLatch(1);
        BusService.registerMessageHandler(MediaDirectoryScanner.ScanMessage.class, new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                MediaDirectoryScanner.ScanMessage scan = (MediaDirectoryScanner.ScanMessage) message;
                if (scan.getSourcePlugin() == source
                        && scan.getCode() == MediaDirectoryScanner.ScanMessage.SCAN_COMPLETED) {
                    BusService.unregisterMessageHandler(MediaDirectoryScanner.ScanMessage.class, this);
                    done.countDown();
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        });
        return done;
    }

    /**
     * Polls each other source's first-scan flag every 50 ms, for up to 20 seconds per source; a
     * source that is still unscanned at the deadline is passed over without failing the test.
     */
    private void waitOtherScans() throws Exception {
        for (int id : new int[] { 128, 256, 512 }) {
            MediaSourcePlugin s = (MediaSourcePlugin) app.getSourcePluginManager().getSource(id);
            long end = System.currentTimeMillis() + 20000;
            while (!((MediaSourcePluginConfig) s.getConfig()).isFirstScanDone()
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
    }

    private static File picture(File dir, String name, long lastModified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // A 64 by 48 image with one red pixel is written by ImageIO as a JPEG, giving a small
        // picture that can really be decoded.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        img.setRGB(10, 10, 0xff0000);
        ImageIO.write(img, "jpg", f);
        // The time is set after the write, because writing the file sets its modification time to
        // the current time.
        f.setLastModified(lastModified);
        return f;
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
    }

    /**
     * Opens the table, counts the rows whose name column matches name, then closes the result and
     * the table.
     */
    private static int count(Table t, String name) throws Exception {
        t.open();
        QueryFilter f = t.createQueryFilter();
        f.setValueFilter(t.getColIndexOrThrow("name"), true, 0, name);
        QueryResult r = t.query(f);
        int n = r.getCount();
        r.close();
        t.close();
        return n;
    }

    private static String string(Tuple t, String col) {
        return t.getStringField(t.getColIndexOrThrow(col));
    }

    /**
     * getLongField returns a boxed Long, and unboxing it throws NullPointerException when the
     * field is null.
     */
    private static long number(Tuple t, String col) {
        return t.getLongField(t.getColIndexOrThrow(col)).longValue();
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }
}
