package com.gallavio.android.controller;

import com.gallavio.android.activities.AndroidLabelsScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelsScreen;

/**
 * The android labels screen controller
 */
public class AndroidLabelsScreenController extends LabelsScreenController {
    private static final String TAG_LOG = AndroidLabelsScreenController.class.getSimpleName();

    /**
     * Instantiates a new labels screen controller.
     *
     * @param screen the screen
     * @param sourcePlugin the associated source plugin
     * @param controller the controller
     */
    public AndroidLabelsScreenController(final LabelsScreen screen, SourcePlugin sourcePlugin, Controller controller) {
        // The title is set on the UI thread after the base constructor has run. This requires the
        // screen to be an AndroidLabelsScreen.
        super(screen,sourcePlugin,  controller);
        ((AndroidLabelsScreen)screen).runOnUiThread(new Runnable() {
            public void run() {
                ((AndroidLabelsScreen)screen).setTitle(computeTitle());
            }
        });
    }
}
