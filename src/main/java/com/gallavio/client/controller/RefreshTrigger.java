package com.gallavio.client.controller;

/**
 * Starts and tracks the refreshes (synchronizations) of the sources. The Controller creates one
 * through its createRefreshTrigger hook; the refresh work itself is added with the main screen.
 */
public class RefreshTrigger {

    protected final Controller controller;

    /**
     * @param controller the application controller whose sources are refreshed
     */
    public RefreshTrigger(Controller controller) {
        this.controller = controller;
    }
}
