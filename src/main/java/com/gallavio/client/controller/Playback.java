/*
 * Holds an ordered list of item locations and a current position. Every method is synchronized on
 * the playback, so players and controllers on different threads see one consistent state. Position
 * is an inner class, so getNext and getPrevious wrap with the size of the playback that created
 * them. A player moves with moveTo and reads items through getItemAt or getCurrentItemLocation,
 * which return NO_ITEM_LOCATION instead of failing; it calls unregister when done. removeItem
 * keeps the position on the same item while the list shrinks.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;

import java.util.Vector;

/**
 * The list of items that a player goes through, the position in it (a track index and a time in
 * the track) and how remote items are to be played. Moving past either end wraps around.
 */
public class Playback {

    /**
     * How the items of the playback are to be played: not decided, waiting for the user to
     * decide, only the items on the device, or all of them.
     */
    public enum PlaybackMode {
        UNDEFINED, PENDING, LOCAL_ONLY, LOCAL_AND_REMOTE
    }

    /**
     * Guarded by the playback's monitor; every access to it is inside a synchronized method.
     */
    private final Vector<ItemLocation> items = new Vector<ItemLocation>();
    /**
     * Starts unknown (track -1), so the current item is NO_ITEM_LOCATION until moveTo is called.
     */
    private Position position = new Position(-1);
    private PlaybackMode playbackMode = PlaybackMode.UNDEFINED;

    /**
     * A position in the playback: a track index and milliseconds into the track.
     */
    public class Position {

        private final Integer track;
        private final Long milliseconds;

        /**
         * @param track the track index; negative for an unknown position
         */
        public Position(int track) {
            this(Integer.valueOf(track), Long.valueOf(0));
        }

        /**
         * @param track the track index; null or negative for an unknown position
         * @param milliseconds the time in the track
         */
        public Position(Integer track, Long milliseconds) {
            this.track = track;
            // A null time is stored as 0, so equals and hashCode never meet a null time; the track
            // may still be null.
            this.milliseconds = milliseconds == null ? Long.valueOf(0) : milliseconds;
        }

        /**
         * @return the track index
         */
        public Integer getTrack() {
            return track;
        }

        /**
         * @return the time in the track, in milliseconds
         */
        public Long getMilliseconds() {
            return milliseconds;
        }

        /**
         * @return the start of the next track, the first after the last
         */
        public Position getNext() {
            int size = size();
            if (size == 0 || isUnknown()) {
                // From an unknown position, going forward starts at the first track and going
                // backward at the last; an empty playback gives -1 either way.
                return new Position(size == 0 ? -1 : 0);
            }
            // Example with 3 items: track 2 gives (2 + 1) % 3 = 0, wrapping past the end.
            return new Position((track.intValue() + 1) % size);
        }

        /**
         * @return the start of the previous track, the last before the first
         */
        public Position getPrevious() {
            int size = size();
            if (size == 0 || isUnknown()) {
                return new Position(size == 0 ? -1 : size - 1);
            }
            // Adding size before the modulo keeps the index non-negative: with 3 items, track 0
            // gives (0 - 1 + 3) % 3 = 2.
            return new Position((track.intValue() - 1 + size) % size);
        }

        /**
         * @return true if the position names no track
         */
        public boolean isUnknown() {
            return track == null || track.intValue() < 0;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Position)) {
                return false;
            }
            Position p = (Position) o;
            return (track == null ? p.track == null : track.equals(p.track))
                    && milliseconds.equals(p.milliseconds);
        }

        public int hashCode() {
            // Consistent with equals: a null track hashes as 0, and equal positions have equal
            // track and time.
            return (track == null ? 0 : track.intValue()) * 31 + milliseconds.hashCode();
        }

        public String toString() {
            return "Position[" + track + ", " + milliseconds + " ms]";
        }
    }

    /**
     * Adds an item at the end.
     */
    public synchronized void add(ItemLocation item) {
        items.addElement(item);
    }

    /**
     * @return the number of items
     */
    public synchronized int size() {
        return items.size();
    }

    /**
     * Moves to a position.
     *
     * @throws IllegalArgumentException if the track is not in the playback
     */
    public synchronized void moveTo(Position newPosition) {
        // A track equal to the size is rejected too, so right after a successful move getItemAt
        // finds an item at the position.
        if (newPosition == null || newPosition.isUnknown()
                || newPosition.getTrack().intValue() >= items.size()) {
            throw new IllegalArgumentException("No track at " + newPosition + " of " + items.size());
        }
        position = newPosition;
    }

    /**
     * @return the current position
     */
    public synchronized Position getPosition() {
        return position;
    }

    /**
     * @return the item at the position's track, or NO_ITEM_LOCATION if there is none
     */
    public synchronized ItemLocation getItemAt(Position p) {
        if (p == null || p.isUnknown() || p.getTrack().intValue() >= items.size()) {
            return ItemLocation.NO_ITEM_LOCATION;
        }
        return items.elementAt(p.getTrack().intValue());
    }

    /**
     * @return the item at the current position, or NO_ITEM_LOCATION
     */
    public synchronized ItemLocation getCurrentItemLocation() {
        return getItemAt(position);
    }

    /**
     * Removes an item. The current position keeps pointing at the same item when it stays; when
     * the current item itself goes, the position points at the item that took its place (the
     * first one if it was the last).
     *
     * @param id the item's id
     * @param sourcePlugin the item's source
     */
    public synchronized void removeItem(Long id, SourcePlugin sourcePlugin) {
        // Matching uses ItemLocation.equals against a location built from the id and the source,
        // so every entry equal to it is removed, duplicates included.
        ItemLocation toRemove = new ItemLocation(id, sourcePlugin);
        // Going from the end keeps the indexes not yet visited valid after each removal.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.elementAt(i).equals(toRemove)) {
                items.removeElementAt(i);
                if (position.isUnknown()) {
                    continue;
                }
                int track = position.getTrack().intValue();
                if (i < track) {
                    // Example: items A, B, C, D with position 2 (C). Removing B at index 1 moves
                    // the position to 1, still C. The time in the track is reset to 0.
                    position = new Position(Integer.valueOf(track - 1), Long.valueOf(0));
                } else if (i == track) {
                    // If C itself goes, position 2 now names D. If D at index 3 was current and
                    // goes, 3 equals the new size and the position wraps to 0. An emptied list
                    // makes the position unknown.
                    position = new Position(items.isEmpty() ? -1 : (track >= items.size() ? 0 : track));
                }
            }
        }
    }

    /**
     * @return how many items are on the device
     */
    public synchronized int countLocalItems() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).getFullItem().isLocal()) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return true if at least one item is on the device
     */
    public synchronized boolean hasAtLeastOneLocalItem() {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).getFullItem().isLocal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return how the items are to be played
     */
    public synchronized PlaybackMode getPlaybackMode() {
        return playbackMode;
    }

    /**
     * @param playbackMode how the items are to be played
     */
    public synchronized void setPlaybackMode(PlaybackMode playbackMode) {
        this.playbackMode = playbackMode;
    }

    /**
     * Ends the use of the playback by a player that stops for good: the position becomes unknown
     * and the mode undefined, so nothing carries on from where it was.
     */
    public synchronized void unregister() {
        // The items stay; only the position and the mode are cleared.
        position = new Position(-1);
        playbackMode = PlaybackMode.UNDEFINED;
    }

    public synchronized String toString() {
        return "Playback[" + items.size() + " items at " + position + ", " + playbackMode + "]";
    }
}
