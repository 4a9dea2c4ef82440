/*
 * Fills a labels screen with the labels a source plugin reports and passes the user's choice, or
 * cancel, back to the screen. initScreen must run before computeTitle can give a real count,
 * because the label list starts empty.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelsScreen;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Drives a screen that lists the labels of a source's items and lets the user pick one.
 */
public class LabelsScreenController {

    private static final String TAG_LOG = LabelsScreenController.class.getSimpleName();

    protected final LabelsScreen screen;
    protected final SourcePlugin sourcePlugin;
    protected final Controller controller;
    protected final Localization localization;

    /**
     * Empty until initScreen runs, so a title computed earlier shows a count of 0.
     */
    private Vector<Label> labels = new Vector<Label>();

    /**
     * @param screen the screen
     * @param sourcePlugin the source whose labels are listed
     * @param controller the application controller
     */
    public LabelsScreenController(LabelsScreen screen, SourcePlugin sourcePlugin, Controller controller) {
        this.screen = screen;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.localization = controller.getLocalization();
    }

    /**
     * Reads the labels of the source and shows them.
     */
    public void initScreen() {
        // Replaces the list rather than adding to it, so calling initScreen again shows the
        // source's labels afresh.
        labels = sourcePlugin.getLabelsForSource();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Source " + sourcePlugin.getTag() + " has " + labels.size() + " labels");
        }
        screen.setLabels(labels);
    }

    /**
     * The user picked a label: the screen returns it and closes.
     */
    public void labelSelected(Label label) {
        // The controller keeps no selection of its own; the screen is given the label to return.
        screen.selectLabelAndClose(label);
    }

    /**
     * The user left without picking a label.
     */
    public void cancel() {
        screen.close();
    }

    /**
     * @return the title of the screen: the source's name for labels, with their count
     */
    protected String computeTitle() {
        // The count is that of the last list read by initScreen, not a fresh query.
        return localization.getLanguageWithNumber("actionbar_action_labels", sourcePlugin.getTag(),
                labels.size());
    }
}
