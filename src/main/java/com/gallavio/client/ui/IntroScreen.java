package com.gallavio.client.ui;

/**
 * The intro screen (id 14), shown the first time the application runs.
 */
public interface IntroScreen extends Screen {
}
