package com.gallavio.client.ui;

/**
 * The login screen (id 1).
 */
public interface LoginScreen extends Screen {
}
