/*
 * Each test writes rows straight into the storage tables of a plugin from AppInitializer, opens
 * AndroidMainScreen and asks the main screen controller to show that source. It then reads back
 * what the resulting AndroidFullSourceView holds: adapter item ids, laid-out ThumbnailViews, the
 * action bar title, started intents or download messages from the bus. Touches are fed in as raw
 * MotionEvents and timed by moving the main looper clock forward, so tap and long-press behaviour
 * follows ViewConfiguration. Helpers depend on order: setUp must run before item or row, and show
 * must run before thumbnail, press or clickAction, since show sets the activity and screen fields
 * that the others use.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.gallavio.android.TestSupport;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.media.picture.PictureChronologicalView;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.ui.view.ThumbnailView;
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

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Browsing a source in the main screen: the timeline grid, folders, labels, the music search,
 * multi-select and opening an item.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    private Application app;
    private AppInitializer init;
    /**
     * Both activity and screen are set by show and stay null until it is called. Tests that press
     * menu items, recreate the activity or tear it down go through them.
     */
    private ActivityController<AndroidMainScreen> activity;
    private AndroidMainScreen screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted, so code that checks the storage state sees it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        init = AppInitializer.getInstance(app);
        init.getController().getConfiguration().setCredentialsCheckPending(false);
    }

    private PictureSourcePlugin pictures() {
        // The plugin for id 16 is cast to PictureSourcePlugin; the cast throws if the manager
        // returns another plugin type for that id.
        return (PictureSourcePlugin) init.getSourcePluginManager().getSource(16);
    }

    /** Adds an item; an empty path makes it cloud only. */
    private Long item(MediaSourcePlugin source, String name, long orderDate, String path, Long folder)
            throws Exception {
        // Fills the columns the grid and the tests read, with deleted 0 so the row is live, and
        // returns the row's key read after the insert. The remote url is built from the name, so
        // each item's differs. With folder null, parent_folder_id is left unset.
        Table t = source.getMetadataTable();
        t.open();
        Tuple row = t.createNewRow();
        set(row, "name", name);
        set(row, "order_date", orderDate);
        set(row, "item_path", path);
        set(row, "thumbnail_path", "");
        set(row, "size", 1000L);
        set(row, "deleted", 0L);
        set(row, "upload_content_status", 2L);
        set(row, "item_remote_url", "http://127.0.0.1:1/" + name);
        if (folder != null) {
            set(row, "parent_folder_id", folder);
        }
        t.insert(row);
        t.close();
        return row.getKey();
    }

    private static void set(Tuple row, String col, Object value) {
        // Only Long and String values are expected. A Long goes to the Long setField and anything
        // else is cast to String, so an Integer, for example, throws ClassCastException, while
        // null passes through the String overload. An unknown column name throws from
        // getColIndexOrThrow.
        int idx = row.getColIndexOrThrow(col);
        if (value instanceof Long) {
            row.setField(idx, (Long) value);
        } else {
            row.setField(idx, (String) value);
        }
    }

    /**
     * The fields alternate a column name and its value, as in row(t, "name", "Trips", "deleted",
     * 0L). An odd count reads past the end of the array and throws ArrayIndexOutOfBoundsException.
     */
    private Long row(Table t, Object... fields) throws Exception {
        t.open();
        Tuple row = t.createNewRow();
        for (int i = 0; i < fields.length; i += 2) {
            set(row, (String) fields[i], fields[i + 1]);
        }
        t.insert(row);
        t.close();
        return row.getKey();
    }

    private AndroidFullSourceView show(int sourceId) {
        // Builds a fresh AndroidMainScreen on every call and stores it in the fields. It then
        // shows the source's detailed screen through the controller, idles so the tab is built,
        // and returns the current tab cast to AndroidFullSourceView.
        activity = Robolectric.buildActivity(AndroidMainScreen.class).setup();
        screen = activity.get();
        AndroidMainScreenController main =
                (AndroidMainScreenController) init.getController().getMainScreenController();
        main.showDetailedSourceScreen(sourceId);
        idle();
        return (AndroidFullSourceView) main.getCurrentTab();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ids of the items (metadata adapter) shown by the view, in order. */
    private static List<Long> shown(AndroidFullSourceView view) {
        // Reads only the metadata adapter, so any folder rows a combined grid shows before the
        // items are left out.
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < view.getMetadataAdapter().getCount(); i++) {
            ids.add(view.getMetadataAdapter().getItemId(i));
        }
        return ids;
    }

    /** The thumbnail of the grid that shows the item, laid out. */
    private static ThumbnailView thumbnail(AndroidFullSourceView view, Long id) {
        // An exact 480 by 800 measure and layout makes the grid build the children that fit in
        // that area, and only those children are searched.
        view.gridView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                              View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.gridView.layout(0, 0, 480, 800);
        for (int i = 0; i < view.gridView.getChildCount(); i++) {
            View child = view.gridView.getChildAt(i);
            if (child instanceof ThumbnailView && id.equals(((ThumbnailView) child).getItemId())) {
                return (ThumbnailView) child;
            }
        }
        throw new AssertionError("No thumbnail for " + id);
    }

    private static void touch(ThumbnailView tv, boolean longPress) {
        // A long press is held for the system long-press timeout plus 100 ms; a tap is held for 10
        // ms.
        press(tv, longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 10);
    }

    /** Presses the thumbnail for the time given, then lifts the finger. */
    private static void press(ThumbnailView tv, long millis) {
        // Both events land at (1,1) inside the view and share down time t, so the view sees a
        // single gesture. Moving the looper clock by millis between them lets callbacks delayed
        // from ACTION_DOWN fire once their delay has passed. The final idle runs whatever
        // ACTION_UP posted, such as the click.
        View v = (View) tv;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Picks an action of the multi-select action mode. */
    private static void clickAction(AndroidFullSourceView view, int id) {
        // The item is run by id on the action mode's menu, and the menu must report that it
        // handled it; the idle then lets any posted work finish.
        ActionMode mode = (ActionMode) view.getController().getActionMode();
        assertNotNull(mode);
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    @Test
    public void timelineShowsThePicturesNewestFirst() throws Exception {
        PictureSourcePlugin pictures = pictures();
        Long old = item(pictures, "old.jpg", 1000L, "file:///sdcard/old.jpg", null);
        Long recent = item(pictures, "recent.jpg", 3000L, "file:///sdcard/recent.jpg", null);
        Long middle = item(pictures, "middle.jpg", 2000L, "file:///sdcard/middle.jpg", null);

        // The items were inserted with order_date 1000, 3000, 2000, so the expected order, 3000,
        // 2000, 1000, cannot come from insertion order.
        AndroidFullSourceView view = show(16);

        assertTrue(view instanceof PictureChronologicalView);
        assertEquals(3, view.gridView.getAdapter().getCount());
        List<Long> expected = new ArrayList<Long>();
        expected.add(recent);
        expected.add(middle);
        expected.add(old);
        assertEquals(expected, shown(view));
        // The thumbnail found for recent must carry the row whose name column is recent.jpg, which
        // ties the grid child to its item.
        assertEquals("recent.jpg", thumbnail(view, recent).getItem().getStringField(
                thumbnail(view, recent).getItem().getColIndexOrThrow("name")));
    }

    @Test
    public void retainedViewShowsItsGridAgainAfterRecreation() throws Exception {
        PictureSourcePlugin pictures = pictures();
        item(pictures, "a.jpg", 1000L, "file:///sdcard/a.jpg", null);
        AndroidFullSourceView view = show(16);

        // recreate destroys the activity and builds it again. The checks show that the same view
        // object is kept and its grid is put back, attached, in its container with its one item.
        activity.recreate();
        idle();

        assertTrue(view == activity.get().getCurrentFullSourceView());
        assertTrue(view.gridView.getParent() == view.gridViewContainer);
        assertTrue(view.gridViewContainer.isAttachedToWindow());
        assertEquals(1, view.gridView.getAdapter().getCount());
    }

    @Test
    public void magicFolderShowsItsSubfoldersThenItsItems() throws Exception {
        PictureSourcePlugin pictures = pictures();
        Table folders = init.getSourcePluginManager().getFoldersSource().getFoldersTable();
        // Trips has type 1 and is the parent of beach, Alps and Gone. Gone is marked deleted and
        // must not appear.
        Long trips = row(folders, "name", "Trips", "type", 1L, "deleted", 0L);
        Long beach = row(folders, "name", "beach", "parent_id", trips, "deleted", 0L);
        Long alps = row(folders, "name", "Alps", "parent_id", trips, "deleted", 0L);
        row(folders, "name", "Gone", "parent_id", trips, "deleted", 1L);
        // a.jpg sits directly in Trips, b.jpg in beach and c.jpg in no folder, so only a.jpg is
        // expected among the items.
        Long inTrips = item(pictures, "a.jpg", 1000L, "file:///sdcard/a.jpg", trips);
        item(pictures, "b.jpg", 2000L, "file:///sdcard/b.jpg", beach);
        item(pictures, "c.jpg", 3000L, "file:///sdcard/c.jpg", null);
        AndroidFullSourceView view = show(16);

        assertTrue(screen.menuItemPressed(R.id.menuid_folder_pictures));
        idle();
        // The menu press replaces the current full source view, so the view is fetched again from
        // the screen.
        view = (AndroidFullSourceView) screen.getCurrentFullSourceView();

        MultipleAdapterWrapper grid = (MultipleAdapterWrapper) view.gridView.getAdapter();
        // There are three rows: the two live subfolders, Alps before beach, then the one item that
        // sits directly in Trips. The first two come from the folder adapter and the last from the
        // metadata adapter.
        assertEquals(3, grid.getCount());
        assertEquals((long) alps, grid.getItemId(0));
        assertEquals((long) beach, grid.getItemId(1));
        assertEquals((long) inTrips, grid.getItemId(2));
        assertTrue(grid.getAdapterContainginItem(1) == view.getFolderAdapter());
        assertTrue(grid.getAdapterContainginItem(2) == view.getMetadataAdapter());
        assertEquals("Trips (1)", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void deletedFolderWithNoParentLeftShowsEveryItemAgain() throws Exception {
        Table folders = init.getSourcePluginManager().getFoldersSource().getFoldersTable();
        Long trips = row(folders, "name", "Trips", "type", 1L, "deleted", 0L);
        item(pictures(), "a.jpg", 1000L, "file:///sdcard/a.jpg", trips);
        item(pictures(), "b.jpg", 2000L, "file:///sdcard/b.jpg", null);
        show(16);
        assertTrue(screen.menuItemPressed(R.id.menuid_folder_pictures));
        idle();
        AndroidFullSourceView view = (AndroidFullSourceView) screen.getCurrentFullSourceView();
        // Inside Trips only a.jpg is shown.
        assertEquals(1, shown(view).size());

        folders.open();
        // createNewRow(trips) makes a row with the folder's key, so updating it with deleted 1
        // marks Trips deleted in the table.
        Tuple gone = folders.createNewRow(trips);
        set(gone, "deleted", 1L);
        folders.update(gone);
        folders.close();

        // The filter goes with its folder, which has no parent left
        for (int i = 0; i < 50 && shown(view).size() != 2; i++) {
            // The view catches up asynchronously, so the test polls up to 50 times, 100 ms apart
            // with an idle each time, until both items show. The assertion after the loop fails if
            // about five seconds pass without that.
            Thread.sleep(100);
            idle();
        }
        assertEquals(2, shown(view).size());
    }

    @Test
    public void closedMainScreenLeavesItsViewControllerToTheCollector() throws Exception {
        // Only a weak reference to the controller is kept, so the test itself does not keep it
        // reachable.
        WeakReference<Object> controller = new WeakReference<Object>(show(16).getController());
        // pause, stop and destroy take the activity through its whole teardown. The fields are
        // cleared too, so the test holds no reference to the activity or screen.
        activity.pause().stop().destroy();
        activity = null;
        screen = null;
        // Nothing, the bus included, holds the controller of the closed grid
        for (int i = 0; i < 20 && controller.get() != null; i++) {
            // System.gc is only a request, so it is repeated up to 20 times with 100 ms pauses
            // before the test concludes the controller is still held.
            System.gc();
            Thread.sleep(100);
        }
        assertNull(controller.get());
    }

    @Test
    public void adapterAddedToACombinedListInUseShowsItsRows() throws Exception {
        MultipleAdapterWrapper list = new MultipleAdapterWrapper();
        list.addAdapter(new ArrayAdapter<String>(app, 0, new String[] { "a" }));
        assertEquals(1, list.getCount());
        // The second adapter is added after getCount has already been read once. The combined
        // count and lookup must still cover it: index 2 is one past the first adapter's single
        // row, so it lands on "c", the second adapter's second row.
        list.addAdapter(new ArrayAdapter<String>(app, 0, new String[] { "b", "c" }));
        assertEquals(3, list.getCount());
        assertEquals("c", list.getItem(2));
    }

    @Test
    public void labelShowsOnlyItsItems() throws Exception {
        PictureSourcePlugin pictures = pictures();
        Long a = item(pictures, "a.jpg", 1000L, "file:///sdcard/a.jpg", null);
        item(pictures, "b.jpg", 2000L, "file:///sdcard/b.jpg", null);
        Long c = item(pictures, "c.jpg", 3000L, "file:///sdcard/c.jpg", null);
        // Two labels exist but only Holidays has members, a and c, and the labels list is expected
        // to hold a single row.
        Long holidays = row(init.getController().getLabels().getTable(), "name", "Holidays");
        row(init.getController().getLabels().getTable(), "name", "Work");
        Table membership = pictures.getLabelMembership().getTable();
        row(membership, "label_id", holidays, "item_id", a);
        row(membership, "label_id", holidays, "item_id", c);
        AndroidFullSourceView view = show(16);
        assertEquals(3, shown(view).size());

        assertTrue(screen.menuItemPressed(R.id.menuid_set_pictures));
        idle();
        ListView labels = (ListView) screen.findViewById(R.id.actlabel_list);
        assertEquals(1, labels.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.actlabel_emptyplaceholder).getVisibility());
        // Clicking position 0, the only row, applies Holidays. The view then shows c and then a,
        // by order_date 3000 and then 1000, and b is left out.
        labels.performItemClick(null, 0, 0);
        idle();

        List<Long> expected = new ArrayList<Long>();
        expected.add(c);
        expected.add(a);
        assertEquals(expected, shown(view));
    }

    @Test
    public void labelsListWithoutLabelsShowsItsEmptyText() throws Exception {
        item(pictures(), "a.jpg", 1000L, "file:///sdcard/a.jpg", null);
        show(16);
        assertTrue(screen.menuItemPressed(R.id.menuid_set_pictures));
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.actlabel_emptyplaceholder).getVisibility());
    }

    @Test
    public void musicSearchNarrowsTheList() throws Exception {
        MusicSourcePlugin music = (MusicSourcePlugin) init.getSourcePluginManager().getSource(512);
        Long blue = track(music, "1.mp3", 1000L, "Blue Moon", "Nobody");
        Table tracks = music.getMetadataTable();
        tracks.open();
        // Only blue gets sync_status 2; the other two tracks keep whatever an unset column holds.
        Tuple refused = tracks.createNewRow(blue);
        set(refused, "sync_status", 2L);
        tracks.update(refused);
        tracks.close();
        track(music, "2.mp3", 2000L, "Red Sky", "Someone");
        Long walk = track(music, "3.mp3", 3000L, "Walk", "The Moonwalkers");
        AndroidFullSourceView view = show(512);
        assertEquals(3, shown(view).size());

        assertNotNull(view.searchBar);
        // setQuery with submit false still filters the list. "moon" matches Blue Moon by title and
        // The Moonwalkers by artist regardless of case, but not Red Sky by Someone; the result is
        // ordered walk then blue, by order_date 3000 and then 1000.
        view.searchBar.setQuery("moon", false);
        idle();

        List<Long> expected = new ArrayList<Long>();
        expected.add(walk);
        expected.add(blue);
        assertEquals(expected, shown(view));
        // A track the server refused shows the access-denied mark
        assertTrue(hasVisibleMark(thumbnail(view, blue)));
        assertTrue(!hasVisibleMark(thumbnail(view, walk)));
    }

    /**
     * A row counts as marked when one of its direct children is a visible RoundedImageView. The
     * row is cast to ViewGroup, which throws if it is not one.
     */
    private static boolean hasVisibleMark(ThumbnailView row) {
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RoundedImageView && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private Long track(MusicSourcePlugin music, String name, long orderDate, String title, String artist)
            throws Exception {
        // The item is created first with a file path, then reopened by its key to add the title
        // and artist that the search is checked against.
        Long id = item(music, name, orderDate, "file:///sdcard/" + name, null);
        Table t = music.getMetadataTable();
        t.open();
        Tuple row = t.createNewRow(id);
        set(row, "trackTitle", title);
        set(row, "trackArtist", artist);
        t.update(row);
        t.close();
        return id;
    }

    @Test
    public void longPressSelectsAndDownloadStartsOnlyTheCloudItems() throws Exception {
        PictureSourcePlugin pictures = pictures();
        Long local = item(pictures, "local.jpg", 1000L, "file:///sdcard/local.jpg", null);
        // An empty item_path makes cloud and other cloud-only items, while local has a file path.
        Long cloud = item(pictures, "cloud.jpg", 2000L, "", null);
        Long other = item(pictures, "other.jpg", 3000L, "", null);
        final LinkedBlockingQueue<Long> started = new LinkedBlockingQueue<Long>();
        // Records the item id of every DOWNLOAD_STARTED message. The blocking queue lets the test
        // wait for each id with a timeout.
        BusMessageHandler downloads = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                DownloadTaskMessage m = (DownloadTaskMessage) message;
                if (m.getMessageCode() == DownloadTaskMessage.DOWNLOAD_STARTED) {
                    started.add(m.getItemId());
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        // The handler is registered before the screen opens and unregistered in finally, so it
        // does not outlive the test.
        BusService.registerMessageHandler(DownloadTaskMessage.class, downloads);
        try {
            AndroidFullSourceView view = show(16);
            // The long press on local turns multi-select on and selects it, and the tap on cloud
            // adds a second selection.
            touch(thumbnail(view, local), true);
            assertTrue(view.getController().isMultiSelectEnabled());
            touch(thumbnail(view, cloud), false);
            assertEquals(2, view.getController().getSelectedItemsCount());
            assertTrue(thumbnail(view, local).isItemSelected());

            clickAction(view, R.id.menuid_multiselect_fullsource_download);

            // Of the two selected items only cloud has no file path, so exactly one start is
            // expected: cloud within 10 s, then nothing more for 2 s. Multi-select must be off
            // once the action has run.
            assertEquals(cloud, started.poll(10, TimeUnit.SECONDS));
            assertEquals(null, started.poll(2, TimeUnit.SECONDS));
            assertTrue(!view.getController().isMultiSelectEnabled());
        } finally {
            BusService.unregisterMessageHandler(DownloadTaskMessage.class, downloads);
        }
    }

    @Test
    public void playWithEveryItemDeselectedOpensNothing() throws Exception {
        Long a = item(pictures(), "a.jpg", 1000L, "file:///sdcard/a.jpg", null);
        AndroidFullSourceView view = show(16);
        // The long press selects a and the tap deselects it, leaving multi-select on with nothing
        // selected; play must then start no activity.
        touch(thumbnail(view, a), true);
        touch(thumbnail(view, a), false);
        assertEquals(0, view.getController().getSelectedItemsCount());

        clickAction(view, R.id.menuid_multiselect_play);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void twoQuickTapsAreTwoClicksAndNoLongPress() throws Exception {
        Long a = item(pictures(), "a.jpg", 1000L, "file:///sdcard/a.jpg", null);
        AndroidFullSourceView view = show(16);
        view.getController().setMultiSelectEnabled(true);
        idle();

        // The first tap lifts after 10 ms, the gap lasts 190 ms and the second press 350 ms, so
        // the second press ends 550 ms after the first began. In multi-select, two clicks select a
        // and then deselect it, so a count of 0 shows neither press was taken as a long press.
        press(thumbnail(view, a), 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(190));
        // Shorter than a long press, but it ends after the first tap's long press would have
        press(thumbnail(view, a), 350);

        assertEquals(0, view.getController().getSelectedItemsCount());
    }

    @Test
    public void tapWithOnlyALongClickListenerIsNoLongPress() throws Exception {
        Long a = item(pictures(), "a.jpg", 1000L, "file:///sdcard/a.jpg", null);
        AndroidFullSourceView view = show(16);
        // The click listener is removed, leaving only the long-click listener. After a short tap
        // the clock is moved on by a full long-press timeout, to show that no delayed long press
        // fires once the finger is up.
        thumbnail(view, a).setOnClickListener(null);

        touch(thumbnail(view, a), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));

        assertTrue(!view.getController().isMultiSelectEnabled());
    }

    @Test
    public void selectAllWithoutSizeLimitSelectsEveryItem() throws Exception {
        PictureSourcePlugin pictures = pictures();
        item(pictures, "a.jpg", 1000L, "file:///sdcard/a.jpg", null);
        item(pictures, "b.jpg", 2000L, "", null);
        ((MediaSourcePluginConfig) pictures.getConfig()).setMaxItemSize(0);
        AndroidFullSourceView view = show(16);

        view.getController().setMultiSelectEnabled(true);
        view.getController().selectAllItems();

        assertEquals(2, view.getController().getSelectedItemsCount());
    }

    @Test
    public void tapOpensTheItemOnScreenSeven() throws Exception {
        PictureSourcePlugin pictures = pictures();
        item(pictures, "a.jpg", 1000L, "file:///sdcard/a.jpg", null);
        Long b = item(pictures, "b.jpg", 2000L, "file:///sdcard/b.jpg", null);
        AndroidFullSourceView view = show(16);

        // A short tap on b must start AndroidOpenItemScreen for source 16, with the open-item
        // controller's current location set to b rather than the other item.
        touch(thumbnail(view, b), false);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AndroidOpenItemScreen.class.getName(), started.getComponent().getClassName());
        assertEquals(16, started.getIntExtra("SourcePluginId", -1));
        assertEquals(b, pictures.getOpenItemScreenController().getCurrentItemLocation().getId());
    }
}
