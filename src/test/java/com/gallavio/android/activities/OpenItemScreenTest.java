/*
 * Drives the open-item screens end to end. Rows are written straight into a source's metadata
 * table, a Previewer opens the first id as a tap on the grid does, and the activity it starts is
 * built from the captured intent. Picture tests check the title counter, paging, the detail rows
 * and how the image fits its view. One test listens on BusService for a failed preview download.
 * Music tests bind the screens to a BackgroundMusicPlayerService created here and check its
 * status, its current item and its notification. reset, picture and row are static so other screen
 * tests reuse them.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.android.activities.view.ZoomableImageView;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.VectorMediaSetView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The open item screens: a picture opened from its set, its details, a swipe to the next one, a
 * failed preview download; tracks played by the music service.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenItemScreenTest {

    private Application app;
    private AppInitializer init;
    /**
     * Shadows of every MediaPlayer created after musicService installs its listener, in creation
     * order, so lastElement is the newest player.
     */
    private final Vector<ShadowMediaPlayer> players = new Vector<ShadowMediaPlayer>();
    /** The screen that open started last. */
    private ActivityController<?> opened;

    @Before
    public void setUp() throws Exception {
        // reset runs first because it clears the singleton that getInstance would otherwise return
        // from an earlier test.
        init = reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** A new application, with none of the screens of the tests before. */
    static AppInitializer reset() throws Exception {
        // The private static field instance is set to null by reflection, so the next getInstance
        // builds a new initializer.
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The screens of the tests before are gone
        for (String stack : new String[] { "activityStack", "visibleActivityStack" }) {
            // Both fields are read with get(null), so they must be static Vectors on
            // AndroidDisplayManager. If either is renamed, this line throws NoSuchFieldException.
            Field f = AndroidDisplayManager.class.getDeclaredField(stack);
            f.setAccessible(true);
            ((Vector<?>) f.get(null)).clear();
        }
        // Storage must be mounted before getInstance builds the new application.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return AppInitializer.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pictureOpensAndSwipesToTheNext() throws Exception {
        PictureSourcePlugin pictures = (PictureSourcePlugin) init.getSourcePluginManager().getSource(16);
        // Order dates 1 and 2 give the two rows distinct dates. The title counter follows the
        // order of the ids passed to open: first is item 1 of 2.
        Long first = picture(app, pictures, "a.jpg", 1);
        Long second = picture(app, pictures, "b.jpg", 2);
        AndroidOpenItemScreen screen = open(AndroidOpenItemScreen.class, pictures, first, second);
        assertEquals("1 of 2", screen.getSupportActionBar().getTitle());

        SourceHolderViewPager pager = (SourceHolderViewPager) screen.findViewById(R.id.viewpager);
        // Pages are zero-based, so page 1 is the second picture. The idle lets the page-change
        // handling update both the title and the controller's id.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 of 2", screen.getSupportActionBar().getTitle());
        assertEquals(second, pictures.getOpenItemScreenController().getId());
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position, so
        // this finds the page at position 1.
        SourceHolderFragment page = (SourceHolderFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        assertEquals(new File(app.getFilesDir(), "b.jpg").getPath(), page.getResource());
    }

    @Test
    public void pictureFitsItsViewAgainWhenTheViewShrinks() throws Exception {
        PictureSourcePlugin pictures = (PictureSourcePlugin) init.getSourcePluginManager().getSource(16);
        AndroidOpenItemScreen screen = open(AndroidOpenItemScreen.class, pictures,
                picture(app, pictures, "a.jpg", 1));
        ZoomableImageView image = (ZoomableImageView) screen.findViewById(R.id.openitem_image);
        // A first layout at 400x300, then a shrink to 200x150. The picture is 40x30, which is 4:3
        // like both sizes, so refitting to the smaller view gives bounds 200 wide and 150 high. A
        // drawable still sized for 400 would fail this check.
        image.layout(0, 0, 400, 300);
        image.layout(0, 0, 200, 150);
        image.draw(new Canvas(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
        assertEquals(200, image.getDrawable().getBounds().width());
    }

    @Test
    public void detailsOfAPictureWithoutExifDateShowItsDate() throws Exception {
        PictureSourcePlugin pictures = (PictureSourcePlugin) init.getSourcePluginManager().getSource(16);
        AndroidOpenItemScreen screen = open(AndroidOpenItemScreen.class, pictures,
                picture(app, pictures, "a.jpg", 86400000L));

        LinearLayout details = (LinearLayout) screen.findViewById(R.id.openitem_layitemdetails);
        // The date row is expected to be the last child of the details layout.
        View last = details.getChildAt(details.getChildCount() - 1);
        Localization l = init.getController().getLocalization();
        assertEquals(l.getLanguage("open_picture_date_taken"), text(last, R.id.openitemdetail_lblLabel));
        assertEquals(l.getDate(86400000L), text(last, R.id.openitemdetail_lblValue));
    }

    @Test
    public void failedPreviewDownloadBeforeTheScreenIsShownOnIt() throws Exception {
        PictureSourcePlugin pictures = (PictureSourcePlugin) init.getSourcePluginManager().getSource(16);
        // The server is down
        Long id = row(pictures, "name", "c.jpg", "order_date", 1L, "item_path", "", "preview_path", "",
                "thumbnail_path", "", "item_remote_url", "http://127.0.0.1:1/c.jpg",
                "preview_remote_url", "http://127.0.0.1:1/c-preview.jpg", "size", 10L,
                "upload_content_status", 2L);
        // The handler runs on the thread that posts the message, because runOnSeparateThread
        // returns false. The queue hands the message to the test thread, which waits for it.
        final LinkedBlockingQueue<DownloadTaskMessage> ended = new LinkedBlockingQueue<DownloadTaskMessage>();
        // The screen's controller hears of the download before this handler
        pictures.getOpenItemScreenController();
        BusMessageHandler h = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                if (((DownloadTaskMessage) message).getMessageCode() == DownloadTaskMessage.DOWNLOAD_ENDED) {
                    ended.add((DownloadTaskMessage) message);
                }
            }
            public boolean runOnSeparateThread() {
                return false;
            }
        };
        // The handler is registered only around this one download and removed in finally, so later
        // tests never receive its messages.
        BusService.registerMessageHandler(DownloadTaskMessage.class, h);
        try {
            new Previewer(id, new VectorMediaSetView(ids(id)), pictures, init.getController()).open();
            // poll returns null after 20 s, so a download that never ends fails here with a
            // NullPointerException instead of hanging.
            assertTrue(ended.poll(20, TimeUnit.SECONDS).isFailed());
        } finally {
            BusService.unregisterMessageHandler(DownloadTaskMessage.class, h);
        }
        // The screen is built only after the failure, from the intent the Previewer started. It
        // must still show the failure as a toast once it is set up and the looper has run.
        Robolectric.buildActivity(AndroidOpenItemScreen.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(init.getController().getLocalization().getLanguage("open_item_download_failed"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoScreenClosedWhileItsBarHidesDoesNotCrash() throws Exception {
        SourcePlugin videos = init.getSourcePluginManager().getSource(128);
        File file = new File(app.getFilesDir(), "clip.mp4");
        // The file only has to exist; it holds a single byte.
        Files.write(file.toPath(), new byte[] { 1 });
        open(AndroidOpenItemScreen.class, videos, row(videos, "name", "clip.mp4", "order_date", 1L,
                "item_path", "file://" + file, "thumbnail_path", "", "item_remote_url", "", "size", 1L,
                "upload_content_status", 0L));
        // The bar hides 7 s after the item shows: its timer posts that, then the screen closes
        Thread.sleep(7500);
        // The sleep is real time, giving the 7 s delay 500 ms of margin. The screen is then
        // destroyed, and the idle runs the posted hide against the destroyed screen. The test
        // passes as long as nothing throws.
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextMovesTheServiceAndTheScreenAndTheNotificationOpensTheMainScreen() throws Exception {
        MusicSourcePlugin music = (MusicSourcePlugin) init.getSourcePluginManager().getSource(512);
        // The service is created and wired for binding before open, so the track screen binds to
        // this instance.
        BackgroundMusicPlayerService service = musicService();
        Long one = track(music, "one.mp3", 1, false);
        Long two = track(music, "two.mp3", 2, false);
        AndroidOpenTrackScreen screen = open(AndroidOpenTrackScreen.class, music, one, two,
                track(music, "three.mp3", 3, false));
        // Moves the looper 300 ms ahead, so the screen's connection and the start of playback
        // posted after setup have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, service.getStatus());
        assertEquals("1 of 3", screen.getSupportActionBar().getTitle());

        // The notification opens the main screen, which opens the track
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The saved intent inside the notification's PendingIntent shows what a tap on the
        // notification would start.
        Intent notified = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AndroidMainScreen.class.getName(), notified.getComponent().getClassName());
        // Cleared before the main screen is built from that intent. The test expects the next
        // activity it starts to be the track screen.
        init.getController().getConfiguration().setCredentialsCheckPending(false);
        Robolectric.buildActivity(AndroidMainScreen.class, notified).setup();
        // open already consumed the earlier started intents, so this is the one the main screen
        // started.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AndroidOpenTrackScreen.class.getName(), opened.getComponent().getClassName());
        assertEquals(one, opened.getExtras().get("id"));

        // What the next button runs
        screen.moveItemPlayer(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, service.getStatus());
        assertEquals(two, service.getEmbeddedPlayer().getCurrentItem().getId());
        // The newest player was given the second file, so the move created a new player for the
        // next track.
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(new File(app.getFilesDir(), "two.mp3"))),
                players.lastElement().getDataSource());
        assertEquals("2 of 3", screen.getSupportActionBar().getTitle());
        // The notification names the track that plays, and opens it
        n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("two.mp3", shadowOf(n).getContentTitle());
        assertEquals(two, shadowOf(n.contentIntent).getSavedIntent().getExtras().get("id"));
    }

    @Test
    public void nextWhilePausedShowsTheNextTrackAndPlayPlaysIt() throws Exception {
        MusicSourcePlugin music = (MusicSourcePlugin) init.getSourcePluginManager().getSource(512);
        BackgroundMusicPlayerService service = musicService();
        Long one = track(music, "one.mp3", 1, false);
        Long two = track(music, "two.mp3", 2, false);
        AndroidOpenTrackScreen screen = open(AndroidOpenTrackScreen.class, music, one, two);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // While the status is 2, one click on the play button gives -2. After the move, a second
        // click gives 2 again, with the second track current.
        screen.findViewById(R.id.opentrack_btnplay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, service.getStatus());

        screen.moveItemPlayer(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 of 2", screen.getSupportActionBar().getTitle());
        // The name label shows "two", the file name without its extension.
        assertEquals("two", ((TextView) screen.findViewById(R.id.opentrack_lblname)).getText().toString());
        screen.findViewById(R.id.opentrack_btnplay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, service.getStatus());
        assertEquals(two, service.getEmbeddedPlayer().getCurrentItem().getId());
    }

    @Test
    public void trackThatCannotBePlayedShowsItsMessageAndTheNextOnePlays() throws Exception {
        MusicSourcePlugin music = (MusicSourcePlugin) init.getSourcePluginManager().getSource(512);
        BackgroundMusicPlayerService service = musicService();
        Long two = track(music, "two.mp3", 2, false);
        // The refused track comes first. The player raises its registered IOException for it, and
        // playback is expected to go on to the second track.
        open(AndroidOpenTrackScreen.class, music, track(music, "lossless.m4a", 1, true), two);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(init.getController().getLocalization().getLanguage("open_item_music_cannot_play"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(two, service.getEmbeddedPlayer().getCurrentItem().getId());
        assertEquals(2, service.getStatus());
    }

    @Test
    public void trackThatCannotBePlayedOnASecondTrackScreenMovesOnce() throws Exception {
        MusicSourcePlugin music = (MusicSourcePlugin) init.getSourcePluginManager().getSource(512);
        BackgroundMusicPlayerService service = musicService();
        Long one = track(music, "one.mp3", 1, false);
        Long two = track(music, "two.mp3", 2, false);
        // The first screen plays "two" and is then closed, so the service has already played a
        // track before the second screen opens.
        open(AndroidOpenTrackScreen.class, music, two, one);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        opened.pause().stop().destroy();

        // The refused track is first in a set of three. One toast, "one" current and the title "2
        // of 3" together show the screen moved exactly one step, not two.
        open(AndroidOpenTrackScreen.class, music, track(music, "lossless.m4a", 3, true), one, two);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(one, service.getEmbeddedPlayer().getCurrentItem().getId());
        assertEquals(2, service.getStatus());
        assertEquals("2 of 3", ((AndroidOpenTrackScreen) opened.get()).getSupportActionBar().getTitle());
    }

    @Test
    public void trackScreenLeftBeforeTheServiceConnectsUnbindsFromIt() throws Exception {
        MusicSourcePlugin music = (MusicSourcePlugin) init.getSourcePluginManager().getSource(512);
        musicService();
        Long one = track(music, "one.mp3", 1, false);
        // The Previewer is called directly rather than through open, because open would run setup
        // and let the connection arrive.
        new Previewer(one, new VectorMediaSetView(ids(one)), music, init.getController()).open();
        shadowOf(Looper.getMainLooper()).idle();
        // Left at once: the connection to the service has not come yet
        Robolectric.buildActivity(AndroidOpenTrackScreen.class, shadowOf(app).getNextStartedActivity())
                .create().start().postCreate(null).resume().pause().stop().destroy();

        // The one connection the screen bound must have been unbound, even though it never
        // connected.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** Opens the first item of the set as a tap on its grid does, and the screen that this starts. */
    private <T extends Activity> T open(Class<T> screenClass, SourcePlugin source, Long... ids) {
        // The set holds every id in the given order and opening starts at the first, so titles
        // count from "1 of n".
        new Previewer(ids[0], new VectorMediaSetView(ids(ids)), source, init.getController()).open();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        assertEquals(ids[0], intent.getExtras().get("id"));
        // Kept in opened, so a test can later destroy the screen or read it back.
        opened = Robolectric.buildActivity(screenClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screenClass.cast(opened.get());
    }

    private static Vector<Long> ids(Long... ids) {
        // A new Vector because VectorMediaSetView is built from one.
        return new Vector<Long>(Arrays.asList(ids));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The music service, whose binder the screens get (the native players that it creates are
     * kept in players).
     */
    private BackgroundMusicPlayerService musicService() {
        // The create listener is static on ShadowMediaPlayer, so it also records players created
        // inside the service.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // The service is only created, not bound through Robolectric. The next statement makes
        // bindService for this intent return the binder from service.onBind(null), so any screen
        // that binds gets this instance.
        BackgroundMusicPlayerService service =
                Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, BackgroundMusicPlayerService.class),
                new ComponentName(app, BackgroundMusicPlayerService.class), service.onBind(null));
        return service;
    }

    /** A track on the device, a minute long, or that the player refuses. */
    private Long track(MusicSourcePlugin music, String name, long orderDate, boolean refused) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // The contents do not matter: the shadow player answers from what is registered for its
        // data source.
        Files.write(file.toPath(), new byte[] { 1 });
        // Registration is keyed by the file's Uri. item_path below points at the same file, so the
        // player's source matches this key.
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(file));
        if (refused) {
            ShadowMediaPlayer.addException(source, new IOException("Unsupported format"));
        } else {
            // MediaInfo(60000, 0) means a duration of 60000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        return row(music, "name", name, "order_date", orderDate, "item_path", "file://" + file,
                "item_remote_url", "", "mime", "audio/mpeg", "size", 1L, "upload_content_status", 0L);
    }

    /** A picture on the device, with its preview. */
    static Long picture(Application app, PictureSourcePlugin source, String name, long orderDate) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // A 40x30 RGB JPEG, used both as the item and as its preview. size is the byte length
        // actually written.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return row(source, "name", name, "order_date", orderDate, "item_path", "file://" + file,
            "preview_path", "file://" + file, "thumbnail_path", "", "item_remote_url", "",
            "size", file.length(), "upload_content_status", 0L);
    }

    /** A row of the source's items. */
    static Long row(SourcePlugin source, Object... fields) throws Exception {
        // fields alternate column name and value. An odd count throws at fields[i + 1], and an
        // unknown name throws from getColIndexOrThrow.
        Table t = source.getMetadataTable();
        Tuple row = t.createNewRow();
        for (int i = 0; i < fields.length; i += 2) {
            row.setField(row.getColIndexOrThrow((String) fields[i]), fields[i + 1]);
        }
        // The table is opened only around the insert and always closed in finally, even when the
        // insert throws.
        t.open();
        try {
            t.insert(row);
        } finally {
            t.close();
        }
        // The key is read from the row after the insert.
        return row.getKey();
    }
}
