/*
 * Builds and drives the navigation drawer's side menu, in which a home entry, one expandable group
 * per navigation-bar source and the statically inflated entries feed an ExpandableMenuAdapter.
 * Group and child clicks mark the entry checked, close any open action mode and are forwarded to
 * the activity's onOptionsItemSelected, so the drawer shares the activity's menu handling.
 * Expanding a group collapses the others and toggles the visibility of the source's folder entry.
 * Bus messages keep the current action mode in the mode field and enable or disable source groups
 * while the drawer is live.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.android.controller.BusNotifiedActionModeCallback;
import com.gallavio.android.controller.SlidingMenuMessage;
import com.gallavio.androidsync.R;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Enumeration;

/**
 * Serves as the list's click and expand listener, the drawer listener and a bus handler, so one
 * instance has to be registered for each of these roles.
 */
public class SlidingMenuHelper implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, DrawerLayout.DrawerListener, BusMessageHandler {

    /**
     * Position passed to the most recent onGroupExpand, or -1 if no group has been expanded yet;
     * collapseAllGroups does not reset it.
     */
    private int lastExpanded = -1;
    private SourcePluginManager sourcePluginManager;
    private ExpandableListView listView;
    private SherlockFragmentActivity mainActivity;
    private DrawerLayout mDrawerLayout;
    /**
     * Action mode most recently reported as created on the bus; it is cleared only when that same
     * instance is reported destroyed.
     */
    private ActionMode mode;

    private static final String TAG_LOG = SlidingMenuHelper.class.getName();

    public SlidingMenuHelper(SherlockFragmentActivity mainActivity,
            ExpandableListView listView, SourcePluginManager sourcePluginManager, DrawerLayout mDrawerLayout) {

        this.mainActivity = mainActivity;
        this.listView = listView;
        this.sourcePluginManager = sourcePluginManager;
        this.mDrawerLayout = mDrawerLayout;

        // Subscribing here lets mode be tracked and source groups be enabled without the activity
        // calling this helper directly; receiveMessage handles all three types.
        Bus.getInstance().registerMessageHandler(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(SlidingMenuMessage.class, this);

    }

    /**
     * Returns a new menu on each call, built from the sources as they are now, so a caller that
     * caches it will not see later changes to the source list.
     */
    public Menu getMenu() {
        return createMenu(mainActivity, sourcePluginManager);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) parent.getExpandableListAdapter();

        // Children are looked up by the row id rather than by group and child position, so the
        // adapter has to hand out ids that it can map back to menu items.
        MenuItem item = adapter.getItem(id);

        adapter.setCheckedMenuId(item.getItemId());
        
        return onItemClick(item);
    }

    /**
     * Only source groups with a submenu are searched, by comparing the group item's id, which
     * addSourceMenuItem sets to the plugin id, with the given id; closing the drawers happens only
     * when a match is found.
     */
    private void setItemEnabled(int id, boolean enabled) {
        ExpandableListView list = getListView();
        if (list != null) {
            ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) list.getExpandableListAdapter();

            MenuItem item = null;
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (adapter.getGroup(i).getSubMenu() != null) {
                    adapter.getGroup(i).getSubMenu();
                    if (adapter.getGroup(i).getSubMenu().getItem().getItemId() == id) {
                        item = adapter.getGroup(i).getSubMenu().getItem();
                        break;
                    }
                }
            }

