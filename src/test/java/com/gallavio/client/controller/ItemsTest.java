/*
 * Drives the client's item screens, triggers and services against a local sync server and checks
 * their effects on disk, in the metadata tables, on the server and in what the UI recorders
 * captured. Each test builds one or more Source plugins, which keep SQLite tables and put their
 * files under dir/<tag>/data, tmp and store. Rows are added either by uploading content to the
 * server and inserting a cloud-only row (remoteItem) or by pointing a row at a file on disk
 * (localItem). The test then calls a controller, trigger or service and waits for asynchronous
 * results through blocking queues with timeouts. setUp starts a new server for every test and
 * tearDown stops it, so no test depends on another's server state.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.engine.RescheduleStrategy;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.MusicMetadata;
import com.gallavio.client.source.PictureMetadata;
import com.gallavio.client.source.VideoMetadata;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.SQLiteTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import syncstub.SyncServer;

/**
 * Opening, playing, saving, sharing and deleting items through the controllers, against the sync
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    /**
     * Started on port 0 in every setUp; every URL the tests build reads the actual port back
     * through getPort.
     */
    private SyncServer server;
    private AndroidConfiguration cfg;
    private AndroidController controller;
    /**
     * Root for the tests' own files and for each source's data, tmp and store directories; it is
     * never created up front, because write() makes parent directories as needed.
     */
    private File dir;
    /** What the display manager and the screens were asked: "message: ...", "image: ...". */
    private final LinkedBlockingQueue<String> shown = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0, new File("stubs/server/accounts.txt"));
        Context app = RuntimeEnvironment.getApplication();
        NetworkStatus.init(app);
        AndroidCustomization customization = new AndroidCustomization();
        cfg = new AndroidConfiguration(app, customization);
        // The sync URL and credentials are set after load, so they override whatever load read
        // from storage.
        cfg.load();
        cfg.setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        cfg.setUsername("demo");
        cfg.setPassword("demo");
        controller = new AndroidController(new ControllerDataFactory() {
            public Labels createLabels() {
                return null;
            }
        }, cfg, customization, new AndroidLocalization(app), null, null, new TaskExecutor(), app);
        // No UI screen is given, so getUiScreen on this recorder returns null; its messages and
        // answered questions still go through the recorder.
        controller.setDisplayManager(recorder(DisplayManager.class, null));
        dir = new File(app.getFilesDir(), "items");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cloudOnlyPicturePreviewIsDownloadedAndShown() throws Exception {
        // Pictures are not playable, so opening one shows its preview instead of handing it to
        // another app.
        Source pictures = source(16, "pictures", "picture", false);
        Long first = remoteItem(pictures, "a.jpg", jpeg());
        Long second = remoteItem(pictures, "b.jpg", jpeg());
        // These overrides keep the controller off real UI: no screen class, no menu and a hide-bar
        // task that does nothing.
        OpenPictureScreenController c = new OpenPictureScreenController() {
            public Class getOpenItemScreenClass() {
                return Object.class;
            }
            public void updateMenu() {
            }
            protected TimerTask getHideActionBarTask() {
                return idle();
            }
        };
        c.setSourcePlugin(pictures);
        c.setController(controller);
        c.setOpenItemScreen(recorder(OpenItemScreen.class, null));
        // second is at index 1 of the set, so its preview record must end in " at 1".
        c.open(set(first, second), second);

        String preview = new File(dir, "pictures/data/preview_" + second + ".jpg").getPath();
        // next returns null on timeout, so a preview that is never set fails here with a null
        // actual value.
        assertEquals("image: " + preview + " at 1", next("image: " + preview));
        assertEquals("file://" + preview, field(pictures, second, "preview_path"));
        // Reading the file back with ImageIO proves the download holds a decodable image rather
        // than an empty or partial file.
        assertTrue(ImageIO.read(new File(preview)).getWidth() > 0);

        // Swiping on to the first item downloads its preview too
        c.moveTo(0);
        // Moving to index 0 gives the first item's preview its own file and an " at 0" record.
        String other = new File(dir, "pictures/data/preview_" + first + ".jpg").getPath();
        assertEquals("image: " + other + " at 0", next("image: " + other));
    }

    @Test
    public void localFileOpensWithActionViewAndRemoteOneIsDownloadedFirst() throws Exception {
        // Files are playable, so onPlay hands the item to another app through an intent.
        Source files = source(256, "files", "file", true);
        File local = new File(dir, "report.pdf");
        write(local, "local".getBytes());
        Long localId = localItem(files, local, "application/pdf");
        Long remoteId = remoteItem(files, "notes.txt", "remote notes".getBytes());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OpenFileScreenController c = fileController();
        c.setSourcePlugin(files);
        c.setController(controller);
        c.open(set(localId, remoteId), localId);
        // The screen is set after open here; its getUiScreen returns the activity, so every intent
        // the controller starts is recorded on that activity's shadow.
        c.setOpenItemScreen(recorder(OpenItemScreen.class, activity));

        c.onPlay();
        // The local file needs no download, so its intent must already be recorded; nothing is
        // waited for.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The intent data is the row's item_path exactly as localItem stored it.
        assertEquals("file://" + local.getPath(), view.getData().toString());

        c.moveTo(1);
        c.onPlay();
        // The remote item is downloaded off the main thread first, so the intent only appears
        // after polling.
        view = waitForActivity(activity);
        File downloaded = new File(dir, "files/store/notes.txt");
        assertEquals("file://" + downloaded.getPath(), view.getData().toString());
        // The type comes from the server's mimetype, which remoteItem set to text/plain for a .txt
        // name.
        assertEquals("text/plain", view.getType());
        assertEquals("remote notes", new String(java.nio.file.Files.readAllBytes(downloaded.toPath())));
        // After the download the row's item_path points at the file in the store directory.
        assertEquals("file://" + downloaded.getPath(), field(files, remoteId, "item_path"));
    }

    @Test
    public void audioFileOpenedSecondShowsItsIconOnItsOwnPage() throws Exception {
        Source files = source(256, "files", "file", true);
        File pdf = new File(dir, "a.pdf");
        File mp3 = new File(dir, "b.mp3");
        write(pdf, "pdf".getBytes());
        write(mp3, "mp3".getBytes());
        Long pdfId = localItem(files, pdf, "application/pdf");
        Long mp3Id = localItem(files, mp3, "audio/mpeg");
        OpenFileScreenController c = fileController();
        c.setSourcePlugin(files);
        c.setController(controller);
        c.setOpenItemScreen(recorder(OpenItemScreen.class, null));
        // Opening at mp3Id, the second id in the set, so the icon record must carry position 1.
        c.open(set(pdfId, mp3Id), mp3Id);

        // The music icon goes on the page of the track that is open
        assertTrue(next("image: ").endsWith(" at 1"));
    }

    @Test
    public void remoteVideoIsStreamedToThePlayer() throws Exception {
        // Videos are playable and remote, so onPlay must produce a streaming URL instead of a
        // local file.
        Source videos = source(128, "videos", "video", true);
        Long id = remoteItem(videos, "clip.mp4", "not really a video".getBytes());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OpenVideoScreenController c = new OpenVideoScreenController() {
            public Class getOpenItemScreenClass() {
                return Object.class;
            }
            public void updateMenu() {
            }
            protected TimerTask getHideActionBarTask() {
                return idle();
            }
        };
        c.setSourcePlugin(videos);
        c.setController(controller);
        c.open(set(id), id);
        c.setOpenItemScreen(recorder(OpenItemScreen.class, activity));
        // No download is waited for here: the intent carries the server URL.
        c.onPlay();

        Intent view = waitForActivity(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        String url = view.getData().toString();
        // The URL must lead back to this test's server under the video media path.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/sapi/media/video/"));
        // The stream works without credentials
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // No Authorization header is set on this connection, so a 200 shows the URL alone gives
        // access.
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    public void saveToGalleryWritesTheFileAndPostsTheNotification() throws Exception {
        Source pictures = source(16, "pictures", "picture", false);
        byte[] content = jpeg();
        Long id = remoteItem(pictures, "sunset.jpg", content);
        final LinkedBlockingQueue<NotificationMessage> notes = new LinkedBlockingQueue<NotificationMessage>();
        // Collects every NotificationMessage posted while this test runs.
        BusMessageHandler h = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                notes.add((NotificationMessage) message);
            }
            public boolean runOnSeparateThread() {
                return false;
            }
        };
        // Registered before saveItems so a notification posted early cannot be missed.
        BusService.registerMessageHandler(NotificationMessage.class, h);
        try {
            Vector<Long> ids = new Vector<Long>();
            ids.add(id);
            new SaveItemsTrigger(pictures, controller).saveItems(null, ids);
            NotificationMessage note = notes.poll(20, TimeUnit.SECONDS);
            assertNotNull(note);
            // The notification must carry the localized success text, looked up with the same key
            // the app uses.
            assertTrue(note.toString(), note.toString().contains(
                    controller.getLocalization().getLanguage("save_to_gallery_success_notification")));
        } finally {
            // Unregistered in finally so later tests do not feed this test's queue even when an
            // assertion fails.
            BusService.unregisterMessageHandler(NotificationMessage.class, h);
        }
        File saved = new File(dir, "pictures/store/sunset.jpg");
        // A length equal to the uploaded content shows the whole file was written to the store
        // directory.
        assertEquals(content.length, saved.length());
        assertEquals("file://" + saved.getPath(), field(pictures, id, "item_path"));
    }

    @Test
    public void saveOfAnItemAlreadyDownloadingEndsWithThatDownload() throws Exception {
        Source pictures = source(16, "pictures", "picture", false);
        Vector<Long> ids = new Vector<Long>();
        ids.add(remoteItem(pictures, "twice.jpg", jpeg()));
        LinkedBlockingQueue<String> ends = new LinkedBlockingQueue<String>();
        // The first request's download waits in the executor while the item is saved again
        controller.getNetworkTaskExecutor().setMaxThreads(0);
        new SaveItemsTrigger(pictures, controller).saveItems(null, ids);
        // Only this second trigger has a listener, so ends records only its end.
        saveTrigger(pictures, null, ends).saveItems(null, ids);
        // Allowing two threads lets the pending download run; the second request then ends with
        // it, as one saved item.
        controller.getNetworkTaskExecutor().setMaxThreads(2);
        assertEquals("1 saved, 0 failed", ends.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void saveEndsWithTheItemsDownloadNotWithItsThumbnails() throws Exception {
        Source pictures = source(16, "pictures", "picture", false);
        Long id = remoteItem(pictures, "viewed.jpg", jpeg());
        Vector<Long> ids = new Vector<Long>();
        ids.add(id);
        LinkedBlockingQueue<String> ends = new LinkedBlockingQueue<String>();
        TaskExecutor executor = controller.getNetworkTaskExecutor();
        // No threads, so the save's download and the thumbnail's download both sit queued in the
        // executor.
        executor.setMaxThreads(0);
        saveTrigger(pictures, null, ends).saveItems(null, ids);
        ((GallavioMediaSyncSource) pictures.getSyncSource()).restoreLocallyMissingThumbnail(
                MediaMetadata.retrieveItemTuple(id, pictures.getMetadataTable()));
        // The thumbnail's download ends while the item's own one still waits
        ((Task) executor.getTasks().lastElement()).run();
        // poll without a timeout returns at once; null shows the thumbnail's end did not end the
        // save.
        assertEquals(null, ends.poll());
        executor.setMaxThreads(2);
        assertEquals("1 saved, 0 failed", ends.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void saveOfAnItemAlreadyOnTheDeviceTellsItsEnd() throws Exception {
        Source pictures = source(16, "pictures", "picture", false);
        // The row points at a file already on the device, so the save needs no download.
        pictures.setSavingItemsUserMessageKey("share_option_save_to_gallery_user_message");
        File local = new File(dir, "here.jpg");
        write(local, jpeg());
        Vector<Long> ids = new Vector<Long>();
        ids.add(localItem(pictures, local, "image/jpeg"));
        LinkedBlockingQueue<String> ends = new LinkedBlockingQueue<String>();
        // No strategy is given, so the trigger is built with a null RescheduleStrategy.
        saveTrigger(pictures, null, ends).saveItems(null, ids);
        // poll without a timeout: the end must already have been reported when saveItems returned,
        // with nothing counted as saved or failed.
        assertEquals("0 saved, 0 failed", ends.poll());
    }

    @Test
    public void saveRetriedAfterANetworkErrorDownloadsTheItem() throws Exception {
        final Source pictures = source(16, "pictures", "picture", false);
        final Long id = remoteItem(pictures, "retried.jpg", jpeg());
        // The real URL is kept so the strategy can put it back for the retry.
        final String url = field(pictures, id, "item_remote_url");
        // Port 1 on loopback is expected to refuse connections, so the first download fails.
        setField(pictures, id, "item_remote_url", "http://127.0.0.1:1/offline");
        Vector<Long> ids = new Vector<Long>();
        ids.add(id);
        LinkedBlockingQueue<String> ends = new LinkedBlockingQueue<String>();
        saveTrigger(pictures, new RescheduleStrategy() {
            public long computeNextRescheduleDelay(int retryAttempt) {
                // The network is back for the retry
                setField(pictures, id, "item_remote_url", url);
                // Trace: attempt 0 fails, the strategy restores the URL and returns a 100 ms
                // delay, and the retry succeeds; any later attempt would get -1.
                return retryAttempt == 0 ? 100 : -1;
            }
        }, ends).saveItems(null, ids);
        // The first end reports the failure together with willBeRetried set.
        assertEquals("0 saved, 1 failed, retried", ends.poll(10, TimeUnit.SECONDS));
        assertEquals("1 saved, 0 failed", ends.poll(10, TimeUnit.SECONDS));
        assertTrue(new File(dir, "pictures/store/retried.jpg").exists());
    }

    @Test
    public void shareReachesTheServerAfterConnectingTheService() throws Exception {
        Source pictures = source(16, "pictures", "picture", false);
        Long id = remoteItem(pictures, "party.jpg", jpeg());
        // The service cache is filled from the server; refreshServiceCacheNow returns true on
        // success.
        ExternalServiceCache cache = controller.getExternalServiceCache();
        assertTrue(cache.refreshServiceCacheNow());
        Service facebook = cache.getCachedService("facebook");
        assertTrue(facebook.supportSource("picture"));
        assertNotNull(facebook.getIcon());
        Vector<Long> ids = new Vector<Long>();
        ids.add(id);
        ShareItemsHandler handler = new ShareItemsHandler(pictures, null, controller);

        // Not connected: the server refuses, then accepts once the token is given
        facebook.setAuthorized(true);
        // The service is only marked authorized locally with no token given, so the server refuses
        // the share.
        assertFalse(handler.share(ids, facebook));
        // The refusal clears the local authorized flag.
        assertFalse(facebook.isAuthorized());
        cache.authorizeService(facebook, "token-1", "Demo", null);
        assertTrue(handler.share(ids, facebook));
        // The second service is shared to with no authorize step in this test.
        assertTrue(handler.share(ids, cache.getCachedService("mail")));

        String guid = field(pictures, id, "guid");
        // The server records the shared item's guid under the account and service name.
        assertEquals(guid, server.getShares("demo", "facebook").get(0).get(0));
        assertEquals("facebook\u001Fmail", field(pictures, id, "exported"));
    }

    @Test
    public void deleteRemovesTheRowAndTheServerCopy() throws Exception {
        Source pictures = source(16, "pictures", "picture", false);
        Long id = remoteItem(pictures, "gone.jpg", jpeg());
        Long kept = remoteItem(pictures, "kept.jpg", jpeg());
        Vector<Long> ids = new Vector<Long>();
        ids.add(id);
        final LinkedBlockingQueue<String> done = new LinkedBlockingQueue<String>();
        // The display manager recorder answers any ask... call by running its third argument, so
        // the delete prompt is confirmed without UI.
        new DeleteDialogController(ids, pictures, null, controller).promptItemDeletion(new Runnable() {
            public void run() {
                done.add("done");
            }
        });
        assertEquals("done", done.poll(10, TimeUnit.SECONDS));
        // retrieveItemTuple returns null once the row is deleted, while the other item's row
        // stays.
        assertEquals(null, MediaMetadata.retrieveItemTuple(id, pictures.getMetadataTable()));
        assertNotNull(MediaMetadata.retrieveItemTuple(kept, pictures.getMetadataTable()));
        // The server now lists a single picture, and the next assertion checks that it is the kept
        // one.
        assertEquals(1, sapi().query("GET", "/sapi/media/picture", null).getJSONArray("items").length());
        assertEquals(field(pictures, kept, "guid"),
                sapi().query("GET", "/sapi/media/picture", null).getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void backgroundServicePlaysTwoTracksOneAfterTheOther() throws Exception {
        Source music = source(512, "music", "audio", true);
        Playback playback = new Playback();
        File[] files = { new File(dir, "one.mp3"), new File(dir, "two.mp3") };
        for (int i = 0; i < files.length; i++) {
            write(files[i], "mp3".getBytes());
            // Each track is given a 1000 ms duration and 0 preparation delay in the shadow player,
            // keyed by the same file URI the row uses.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(files[i])), new ShadowMediaPlayer.MediaInfo(1000, 0));
            // The tracks go into the playback in order, so track 0 is one.mp3 and track 1 is
            // two.mp3.
            playback.add(new ItemLocation(localItem(music, files[i], "audio/mpeg"), music));
        }
        playback.moveTo(playback.new Position(0));
        BackgroundMusicPlayerService service =
                Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        service.setUp(controller, music, playback);

        assertTrue(service.playMusic());
        // 500 ms of main-looper time lets the first track start without reaching its 1000 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, service.getStatus());
        assertEquals(0, playback.getPosition().getTrack().intValue());
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's content intent carries the id of the item at the current position
        // under the "id" extra.
        assertEquals(playback.getItemAt(playback.getPosition()).getId(), open.getExtras().get("id"));

        // The first track ends: the second one plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The further 1000 ms passes the first track's end; the extra 200 ms lets the service
        // start the second track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, playback.getPosition().getTrack().intValue());
        assertEquals(2, service.getStatus());
        // After the last one the music stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(-2, service.getStatus());
    }

    // ------------------------------------------------------------------ helpers

    /** A source of the test, with its own directories under dir. */
    private class Source extends AndroidSourcePlugin {
        /**
         * Selects both the metadata class built in metadata() and the SAPI data type that source()
         * sets.
         */
        private final String type;
        private final boolean playable;
        /**
         * Built lazily by metadata(), and every table accessor goes through it, so all of them
         * share one instance.
         */
        private MediaMetadata metadata;

        Source(int id, String tag, String type, boolean playable) {
            // The tag also names the source's directory under dir.
            super(id, tag);
            this.type = type;
            this.playable = playable;
        }

        protected SourceConfig createSourceConfig() {
            return new SourceConfig(getTag(), "application/*", type);
        }

        /**
         * Built under dir/<tag>: previews go to data and downloaded items to store, as the tests'
         * paths show; its MediaTracker watches the same metadata table.
         */
        protected SyncSource setupSyncSource(SourceConfig sc) {
            File base = new File(dir, getTag());
            return new GallavioMediaSyncSource(sc, new MediaTracker(getMetadataTable()),
                    new File(base, "data").getPath(), new File(base, "tmp").getPath(),
                    new File(base, "store").getPath(), new Vector<String>(), metadata(), null,
                    null, null, controller);
        }

        protected SourcePluginConfig setupSourcePluginConfig(SourceConfig sc) {
            return new SourcePluginConfig();
        }

        /**
         * Tables are real SQLite tables in the test application.
         */
        protected Table createTable(String name, TableSchema schema) {
            return new SQLiteTable(RuntimeEnvironment.getApplication(), name, schema);
        }

        protected ExternalAppManager createExternalAppManager() {
            return new ExternalAppManager(this);
        }

        /**
         * Synchronized so concurrent callers cannot create two MediaMetadata instances; "picture",
         * "video" and "audio" map to their subclasses and any other type, such as "file", to plain
         * MediaMetadata.
         */
        private synchronized MediaMetadata metadata() {
            if (metadata == null) {
                metadata = type.equals("picture") ? new PictureMetadata(this)
                        : type.equals("video") ? new VideoMetadata(this)
                        : type.equals("audio") ? new MusicMetadata(this) : new MediaMetadata(this);
            }
            return metadata;
        }

        public Table getMetadataTable() {
            return metadata().getMetadataTable();
        }

        public Table getExcludedMetadataTable() {
            return metadata().getExcludedMetadataTable();
        }

        public boolean isSourcePlayable() {
            return playable;
        }
    }

    private Source source(int id, String tag, String type, boolean playable) {
        // init is run before setSapiDataType; remoteItem later builds its upload path from the
        // SAPI data type.
        Source s = new Source(id, tag, type, playable);
        s.init(controller);
        s.setSapiDataType(type);
        return s;
    }

    private SapiHandler sapi() {
        // A new handler per call, logged in with the credentials set in setUp.
        return new SapiHandler(cfg);
    }

    /** Uploads an item to the server and adds its remote-only row. */
    private Long remoteItem(Source source, String name, byte[] content) throws Exception {
        // The name goes into the query string unencoded, so it must need no escaping.
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/sapi/media/"
                + source.getSapiDataType() + "?name=" + name);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The server is given this fixed Authorization header for every upload.
        conn.setRequestProperty("Authorization", "Basic ZGVtbzpkZW1v");
        // The content type follows the name's extension: .jpg and .mp4 get their types and every
        // other name gets text/plain.
        conn.setRequestProperty("Content-Type", name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : "text/plain");
        OutputStream out = conn.getOutputStream();
        out.write(content);
        out.close();
        // The server's JSON answer supplies the guid, mimetype and remote URLs copied into the
        // row.
        JSONObject item = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
        Table t = source.getMetadataTable();
        Tuple row = t.createNewRow();
        row.setField(t.getColIndexOrThrow("name"), name);
        row.setField(t.getColIndexOrThrow("guid"), item.getString("id"));
        // An empty item_path marks the item as not on the device.
        row.setField(t.getColIndexOrThrow("item_path"), "");
        row.setField(t.getColIndexOrThrow("mime"), item.getString("mimetype"));
        row.setField(t.getColIndexOrThrow("item_remote_url"), item.getString("item_remote_url"));
        row.setField(t.getColIndexOrThrow("thumbnail_remote_url"), item.getString("thumbnail_remote_url"));
        row.setField(t.getColIndexOrThrow("preview_remote_url"), item.getString("preview_remote_url"));
        row.setField(t.getColIndexOrThrow("size"), Long.valueOf(content.length));
        // Remote rows get upload_content_status 2 and local rows 0; tests never change these
        // values.
        row.setField(t.getColIndexOrThrow("upload_content_status"), Long.valueOf(2));
        return insert(t, row);
    }

    private Long localItem(Source source, File file, String mime) throws Exception {
        Table t = source.getMetadataTable();
        Tuple row = t.createNewRow();
        row.setField(t.getColIndexOrThrow("name"), file.getName());
        row.setField(t.getColIndexOrThrow("item_path"), "file://" + file.getPath());
        row.setField(t.getColIndexOrThrow("mime"), mime);
        row.setField(t.getColIndexOrThrow("item_remote_url"), "");
        row.setField(t.getColIndexOrThrow("size"), Long.valueOf(file.length()));
        row.setField(t.getColIndexOrThrow("upload_content_status"), Long.valueOf(0));
        return insert(t, row);
    }

    /**
     * Static and never reset, so it keeps counting across tests; each inserted row gets the next
     * value, e.g. 1 then 2, in insertion order.
     */
    private static long orderDate = 1;

    /**
     * Sets the shared ordering and last_modified fields, inserts inside open/close and returns
     * row.getKey() afterwards, the id the tests pass around.
     */
    private Long insert(Table t, Tuple row) throws Exception {
        row.setField(t.getColIndexOrThrow("order_date"), Long.valueOf(orderDate++));
        row.setField(t.getColIndexOrThrow("last_modified"), Long.valueOf(0));
        t.open();
        try {
            t.insert(row);
        } finally {
            t.close();
        }
        return row.getKey();
    }

    private static String field(Source source, Long id, String column) {
        Tuple t = MediaMetadata.retrieveItemTuple(id, source.getMetadataTable());
        // Throws NullPointerException if the row no longer exists, since retrieveItemTuple then
        // returns null.
        return t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(column));
    }

    /**
     * Wraps checked failures in IllegalStateException so it can be called from the
     * RescheduleStrategy callback, whose method declares none.
     */
    private static void setField(Source source, Long id, String column, String value) {
        Table t = source.getMetadataTable();
        Tuple row = MediaMetadata.retrieveItemTuple(id, t);
        row.setField(t.getColIndexOrThrow(column), value);
        try {
            t.open();
            t.update(row);
            t.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A save trigger that puts "N saved, M failed[, retried]" in ends at the end of each request. */
    private SaveItemsTrigger saveTrigger(Source source, RescheduleStrategy strategy,
            final LinkedBlockingQueue<String> ends) {
        SaveItemsTrigger trigger = new SaveItemsTrigger(source, controller, strategy);
        trigger.setSaveListener(new SaveItemsTrigger.SaveListener() {
            public void saveStarted() {
            }
            public void saveCompleted(int successes, int failures, int lastErrorCode,
                    boolean cancelled, boolean willBeRetried) {
                ends.add(successes + " saved, " + failures + " failed" + (willBeRetried ? ", retried" : ""));
            }
        });
        return trigger;
    }

    /**
     * A fixed view over the given ids, in argument order; getItemAt indexes the array directly.
     */
    private static MediaSetView set(final Long... ids) {
        return new MediaSetView() {
            public int getCount() {
                return ids.length;
            }
            public Long getItemAt(int position) {
                return ids[position];
            }
        };
    }

    /**
     * Same no-UI overrides as the inline picture and video controllers.
     */
    private OpenFileScreenController fileController() {
        return new OpenFileScreenController() {
            public Class getOpenItemScreenClass() {
                return Object.class;
            }
            public void updateMenu() {
            }
            protected TimerTask getHideActionBarTask() {
                return idle();
            }
        };
    }

    /**
     * Scheduling it does nothing, so the action bar is never hidden during a test.
     */
    private static TimerTask idle() {
        return new TimerTask() {
            public void run() {
            }
        };
    }

    /**
     * A 40 by 30 all-black RGB image encoded as JPEG, which gives a small but valid image body.
     */
    private static byte[] jpeg() throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void write(File f, byte[] content) throws Exception {
        // Creates dir and any subdirectory on first use.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // Reads in 4096-byte chunks until the stream reports end with -1, then closes it.
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The next record starting with prefix, skipping the others. */
    private String next(String prefix) throws InterruptedException {
        // Polls in 500 ms steps for up to 20 seconds; records that do not match are dropped and
        // null is returned if time runs out.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String s = shown.poll(500, TimeUnit.MILLISECONDS);
            if (s != null && s.startsWith(prefix)) {
                return s;
            }
        }
        return null;
    }

    private static Intent waitForActivity(Activity activity) throws InterruptedException {
        // Up to 200 rounds of 100 ms, about 20 seconds; each round first runs what is posted to
        // the main looper.
        for (int i = 0; i < 200; i++) {
            // A start from another thread waits for the main looper
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** A screen or display manager that records what it is asked and says yes to questions. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type, final Object uiScreen) {
        // A dynamic proxy over the interface: getUiScreen returns uiScreen, showMessage records
        // its second argument and setImage records the suggested version with its position.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        String name = m.getName();
                        if (name.equals("getUiScreen")) {
                            return uiScreen;
                        } else if (name.equals("showMessage")) {
                            shown.add("message: " + args[1]);
                        } else if (name.equals("setImage")) {
                            Object v = ((OpenItemRepresentation) args[0]).getSuggestedVersion();
                            shown.add("image: " + v + " at " + args[1]);
                        } else if (name.startsWith("ask")) {
                            ((Runnable) args[2]).run();
                        }
                        Class<?> r = m.getReturnType();
                        // Methods returning int get 0 and boolean ones get false; every other
                        // return type gets null.
                        return r == int.class ? Integer.valueOf(0) : r == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }
}
