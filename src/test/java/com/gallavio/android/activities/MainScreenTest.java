/*
 * Boots the application under Robolectric and drives the main screen. The tests check the bar per
 * source and the drawer groups, click a drawer group to switch the current tab, uncheck a source
 * on the settings screen and read its drawer entry, and send connectivity broadcasts that show and
 * hide the notification bar. Every activity is started through start, which records its controller
 * so tearDown can destroy it. setUp mounts external storage before AppInitializer.getInstance
 * builds the app.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.TestSupport;
import com.gallavio.android.activities.settings.AndroidSettingsScreen;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.android.source.media.video.VideoChronologicalView;
import com.gallavio.androidsync.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: its drawer, the switch to a source, the settings that disable a source, the
 * roaming bar.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    /**
     * Controllers in the order start created them. tearDown walks the list backwards, so the last
     * screen opened is destroyed first. A test that ends a screen itself must remove it here, or
     * tearDown would drive it through pause again.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Storage is reported mounted before getInstance runs, so whatever the initializer sets up
        // sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppInitializer.getInstance(app);
    }

    @After
    public void tearDown() {
        // Reverse order: a screen opened on top of another is torn down before the one under it.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
    }

    private <T extends android.app.Activity> ActivityController<T> start(Class<T> activity) {
        // setup runs create, start, postCreate, resume and visible, so the returned screen already
        // has its views and adapters in place.
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        started.add(controller);
        return controller;
    }

    private AndroidMainScreenController mainController() {
        // The current tab is read from the controller held by the app singleton, not from the
        // screen, and is cast to the Android type to reach getCurrentTab and getCurrentTabId.
        return (AndroidMainScreenController) AppInitializer.getInstance(app).getController().getMainScreenController();
    }

    private ExpandableMenuAdapter drawer(AndroidMainScreen screen) {
        // The drawer's groups are read by position through the adapter of navigation_list, so
        // these tests depend on the order in which the adapter builds them.
        return (ExpandableMenuAdapter) ((ExpandableListView) screen.findViewById(R.id.navigation_list))
                .getExpandableListAdapter();
    }

    @Test
    public void drawerListsTheSourcesAndSwitchesToOne() {
        AndroidMainScreen screen = start(AndroidMainScreen.class).get();
        // The overview comes first, with a bar per source
        assertTrue(mainController().getCurrentTab() instanceof AndroidAllSourcesView);
        LinearLayout bars = (LinearLayout) screen.findViewById(R.id.allsources_container);
        assertEquals(4, bars.getChildCount());

        ExpandableMenuAdapter adapter = drawer(screen);
        // Group 0 is not a source: only its item id -123456 is checked. The four sources therefore
        // take groups 1 to 4, one for each of the four bars above.
        assertEquals(-123456, adapter.getGroup(0).getItemId());
        assertEquals("Pictures", adapter.getGroup(1).getTitle().toString());
        assertEquals("Videos", adapter.getGroup(2).getTitle().toString());
        assertEquals("Files", adapter.getGroup(3).getTitle().toString());
        assertEquals("Music", adapter.getGroup(4).getTitle().toString());
        // The Pictures group has two child entries under it.
        assertEquals(2, adapter.getChildrenCount(1));

        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.navigation_list);
        // Clicks position 2, which the assertions above show is Videos, passing its group id and
        // no view. The idle then runs the tab switch that the click posts.
        list.performItemClick(null, 2, adapter.getGroupId(2));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mainController().getCurrentTab() instanceof VideoChronologicalView);
        // After choosing Videos, the current tab id is 128.
        assertEquals(128, mainController().getCurrentTabId());
        assertEquals("Videos", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void disablingASourceInTheSettingsDisablesItsDrawerEntry() {
        AndroidMainScreen screen = start(AndroidMainScreen.class).get();
        assertTrue(drawer(screen).getGroup(1).isEnabled());

        ActivityController<AndroidSettingsScreen> settings = start(AndroidSettingsScreen.class);
        // Uses the first row of the sources container. The assertion below, on the source with id
        // 16, is what ties that row to Pictures.
        View picturesSettings = ((LinearLayout) settings.get().findViewById(R.id.settings_sourcescontainer)).getChildAt(0);
        CheckBox enabled = (CheckBox) picturesSettings.findViewById(R.id.sourcesettings_chkenabled);
        assertTrue(enabled.isChecked());
        enabled.performClick();
        // The settings screen is closed here and dropped from started, so the checks below run
        // after it is destroyed and tearDown does not destroy it a second time.
        settings.pause().stop().destroy();
        started.remove(settings);

        assertFalse(AppInitializer.getInstance(app).getSourcePluginManager().getSource(16).getConfig().getEnabled());
        assertFalse(drawer(screen).getGroup(1).isEnabled());
        // Only the unchecked source's group changes; the Videos group stays enabled.
        assertTrue(drawer(screen).getGroup(2).isEnabled());
    }

    @Test
    public void roamingBarShowsOnlyWhileRoamingWithDataRoamingOn() {
        AndroidMainScreen screen = start(AndroidMainScreen.class).get();
        Button bar = (Button) screen.findViewById(R.id.btnnotificationbar);
        // Data roaming is switched on before any network change, so the bar is decided by the
        // roaming flag in setNetwork alone.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);

        setNetwork(true);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Besides being visible, the bar must carry some text.
        assertTrue(bar.getText().toString().length() > 0);

        setNetwork(false);
        assertEquals(View.GONE, bar.getVisibility());
    }

    private void setNetwork(boolean roaming) {
        // A connected mobile network whose roaming flag is the only thing that differs between the
        // two calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        // The broadcast makes the screen re-read the active network set just above. The network
        // must therefore be installed before the broadcast is sent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advances the main looper by 3 s, so anything the screen posts with a delay inside that
        // window runs before the caller checks the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
