package com.gallavio.client.ui;

/**
 * The terms of service screen (id 24).
 */
public interface TermsOfServiceScreen extends Screen {
}
