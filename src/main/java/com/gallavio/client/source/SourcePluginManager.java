/*
 * Keeps the registered sources in a Vector, at most one per id, and answers lookups and filtered
 * views of them. Every public method synchronizes on the manager. The enumerations it returns are
 * built on fresh vectors, so a later registration does not change an enumeration already handed
 * out. All working-source queries go through collectWorkingSources, which keeps registration order
 * and drops sources that have no config or whose set-up is unfinished.
 */
package com.gallavio.client.source;

import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the application's sources, in the order they were registered, and the folders source.
 * A source is working once its set-up has been completed.
 */
public class SourcePluginManager {

    private static final String TAG_LOG = SourcePluginManager.class.getSimpleName();

    private final Vector<SourcePlugin> sources = new Vector<SourcePlugin>();

    private FoldersPlugin foldersSource;

    /**
     * Adds a source. A source registered again with the same id replaces the older one.
     *
     * @param source the source to add
     */
    public synchronized void register(SourcePlugin source) {
        // The old element is removed before the new one is added, so a source registered again
        // under the same id moves to the last position in every enumeration.
        SourcePlugin old = getSource(source.getId());
        if (old != null) {
            sources.removeElement(old);
        }
        sources.addElement(source);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Registered source " + source.getTag());
        }
    }

    /**
     * @param id a source id
     * @return the registered source with this id, or null
     */
    public synchronized SourcePlugin getSource(int id) {
        for (int i = 0; i < sources.size(); i++) {
            SourcePlugin s = sources.elementAt(i);
            if (s.getId() == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * @return every registered source
     */
    public synchronized Enumeration<SourcePlugin> getRegisteredSources() {
        // Copies the vector, so the caller enumerates a snapshot rather than the live list that
        // register may change.
        return new Vector<SourcePlugin>(sources).elements();
    }

    /**
     * @return the registered sources whose set-up has been completed
     */
    public synchronized Enumeration<SourcePlugin> getWorkingSources() {
        return collectWorkingSources(false).elements();
    }

    /**
     * @return the working sources that the user enabled
     */
    public synchronized Enumeration<SourcePlugin> getEnabledAndWorkingSources() {
        return collectWorkingSources(true).elements();
    }

    /**
     * @return the sources shown in the navigation bar: the working ones, enabled or not
     */
    public synchronized Enumeration<SourcePlugin> getNavigationBarSyncSources() {
        // Uses the same filter as getWorkingSources, so disabled sources are kept here, unlike in
        // getEnabledAndWorkingSources.
        return collectWorkingSources(false).elements();
    }

    /**
     * @param foldersSource the source of the folders of the user's items
     */
    public synchronized void setFoldersSource(FoldersPlugin foldersSource) {
        this.foldersSource = foldersSource;
    }

    /**
     * @return the source of the folders of the user's items
     */
    public synchronized FoldersPlugin getFoldersSource() {
        return foldersSource;
    }

    /**
     * With enabledOnly false only the set-up flag matters; with true, a source also needs
     * getEnabled(). Example: A (set up, disabled) and B (set up, enabled) give [A, B] and [B].
     */
    private Vector<SourcePlugin> collectWorkingSources(boolean enabledOnly) {
        Vector<SourcePlugin> res = new Vector<SourcePlugin>();
        for (int i = 0; i < sources.size(); i++) {
            SourcePlugin s = sources.elementAt(i);
            SourcePluginConfig config = s.getConfig();
            if (config != null && config.isSetupCompleted()
                    && (!enabledOnly || config.getEnabled())) {
                res.addElement(s);
            }
        }
        return res;
    }
}
