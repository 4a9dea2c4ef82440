/*
 * Keeps the play state of one source's items over a Playback and posts every status change on the
 * bus as an ItemPlayerStatusChangeMessage that carries the source and a track. Subclasses supply
 * play, pause and replay. The base class moves between items through seek, which repositions the
 * playback and marks the next play as starting from the stored position. moveTo is the one place
 * that chains these calls: it posts status -1 with the target track, seeks, then either plays on
 * the attached screen or falls back to status -2. Other threads read the status and the first flag
 * through getStatus and isFirst.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * Plays the items of a playback. Its status is -2 (paused, or not started), -1 (moving to
 * another item), 0 (stopped by an error), 1 (preparing) or 2 (playing); every change is posted on
 * the bus as an ItemPlayerStatusChangeMessage. Moving to another item while a play is requested
 * plays the new item on the attached screen.
 */
public abstract class ItemPlayer implements BusMessageHandler {

    private static final String TAG_LOG = ItemPlayer.class.getSimpleName();

    /** Paused, or not started. */
    public static final int STATUS_PAUSED = -2;
    /** Moving to another item. */
    public static final int STATUS_MOVING = -1;
    /** Stopped by an error. */
    public static final int STATUS_STOPPED = 0;
    /** Preparing to play. */
    public static final int STATUS_PREPARING = 1;
    /** Playing. */
    public static final int STATUS_PLAYING = 2;

    /**
     * Tells that the status of a source's player changed.
     */
    public static class ItemPlayerStatusChangeMessage extends BusMessage {

        private final SourcePlugin sourcePlugin;
        private final int status;
        private final int track;

        /**
         * @param sourcePlugin the source of the player
         * @param status the new status
         * @param track the track the player is on, or moving to for status -1
         */
        public ItemPlayerStatusChangeMessage(SourcePlugin sourcePlugin, int status, int track) {
            super(null);
            this.sourcePlugin = sourcePlugin;
            this.status = status;
            this.track = track;
        }

        /**
         * @return the source of the player
         */
        public SourcePlugin getSourcePlugin() {
            return sourcePlugin;
        }

        /**
         * @return the new status
         */
        public int getStatus() {
            return status;
        }

        /**
         * @return the track the player is on, or moving to for status -1
         */
        public int getTrack() {
            return track;
        }

        public String toString() {
            // Tolerates a null source by printing null in place of its tag.
            return "ItemPlayerStatusChangeMessage[" + (sourcePlugin != null ? sourcePlugin.getTag() : null)
                    + ", status " + status + ", track " + track + "]";
        }
    }

    protected Playback playback;
    protected SourcePlugin sourcePlugin;

    /**
     * Volatile, as is first, so a value written by one thread is seen by the next read of
     * getStatus or isFirst on another thread.
     */
    private volatile int status;
    private volatile boolean first = true;
    /**
     * Set by attach and cleared by quit; moveTo only plays again when it is not null.
     */
    private OpenItemScreen screen;

    /**
     * @param sourcePlugin the source of the items
     * @param initialStatus the status to start with
     */
    public ItemPlayer(SourcePlugin sourcePlugin, int initialStatus) {
        this.sourcePlugin = sourcePlugin;
        this.status = initialStatus;
    }

    /**
     * @return the items played, or null before a playback is set
     */
    public Playback getPlayback() {
        return playback;
    }

    /**
     * @param playback the items to play
     */
    public void setPlayback(Playback playback) {
        this.playback = playback;
    }

    /**
     * @return the item at the current position, or NO_ITEM_LOCATION
     */
    public ItemLocation getCurrentItem() {
        return playback == null ? ItemLocation.NO_ITEM_LOCATION : playback.getCurrentItemLocation();
    }

    /**
     * @return the status: -2 paused, -1 moving, 0 stopped, 1 preparing, 2 playing
     */
    public int getStatus() {
        return status;
    }

    /**
     * Changes the status and, if it is another than getStatus reports, posts it on the bus with
     * the current track.
     */
    public void setStatus(int newStatus) {
        setStatus(newStatus, currentTrack());
    }

    private void setStatus(int newStatus, int track) {
        // Compared before the assignment, so a repeated status such as 2 followed by 2 posts no
        // second message; the log line and the reset of first below still run.
        boolean changed = getStatus() != newStatus;
        status = newStatus;
        // Reaching status 2 means the play has started from the stored position, so the next play
        // no longer starts there until seek or setFirst sets first again.
        if (newStatus == STATUS_PLAYING) {
            first = false;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Status " + newStatus + " on track " + track);
        }
        if (changed) {
            sendMessage(new ItemPlayerStatusChangeMessage(sourcePlugin, newStatus, track));
        }
    }

