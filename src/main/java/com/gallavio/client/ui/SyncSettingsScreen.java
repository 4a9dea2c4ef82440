/*
 * Screen contract for sync settings: one settings view per source, placed by index, plus bandwidth
 * saver state.
 */
package com.gallavio.client.ui;

public interface SyncSettingsScreen extends Screen {
    void setSourceSettingsViewCount(int count);
    void setSourceSettingsView(SourceSettingsView ssv, int index);
    /**
     * The saver state is read back as an int status and a large-item checkbox flag.
     */
    int getBandwidthSaverStatus();
    boolean getBandwidthSaverLargeItemCheckBoxStatus();
    void removeAllItems();

    /**
     * Creates the bandwidth saver settings item.
     *
     * @param enabled
     */
    SettingsUIItem createBandwidthSaverSetting(boolean enabled);
}
