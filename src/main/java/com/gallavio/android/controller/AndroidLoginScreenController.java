package com.gallavio.android.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.LoginScreenController;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;

/**
 * The android implementation of the login screen controller
 */

public class AndroidLoginScreenController extends LoginScreenController {

    private static final String TAG_LOG = AndroidLoginScreenController.class.getSimpleName();

    // The application context, passed to the controllers that do not extend
    // activity (and do not have a context of their own).
    private Context appContext;

    /**
     * Instantiates a new android login screen controller
     * 
     * @param controller
     *            the controller
     * @param screen
     *            the screen
     * @param networkStatus
     *            the network status
     * @param appContext
     *            the application context
     */
    public AndroidLoginScreenController(Controller controller, LoginScreen screen, NetworkStatus networkStatus, Context appContext) {
        super(controller, screen, networkStatus);
        this.appContext = appContext;
    }

    @Override
    protected AuthenticationController createAuthenticationController() {
        // The application context is passed because the authentication controller has no context
        // of its own.
        return new AndroidAuthenticationController(screen, controller, appContext);
    }

    /**
     * When changing an User (login), ask what's to be done with contacts:
     * keep or not
     */
    @Override
    public void login() {
        // The screen's UI object must be an Activity to look up the native account.
        Account existingAccount = AndroidAccountManager.getNativeAccount((Activity)screen.getUiScreen());
        // Confirmation is asked only when there are changes and a native account already exists.
        // Otherwise login proceeds at once.
        if (hasChanges() && existingAccount != null) {
            String yesString = localization.getLanguage("dialog_continue");
            String noString = localization.getLanguage("dialog_cancel");
            DialogOption yes = new DialogOption(displayManager, screen, yesString, 0) {
                @Override
                public void onClick() {
                    // Only the continue option goes on with the base login.
                    AndroidLoginScreenController.super.login();
                }
            };
            DialogOption no = new DialogOption(displayManager, screen, noString, 0);
            yes.setDark(false);
            no.setDark(true);
            String question = localization.getLanguage("alert_contacts_reset");
            displayManager.promptSelection(screen, question, new DialogOption[] { yes, no }, 0);
        } else {
            super.login();
        }
    }

    /**
     * Checks the user status on each call and lets the autologout displayer act on it.
     */
    public void checkUserDisabled() {
        // check user status everytime it is needed and perform properly action
        AutologoutWarningDisplayer.userDisabled(controller, screen);
    }
}
