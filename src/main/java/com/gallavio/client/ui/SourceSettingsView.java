package com.gallavio.client.ui;

import com.gallavio.client.source.SourcePlugin;

/**
 * Defines a widget on the settings screen that can be used to set a source
 * configuration.
 */
public interface SourceSettingsView extends SettingsUIItem {
    /**
     * Sets the title of the source view.
     *
     * @param title
     */
    void setTitle(final String title);

    /**
     * Sets an icon for the source.
     *
     * @param icon
     */
    void setIcon(Bitmap icon);

    /**
     * Enables or disables the source configuration.
     * @param enabled
     */
    void setEnabled(boolean enabled);

    /**
     * Set the source associated to this view
     * @param source
     */
    void setSource(SourcePlugin source);

    /**
     * Get the source associated to this view
     */
    SourcePlugin getSource();

    /**
     * Return true if the settings changed from the saved values
     */
    @Override
    boolean hasChanges();

    /**
     * Invoked to update the UI layout.
     */
    void layout();
}
