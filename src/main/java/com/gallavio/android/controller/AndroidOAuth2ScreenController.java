/*
 * Plugs the Android authentication into the shared OAuth2 screen flow. When the base controller
 * calls createAuthenticationController, this override returns an AndroidAuthenticationController
 * built from the screen, the application controller and the stored application context.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.ui.OAuth2Screen;

/**
 * The Android OAuth2 screen controller: the user is logged in through the
 * AndroidAuthenticationController, which adds the Android account.
 */
public class AndroidOAuth2ScreenController extends OAuth2ScreenController {

    /**
     * Kept only to hand on to each AndroidAuthenticationController this controller creates.
     */
    private final Context appContext;

    /**
     * @param screen the OAuth2 screen, an AccountAuthenticatorActivity
     * @param controller the application controller
     * @param appContext the application context
     */
    public AndroidOAuth2ScreenController(OAuth2Screen screen, Controller controller, Context appContext) {
        super(screen, controller);
        this.appContext = appContext;
    }

    @Override
    protected AuthenticationController createAuthenticationController() {
        return new AndroidAuthenticationController(screen, controller, appContext);
    }
}
