package com.gallavio.client.ui;

/**
 * The splash screen (id 0), shown while the application starts.
 */
public interface SplashScreen extends Screen {
}
