package com.gallavio.client.ui;

/**
 * The screen where the user picks the items of a source to upload.
 */
public interface SelectiveUploadScreen extends Screen {

    /**
     * Shows or hides the screen's progress indicator.
     */
    void setVisibilityOfProgressBar(boolean visible);
}
