/*
 * Builds and saves the sync settings screen. initScreen clears the screen, asks the platform
 * subclass for one view per navigation-bar source, and fills each view with its source, label,
 * placeholder icon and saved settings. When the customization enables it, it then adds the
 * bandwidth saver setting. Every item shown is also kept in the items list, which saveSettings
 * later walks. initScreen must therefore run first: until then the list is empty and saveSettings
 * saves nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.client.ui.SourceSettingsView;
import com.gallavio.client.ui.SyncSettingsScreen;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Drives the sync settings: one settings view per source of the navigation bar (switching the
 * source on or off) and the bandwidth saver. The platform creates the source views.
 */
public abstract class SyncSettingsScreenController {

    private static final String TAG_LOG = SyncSettingsScreenController.class.getSimpleName();

    protected final SyncSettingsScreen screen;
    protected final Controller controller;

    /**
     * Source views in screen order, then the bandwidth saver if one was added. saveSettings sees
     * only what is in this list.
     */
    private final Vector<SettingsUIItem> items = new Vector<SettingsUIItem>();

    /**
     * @param screen the settings screen
     * @param controller the application controller
     */
    public SyncSettingsScreenController(SyncSettingsScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
    }

    /**
     * Creates the settings view of a source.
     *
     * @param source the source
     * @return the view, or null if the source has none
     */
    protected abstract SourceSettingsView createSourceSettingsView(SourcePlugin source);

    /**
     * Puts on the screen a settings view per source, then the bandwidth saver, each showing the
     * saved settings.
     */
    public void initScreen() {
        // Both the screen and the list are cleared, so calling initScreen again replaces the items
        // instead of adding duplicates.
        screen.removeAllItems();
        items.removeAllElements();
        Vector<SourceSettingsView> views = new Vector<SourceSettingsView>();
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getNavigationBarSyncSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            SourceSettingsView view = createSourceSettingsView(source);
            // Sources without a view are skipped, so screen indexes stay contiguous. For example,
            // with three sources where the middle one has no view, the count is 2 and the views go
            // to indexes 0 and 1.
            if (view != null) {
                view.setSource(source);
                view.setTitle(source.getLabel());
                view.setIcon(controller.getCustomization().getSourcePlaceHolderIcon(source.getId()));
                // Saved settings are loaded before layout, so the view is laid out with its real
                // values.
                view.loadSettings();
                view.layout();
                views.addElement(view);
            }
        }
        // The screen is told how many views there are before they are placed by index.
        screen.setSourceSettingsViewCount(views.size());
        for (int i = 0; i < views.size(); i++) {
            screen.setSourceSettingsView(views.elementAt(i), i);
            items.addElement(views.elementAt(i));
        }
        if (controller.getCustomization().useBandwidthSaverMedia()) {
            SettingsUIItem bandwidthSaver = screen.createBandwidthSaverSetting(
                    controller.getConfiguration().getBandwidthSaverStatus() != 0);
            bandwidthSaver.loadSettings();
            items.addElement(bandwidthSaver);
        }
    }

    /**
     * Saves the settings that the user changed.
     */
    public void saveSettings() {
        boolean changed = false;
        for (int i = 0; i < items.size(); i++) {
            SettingsUIItem item = items.elementAt(i);
            // Only items reporting changes are saved.
            if (item.hasChanges()) {
                item.saveSettings();
                changed = true;
            }
        }
        // The configuration is written once, after all items, and only if at least one item
        // changed.
        if (changed) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Sync settings saved, bandwidth saver " + screen.getBandwidthSaverStatus());
            }
            controller.getConfiguration().save();
        }
    }
}
