/*
 * Stand-in for the Facebook Android SDK (3.x), which cannot be had here: a plain sign-in service
 * with only the members that the app calls. See stubs/facebook/README.md.
 */
package com.facebook.model;

/**
 * The profile of the signed-in user.
 */
public interface GraphUser {

    /**
     * The SDK's GraphUser also has getId, getName and more.
     */
    public String getFirstName();

    public String getLastName();
}
