/*
 * Holds one user name and password pair for basic authentication; both values are stored exactly
 * as given, with no null or empty check, and cannot change after construction.
 */
package com.gallavio.sync;

/**
 * A user name and password pair, sent to the server with HTTP basic authentication.
 */
public class BasicCredentials {

    private final String username;
    private final String password;

    /**
     * @param username the account name
     * @param password the account password
     */
    public BasicCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * @return the account name
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the account password
     */
    public String getPassword() {
        return password;
    }
}
