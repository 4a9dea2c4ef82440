package com.gallavio.client.ui;

/**
 * An item of the settings screen: it shows some settings and lets the user change them.
 */
public interface SettingsUIItem {

    /**
     * Shows the saved values of the settings.
     */
    void loadSettings();

    /**
     * Saves the values that the user chose.
     */
    void saveSettings();

    /**
     * @return true if the values shown differ from the saved ones
     */
    boolean hasChanges();
}
