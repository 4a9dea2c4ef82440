package com.gallavio.client.ui;

/**
 * The welcome screen (id 15), where a new user picks login or sign up.
 */
public interface WelcomeScreen extends Screen {
}
