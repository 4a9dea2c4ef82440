/*
 * Screen contract that lists labels and can select one and close.
 */
package com.gallavio.client.ui;

import com.gallavio.client.source.Label;

import java.util.Vector;

public interface LabelsScreen extends Screen {
    void setLabels(Vector labels);
    void selectLabelAndClose(Label label);
    void close();
}
