package com.gallavio.client.ui;

import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.engine.Progress;

import java.util.Vector;

public interface OpenItemScreen extends Screen, Widget {

    public static interface OnPlayListener {
        public void onPlay();
    }

    /**
     * Codes start at 1, so 0 is not one of them.
     */
    public static final int PLAY = 1;
    public static final int OPEN = 2;
    public static final int DOWNLOAD = 3;
    public static final int PAUSE = 4;
    public static final int PREPARE = 5;
    public static final int RESUME = 6;
    
    /**
     * Sets the representation of the item at the given position.
     * 
     * @param image
     */
    void setImage(OpenItemRepresentation image, int position);

    /**
     * Sets whether the image can be zoomed.
     * @param zoomable
     */
    void setImageZoomable(boolean zoomable);

    void setTitle(String title);

    /**
     * Shows the action bar with the provided listener.
     *
     * @param actionBarListener
     */
    void showActionBar(OpenItemScreenController.ActionBarListener actionBarListener);
    
    void setActionBarMessage(String message);
    
    void setActionBarProgress(Progress progress);

    void close();

    void setProgressBarVisible(boolean visible);

    void toggleDetails();

    /**
     * columns and values are passed as separate Vectors, so callers must keep them in the same
     * order.
     */
    void setDetails(final String title,
    				final Vector columns,
				final Vector values,
				final String imgPath,
				final String[] mimeTypes,
				boolean showImage);

    void onFileDeleted(Integer position);

    /**
     * onPlay takes no arguments, so the listener must already know which item it plays.
     */
    void showPlayControl(OnPlayListener onPlayListener, int type);

    /**
     * Unlike showPlayControl, this takes a message instead of a listener or type.
     */
    void hidePlayControl(String message);
}
