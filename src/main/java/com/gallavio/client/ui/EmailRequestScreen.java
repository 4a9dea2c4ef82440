package com.gallavio.client.ui;

/**
 * The screen (id 3) that asks the user for an email address.
 */
public interface EmailRequestScreen extends Screen {

    /**
     * Returns the email address typed by the user.
     */
    String getEmail();

    /**
     * Fills the email field.
     */
    void setEmail(String email);
}
