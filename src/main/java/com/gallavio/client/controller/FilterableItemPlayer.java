/*
 * Extends the item player with a rule for which items are skipped. next and previous use it to
 * step past those items. A local file always plays, an item with no location never plays, and a
 * remote item plays unless the mode is LOCAL_ONLY or roaming is blocked. setPlayback moves a mixed
 * local and remote playback to PENDING, so the mode is decided before remote items are played or
 * skipped.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.NetworkStatus;

/**
 * A player that skips the items it cannot play: items that are nowhere, remote items when only
 * local ones are to be played (LOCAL_ONLY), and remote items while the device is roaming with the
 * roaming saver blocking connections. Moving on lands on the next item that is not skipped.
 */
public abstract class FilterableItemPlayer extends ItemPlayer {

    /**
     * May be null, and then roaming never blocks anything.
     */
    protected Configuration configuration;

    /**
     * @param sourcePlugin the source of the items
     * @param initialStatus the status to start with
     * @param configuration the settings (roaming saver)
     */
    public FilterableItemPlayer(SourcePlugin sourcePlugin, int initialStatus, Configuration configuration) {
        super(sourcePlugin, initialStatus);
        this.configuration = configuration;
    }

    /**
     * Sets the items to play. A playback of a playable source whose mode is not decided, with
     * items on the device and items only in the cloud, waits for the user's choice (PENDING, the
     * question of screen 23).
     */
    public void setPlayback(Playback playback) {
        // The parent stores the playback first; for example, 5 items of which 2 are local give 2 <
        // 5 and set PENDING, while 5 or 0 local items leave the mode unchanged.
        super.setPlayback(playback);
        if (playback != null && playback.getPlaybackMode() == Playback.PlaybackMode.UNDEFINED
                && sourcePlugin != null && sourcePlugin.isSourcePlayable()
                && playback.hasAtLeastOneLocalItem()
                && playback.countLocalItems() < playback.size()) {
            playback.setPlaybackMode(Playback.PlaybackMode.PENDING);
        }
    }

    /**
     * @return how the playback's items are to be played
     */
    protected Playback.PlaybackMode getPlaybackMode() {
        return playback == null ? Playback.PlaybackMode.UNDEFINED : playback.getPlaybackMode();
    }

    /**
     * @return true if the item cannot be played now
     */
    public boolean isToBeSkipped(ItemLocation item) {
        FileLocation full = item.getFullItem();
        // The local check comes first, so a file on the device plays whatever the mode or the
        // network state.
        if (full.isLocal()) {
            return false;
        }
        if (!full.isRemote()) {
            return true;
        }
        if (getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY) {
            return true;
        }
        // A remote item in any mode other than LOCAL_ONLY, including UNDEFINED and PENDING, is
        // skipped only when roaming blocks it.
        return isRoamingBlocked();
    }

    /**
     * @return true if every item of the playback is to be skipped
     */
    public boolean isAllToBeSkipped() {
        // A missing playback counts as all skipped.
        if (playback == null) {
            return true;
        }
        for (int i = 0; i < playback.size(); i++) {
            // Each position is built by index as an inner object of this playback.
            if (!isToBeSkipped(playback.getItemAt(playback.new Position(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next item that is not skipped (or just the next if all are).
     */
    public void next() {
        moveSkipping(true);
    }

    /**
     * Moves to the previous item that is not skipped (or just the previous if all are).
     */
    public void previous() {
        moveSkipping(false);
    }

    private void moveSkipping(boolean forward) {
        if (playback == null || playback.size() == 0) {
            return;
        }
        Playback.Position p = playback.getPosition();
        // The plain neighbour is the fallback target, used when every candidate is skipped.
        Playback.Position target = forward ? p.getNext() : p.getPrevious();
        // At most size steps are tried, so the loop ends even if every item is skipped; for
        // example, from track 0 moving forward with tracks 1 and 2 skipped, it tries 1, 2 and 3
        // and stops at 3.
        for (int i = 0; i < playback.size(); i++) {
            Playback.Position candidate = forward ? p.getNext() : p.getPrevious();
            if (!isToBeSkipped(playback.getItemAt(candidate))) {
                target = candidate;
                break;
            }
            p = candidate;
        }
        // moveTo takes the track number of the chosen position.
        moveTo(target.getTrack().intValue());
    }

    private boolean isRoamingBlocked() {
        // Only roaming saver status 2 leads to a network check; any other value never blocks.
        if (configuration == null || configuration.getRoamingSaverStatus() != 2) {
            return false;
        }
        try {
            // A new NetworkStatus is built on each call, so the roaming state is read fresh every
            // time.
            return new NetworkStatus().isDataConnectionOverNetworkRoaming();
        } catch (IllegalStateException e) {
            // The network state cannot be read: nothing is known to be blocked
            return false;
        }
    }
}
