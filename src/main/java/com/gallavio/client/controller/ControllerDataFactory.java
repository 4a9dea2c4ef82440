/*
 * Builds the navigator and the labels for the Controller, which calls each method once from its
 * synchronized getters and keeps the result; subclasses must supply createLabels and may override
 * createAppFlowNavigator.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.AppFlowNavigator;

/**
 * Creates the data that the Controller shares with the screen controllers. The Controller asks
 * for each piece on first use. The platform gives the storage (createLabels).
 */
public abstract class ControllerDataFactory {

    /**
     * @return the navigator of the application flow
     */
    public AppFlowNavigator createAppFlowNavigator(Configuration configuration,
            Customization customization) {
        // The default navigator gets the same configuration and customization objects that the
        // Controller holds.
        return new AppFlowNavigator(configuration, customization);
    }

    /**
     * @return the labels, over the platform's labels table
     */
    public abstract Labels createLabels();
}
