/*
 * Screen contract for advanced settings covering roaming, cloud and device marks, and logs, with
 * methods to hide each section.
 */
package com.gallavio.client.ui;

public interface AdvancedSettingsScreen extends Screen {
    /**
     * Roaming is set as a mode but read back through getRoamingStatus, both as plain ints.
     */
    void setRoamingMode(int mode);
    int getRoamingStatus();
    boolean isCloudMarkDisplayed();
    void setCloudMarkDisplayed(boolean displayed);
    boolean isDeviceMarkDisplayed();
    void setDeviceMarkDisplayed(boolean displayed);
    void enableSendLogCommand(boolean enable);
    void setViewLogLevel(int level);
    int getViewLogLevel();
    void hideDevSettingsSection();
    void hideLogsSection();
    void hideRoamingSection();
    void hideSendLogCommand();
}
