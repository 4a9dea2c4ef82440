package com.gallavio.client.controller;

/**
 * Applies the user's sync mode (Configuration.getSyncMode) on the platform. The Controller keeps
 * the platform's handler; the platform class holds the scheduling of the synchronizations.
 */
public interface SyncModeHandler {

    /**
     * Applies the current sync mode: schedules the automatic syncs, or stops them.
     */
    void applySyncMode();
}