            if (item != null) {
                item.setEnabled(enabled);
                mDrawerLayout.closeDrawers();
            }


        }
    }

    /**
     * Returning the activity's result tells the list whether the click was consumed; when it is,
     * the list skips its own toggling and groups open only through the explicit expandGroup call
     * below.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) parent.getExpandableListAdapter();
        MenuItem group = adapter.getGroup(groupPosition);

        SourcePlugin s = null;
        if (this.sourcePluginManager.getSource(group.getItemId()) != null) {
            s = this.sourcePluginManager.getSource(group.getItemId());
        }
        // Only an enabled source with a submenu is expanded, so a disabled media source can still
        // be selected but its set and folder children stay hidden.
        if (s != null) {
            if (s.getConfig().getEnabled()) {
                if (group.hasSubMenu()) {
                    parent.expandGroup(groupPosition);
                }
            }
        }

        // The group is marked checked before the activity sees the click, so the highlight changes
        // even if the activity ignores the item.
        adapter.setCheckedMenuId(adapter.getGroup(groupPosition).getItemId());

        if (id == 0) {
            id = adapter.getGroup(groupPosition).getItemId();
        }

        return onItemClick(adapter.getGroup(groupPosition));
    }

    @Override
    public void onGroupExpand(int groupPosition) {

        // Called by the list after any expansion, including the one from onGroupClick; no null
        // check is made on the list here, unlike collapseAllGroups.
        ExpandableListView list = getListView();
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) list.getExpandableListAdapter();

        // Collapsing every other position means the drawer never shows two sources open after an
        // expansion.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (groupPosition == i) {
                continue;
            }
            list.collapseGroup(i);
        }

        MenuItem group = adapter.getGroup(groupPosition);

        SourcePlugin s = null;
        if (this.sourcePluginManager.getSource(group.getItemId()) != null) {
            s = this.sourcePluginManager.getSource(group.getItemId());
        }

        if (s != null) {
            if (s.getConfig().getEnabled()) {
                if (group.hasSubMenu()) {
                    SubMenu submenu = group.getSubMenu();
                    for (int i = 0; i < submenu.size(); i++) {
                        MenuItem item = submenu.getItem(i);
                        int itemId = item.getItemId();
                        // A folder child is shown only when hasFolders is true, for example hidden
                        // when the folders source is absent and shown once it returns a magic
                        // folder.
                        if (isFolderMenuItemId(itemId)) {
                            boolean hasFolders = hasFolders(itemId);
                            boolean visible = item.isVisible();
                            // The adapter is rebuilt and notified only when visibility actually
                            // changes, which avoids a redraw on every expansion.
                            if (visible != hasFolders) {
                                item.setVisible(hasFolders);
                                adapter.rebuild();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }

        lastExpanded = groupPosition;
    }

    /**
     * The answer depends only on the folders source and its magic folder, so every folder entry
     * shares the same result.
     */
    private boolean hasFolders(int itemId) {
        FoldersPlugin foldersPlugin = this.sourcePluginManager.getFoldersSource();
        return foldersPlugin != null && foldersPlugin.getFolders().retrieveMagicFolder() != null;
    }

    /**
     * Collapses each group by position using the adapter's current count and does nothing when no
     * list is set.
     */
    public void collapseAllGroups() {
        ExpandableListView list = getListView();
        if (list != null) {
            for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
                list.collapseGroup(i);
            }
        }
    }

    public int getExpandedGroupPosition() {
        return lastExpanded;
    }

    private ExpandableListView getListView() {
        return listView;
    }

    /**
     * Central click path: a null item is reported as unhandled, otherwise any action mode is
     * finished first so that the selection is not handled underneath a contextual bar.
     */
    private boolean onItemClick(MenuItem item) {
        if (item == null) {
            return false;
        }

        closeActionMode();

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Sliding menu selected item " + item.getTitle() + " id is " + item.getItemId());
        }
        
        return mainActivity.onOptionsItemSelected(item);
    }

    /**
     * Finishing can fail when the mode has already ended but its destroyed message has not yet
     * arrived; the error is logged and the click still goes on to the activity.
     */
    private void closeActionMode() {
        if (mode != null) {
            try {
                mode.finish();
            } catch (Exception e) {
                Log.error(TAG_LOG, "unable to close actionmode " + mode + 
                        ", can be caused by some concurrency or delay in the " +
                        " bus message delivery. It can be ok if it does not happens too often", e);
            }
        }

    }

    /**
     * Entries are added in order home, then one group per navigation-bar source in enumeration
     * order, then the inflated resource entries, all with order 0, so insertion order decides
     * placement.
     */
    private Menu createMenu(Context c, SourcePluginManager sourcePluginManager) {
        Menu menu = newMenuInstance(c);

        final String homeTitle = AppInitializer.getInstance(c).getLocalization().getLanguage("sidemenu_allsources_title");
        // The home entry uses a fixed id for both its group and item
        MenuItem homeItem = menu.add(AndroidMainScreenController.HOME_ID, AndroidMainScreenController.HOME_ID, 0, homeTitle);
        homeItem.setIcon(R.drawable.slidingmenu_imghome);
        homeItem.setCheckable(true);

        Enumeration<SourcePlugin> sources = sourcePluginManager.getNavigationBarSyncSources();
        while (sources.hasMoreElements()) {
            SourcePlugin s = sources.nextElement();
            addSourceMenuItem(s, menu, c);
        }

        MenuInflater inflater = new MenuInflater(c);
        inflater.inflate(R.menu.menu_sidemenu, menu);

        return menu;
    }

    /**
     * Each group uses the plugin id as both group id and item id, which is what onGroupClick,
     * onGroupExpand and setItemEnabled use to find the source again.
     */
    private void addSourceMenuItem(SourcePlugin sourcePlugin, Menu menu, Context c) {
        SubMenu sourceMenu = null;
        sourceMenu = menu.addSubMenu(sourcePlugin.getId(), sourcePlugin.getId(), 0, sourcePlugin.getLabel());
        sourceMenu.getItem().setCheckable(true);

        int iconRes = getIconResForSource(sourcePlugin);

        sourceMenu.setIcon(iconRes);
        sourceMenu.getItem().setEnabled(true);
        if (sourcePlugin.isMedia()) {
            addSubItems(sourcePlugin, c, sourceMenu);
        }

        // The group is first enabled and then disabled when the source's config is off, so the
        // final state always follows the config at build time.
        if (!sourcePlugin.getConfig().getEnabled()) {
            sourceMenu.getItem().setEnabled(false);
        }
    }

    /**
     * Both children use the plugin id as their group id and get ids from getSetMenuId and
     * getFolderMenuId, so getSourcePluginIdFromMenuItemId can map them back.
     */
    private void addSubItems(SourcePlugin sourcePlugin, Context c, SubMenu sourceMenu) {
        MenuItem label = sourceMenu.add(sourcePlugin.getId(), getSetMenuId(sourcePlugin), 0, getSetString(sourcePlugin, c));
        label.setIcon(getIconResForSourceSet(sourcePlugin));
        label.setCheckable(true);

        MenuItem folder = sourceMenu.add(sourcePlugin.getId(), getFolderMenuId(sourcePlugin), 0, getFolderString(sourcePlugin, c));
        folder.setIcon(getIconResForSourceFolder(sourcePlugin));
        folder.setCheckable(true);
    }

    /**
     * Reverses the per-source ids: for example menuid_folder_videos gives 128, the same value
     * getFolderMenuId maps to menuid_folder_videos; selective upload ids map the same way and any
     * unknown id gives 0.
     */
    public static int getSourcePluginIdFromMenuItemId(int itemId) {
        switch (itemId) {
            case R.id.menuid_set_pictures:
            case R.id.menuid_folder_pictures:
            case R.id.menuid_selective_upload_pictures:
                return 16;
            case R.id.menuid_set_videos:
            case R.id.menuid_folder_videos:
            case R.id.menuid_selective_upload_videos:
                return 128;
            case R.id.menuid_set_music:
            case R.id.menuid_folder_music:
            case R.id.menuid_selective_upload_music:
                return 512;
            case R.id.menuid_set_files:
            case R.id.menuid_folder_files:
            case R.id.menuid_selective_upload_files:
                return 256;
        default:
            return 0;
        }
    }

    /**
     * Matches only the four per-source folder ids, not the generic menuid_folder used for other
     * plugin ids, so onGroupExpand never changes the visibility of that generic entry.
     */
    public static boolean isFolderMenuItemId(int itemId) {
        return itemId == R.id.menuid_folder_music || itemId == R.id.menuid_folder_files
                || itemId == R.id.menuid_folder_pictures || itemId == R.id.menuid_folder_videos;
    }

    /**
     * Plugin ids without a case fall back to the shared menuid_set id, which
     * getSourcePluginIdFromMenuItemId maps to 0.
     */
    private static int getSetMenuId(SourcePlugin sourcePlugin) {
        int id = R.id.menuid_set;
        switch (sourcePlugin.getId()) {
            case 16:
                id = R.id.menuid_set_pictures;
                break;
            case 128:
                id = R.id.menuid_set_videos;
                break;
            case 256:
                id = R.id.menuid_set_files;
                break;
            case 512:
                id = R.id.menuid_set_music;
                break;
            default:
                break;
        }
        return id;
    }

    private static int getFolderMenuId(SourcePlugin sourcePlugin) {
        int id = R.id.menuid_folder;
        switch (sourcePlugin.getId()) {
            case 16:
                id = R.id.menuid_folder_pictures;
                break;
            case 128:
                id = R.id.menuid_folder_videos;
                break;
            case 256:
                id = R.id.menuid_folder_files;
                break;
            case 512:
                id = R.id.menuid_folder_music;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Any plugin id without a case keeps the warning drawable, so a new source shows that icon
     * until a case is added.
     */
    private static int getIconResForSource(SourcePlugin sourcePlugin) {
        int iconRes = R.drawable.common_imgwarning;
        switch (sourcePlugin.getId()) {
            case 1:
                iconRes = R.drawable.slidingmenu_imgcontact;
                break;
            case 2:
                iconRes = R.drawable.slidingmenu_imgcalendar;
                break;
            case 16:
                iconRes = R.drawable.slidingmenu_imgpicture;
                break;
            case 128:
                iconRes = R.drawable.slidingmenu_imgvideo;
                break;
            case 256:
                iconRes = R.drawable.slidingmenu_imgfile;
                break;
            case 512:
                iconRes = R.drawable.slidingmenu_imgmusic;
                break;
        }
        Log.debug(TAG_LOG, "returning icon res " + iconRes + " for source " + sourcePlugin.getLabel());
        return iconRes;
    }

    /**
     * Plugin ids without a case fall back to the collections_labels drawable.
     */
    private static int getIconResForSourceSet(SourcePlugin sourcePlugin) {
        int iconRes = R.drawable.collections_labels;
        switch (sourcePlugin.getId()) {
            case 128:
                iconRes = R.drawable.slidingmenu_imgalbumvideo;
                break;
            case 256:
                iconRes = R.drawable.slidingmenu_imgset;
                break;
            case 512:
                iconRes = R.drawable.slidingmenu_imgplaylist;
                break;
            case 16:
                iconRes = R.drawable.slidingmenu_imgalbum;
                break;
        }
        return iconRes;
    }

    private static int getIconResForSourceFolder(SourcePlugin sourcePlugin) {
        return R.drawable.slidingmenu_imgfolder;
    }

    /**
     * The localized text is trimmed of its count placeholder, for example "Labels (${N})" becomes
     * "Labels", since the menu shows no count.
     */
    private static String getSetString(SourcePlugin sourcePlugin, Context c) {
        String s = AppInitializer.getInstance(c).getLocalization().getLanguageWithSource("actionbar_action_labels", sourcePlugin.getTag());
        s = StringUtil.replaceAll(s, " (${N})", "");
        return s;
    }

    /**
     * Same trimming as getSetString, applied to the folders label of the source.
     */
    private static String getFolderString(SourcePlugin sourcePlugin, Context c) {
        String s = AppInitializer.getInstance(c).getLocalization().getLanguageWithSource("actionbar_action_folders", sourcePlugin.getTag());
        s = StringUtil.replaceAll(s, " (${N})", "");
        return s;
    }

    /**
     * A MenuBuilder gives a standalone menu not attached to the action bar, which createMenu then
     * fills in.
     */
    private Menu newMenuInstance(Context context) {
        return new MenuBuilder(context);
    }

    /**
     * Each drawer callback asks the activity to rebuild its options menu, so action bar items can
     * follow the drawer state; during a slide this happens on every offset change.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Do nothing
    }

    /**
     * The destroyed message clears mode only when it refers to the stored instance, so a late
     * destroy for an older mode does not drop a newer one.
     */
    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof BusNotifiedActionModeCallback.ActionModeCreatedBusMessage) {
            mode = (((BusNotifiedActionModeCallback.ActionModeCreatedBusMessage) message).getActionMode());
        } else if (message instanceof BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage &&
                (((BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage) message).getActionMode()) == mode) {
            mode = null;
        } else if (message instanceof SlidingMenuMessage) {
            SlidingMenuMessage m = (SlidingMenuMessage) message;
            if (m.getMessageCode() == SlidingMenuMessage.MESSAGE_INVALIDATE_OPTIONS_MENU) {
                // Nothing to do
            } else if (m.getMessageCode() == SlidingMenuMessage.MESSAGE_ENABLED_VALUE_CHANGE) {
                // Enables or disables the group of the given source. An invalidation is ignored.
                setItemEnabled(m.getSourceId(), m.isEnabled());
            }
        }
    }

    /**
     * Returns false when the bus asks whether delivery should use a separate thread.
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    
}
