package com.gallavio.client.ui;

/**
 * The login screen (id 1).
 */
public interface LoginScreen extends Screen {

    /**
     * Returns the account name typed by the user.
     */
    String getUsername();

    /**
     * Returns the password typed by the user.
     */
    String getPassword();
}