    private int currentTrack() {
        // -1 stands for no track when there is no playback yet or its position is unknown; this is
        // the track that setStatus(int) posts.
        if (playback == null || playback.getPosition().isUnknown()) {
            return -1;
        }
        return playback.getPosition().getTrack().intValue();
    }

    /**
     * Posts a status message on the bus.
     */
    protected void sendMessage(ItemPlayerStatusChangeMessage msg) {
        BusService.sendMessage(msg);
    }

    /**
     * @return true while a play is requested: the player is preparing or playing
     */
    public boolean isPlayRequested() {
        // Read once, so both comparisons see the same value even if another thread changes the
        // status in between.
        int currentStatus = getStatus();
        return currentStatus == STATUS_PREPARING || currentStatus == STATUS_PLAYING;
    }

    /**
     * @param first true when the position stored in the playback is where the next play starts
     *        (after a pause or a seek), false once the play started from it
     */
    public void setFirst(boolean first) {
        this.first = first;
    }

    /**
     * @return true when the next play starts from the position stored in the playback
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * Attaches the screen on which the items are shown and played.
     *
     * @return true if the player is ready to play on it
     */
    public boolean attach(OpenItemScreen screen) {
        // The base class always reports that it is ready.
        this.screen = screen;
        return true;
    }

    /**
     * The screen goes away: the player forgets it.
     */
    public void quit(OpenItemScreen screen) {
        // Only the screen currently attached is forgotten, so a screen that leaves after another
        // one was attached does not detach the newer one.
        if (this.screen == screen) {
            this.screen = null;
        }
    }

    /**
     * Plays the current item.
     *
     * @return true if the play started (or is starting)
     */
    public abstract boolean play(OpenItemScreen screen);

    /**
     * Pauses the play.
     *
     * @return true if a play was paused
     */
    public abstract boolean pause();

    /**
     * Plays the current item again from its start.
     */
    public abstract void replay();

    /**
     * Gets ready to play the current item: the status becomes 1.
     */
    public void prepareToPlay() {
        setStatus(STATUS_PREPARING);
    }

    /**
     * Moves to the next item.
     */
    public void next() {
        // With no playback, or an empty one, nothing moves and no status is posted.
        if (playback != null && playback.size() > 0) {
            // Goes to the start of the track that the position's getNext reports, not to a time
            // inside it.
            moveTo(playback.getPosition().getNext().getTrack().intValue());
        }
    }

    /**
     * Moves to the previous item.
     */
    public void previous() {
        if (playback != null && playback.size() > 0) {
            moveTo(playback.getPosition().getPrevious().getTrack().intValue());
        }
    }

    /**
     * Moves to the start of a track through seek: posts status -1 with the track, then plays it
     * if a play was requested, else the player pauses on it.
     */
    public void moveTo(int track) {
        if (playback == null) {
            return;
        }
        // Taken before the status becomes -1, because isPlayRequested is false at -1; a player at
        // status 2 keeps keepPlaying true through the move.
        boolean keepPlaying = isPlayRequested();
        // Posts -1 with the target track rather than the current one, so listeners learn where the
        // player is heading: for track 4 the message carries status -1 and track 4.
        setStatus(STATUS_MOVING, track);
        // Seeks to the track with no time. seek sets first, so the play below starts from this new
        // position.
        seek(playback.new Position(track), 1);
        // Without an attached screen there is nowhere to play, so a move that was meant to keep
        // playing also ends paused.
        if (keepPlaying && screen != null) {
            play(screen);
        } else {
            // Posted with the new current track, because seek has already moved the playback.
            setStatus(STATUS_PAUSED);
        }
    }

    /**
     * Moves within the current track by the given time (back when negative).
     */
    public void jump(int milliseconds) {
        if (playback == null || playback.getPosition().isUnknown()) {
            return;
        }
        Playback.Position p = playback.getPosition();
        // Clamped at zero, so a backward jump near the start lands on the start of the track: at
        // 3000 ms, jump(-5000) seeks to 0 ms, while jump(1500) seeks to 4500 ms.
        long ms = Math.max(0, p.getMilliseconds().longValue() + milliseconds);
        // Keeps the current track and goes through seek, so the status does not change here and
        // the next play starts at the new time.
        seek(playback.new Position(p.getTrack(), Long.valueOf(ms)), 1);
    }

    /**
     * Goes to a position; the next play starts there.
     *
     * @param position the position
     * @param pressedCount how many times the user asked for it in a row
     */
    public void seek(Playback.Position position, int pressedCount) {
        if (playback == null) {
            return;
        }
        // The base class ignores pressedCount; it only moves the playback and marks the next play
        // as starting from there.
        playback.moveTo(position);
        setFirst(true);
    }

    /**
     * Players hear nothing by default.
     */
    public void receiveMessage(BusMessage message) {
    }

    public boolean runOnSeparateThread() {
        return false;
    }
}
