/*
 * Holds a source's per-user settings: an enabled flag that starts true, a size limit that stays 0
 * unless code in a subclass or in the package sets it, and a set-up flag that only ever goes from
 * false to true. SourcePluginManager reads the set-up and enabled flags to decide which sources
 * count as working.
 */
package com.gallavio.client.source;

/**
 * The settings of a source: whether the user enabled it, the maximum size of its items, and
 * whether its set-up has been completed (only then the source is working).
 */
public class SourcePluginConfig {

    /**
     * Starts true, so a new source counts as enabled until setEnabled(false) is called.
     */
    protected boolean enabled = true;
    protected long maxItemSize;
    private boolean setupCompleted;

    /**
     * @return true if the user enabled the source
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * @param enabled true to enable the source
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the maximum size of an item in bytes; 0 or less means no limit
     */
    public long getMaxItemSize() {
        return maxItemSize;
    }

    /**
     * Marks the set-up of the source as completed: from now on the source is working.
     */
    public void sourceSetupCompleted() {
        setupCompleted = true;
    }

    /**
     * @return true once the set-up of the source has been completed
     */
    public boolean isSetupCompleted() {
        return setupCompleted;
    }
}
