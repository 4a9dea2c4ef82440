/*
 * Announces the start and end of an action mode on the bus: onCreateActionMode and
 * onDestroyActionMode each send a message that carries the mode, so handlers elsewhere can keep
 * the current mode and finish it. Subclasses that override these two must call the superclass, or
 * no message is sent and listeners keep a stale mode.
 */
package com.gallavio.android.controller;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

/**
 * An action mode callback that tells the bus when its action mode starts and ends, so that other
 * parts of the screen (the side drawer) can close it. Subclasses call the superclass in
 * onCreateActionMode and onDestroyActionMode.
 */
public abstract class BusNotifiedActionModeCallback implements ActionMode.Callback {

    /**
     * Sent when an action mode starts.
     */
    public static class ActionModeCreatedBusMessage extends BusMessage {

        private final ActionMode actionMode;

        /**
         * @param actionMode the action mode started
         */
        public ActionModeCreatedBusMessage(ActionMode actionMode) {
            // The base message gets a null argument; the mode travels in this class's own field
            // instead.
            super(null);
            this.actionMode = actionMode;
        }

        /**
         * @return the action mode started
         */
        public ActionMode getActionMode() {
            return actionMode;
        }
    }

    /**
     * Sent when an action mode ends.
     */
    public static class ActionModeDestroyedBusMessage extends BusMessage {

        private final ActionMode actionMode;

        /**
         * @param actionMode the action mode ended
         */
        public ActionModeDestroyedBusMessage(ActionMode actionMode) {
            super(null);
            this.actionMode = actionMode;
        }

        /**
         * @return the action mode ended
         */
        public ActionMode getActionMode() {
            return actionMode;
        }
    }

    /**
     * Tells the bus that the action mode started.
     */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        BusService.sendMessage(new ActionModeCreatedBusMessage(mode));
        // Returning true lets the action mode start. A subclass that calls this and then returns
        // false has still announced a mode that never runs.
        return true;
    }

    /**
     * Tells the bus that the action mode ended.
     */
    public void onDestroyActionMode(ActionMode mode) {
        // Sent for every mode that ends and carries that mode, so a handler can tell which mode
        // closed.
        BusService.sendMessage(new ActionModeDestroyedBusMessage(mode));
    }
}
