package com.gallavio.client.ui;

import com.gallavio.client.ui.view.FullSourceViewContainer;

/**
 * Balloon help can be anchored either by a position or by a Widget. The same hide and visibility
 * calls serve both.
 */
public interface MainScreen extends Screen, FullSourceViewContainer {
    void setTitle(String title);
    void close();
    void updateSyncInProgressIndicator();
    void setPendingError(boolean pendingError);

    /**
     * Instruct the screen to show the balloon help at the established position.
     */
    void showBalloonHelp(int anchorPosition, String balloonHelpText);

    /**
     * Instruct the screen to hide the balloon help that is eventually displayed.
     */
    void hideBalloonHelp();

    /**
     * Inform the caller about the current visibility of the balloon help.
     */
    boolean isBalloonHelpVisible();

    /**
     * Instruct the screen to show the balloon help at the position of the anchor element.
     *
     * @param anchor
     */
    void showBalloonHelp(Widget anchor, String balloonHelpText);
}
