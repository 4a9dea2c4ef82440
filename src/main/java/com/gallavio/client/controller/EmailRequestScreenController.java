/*
 * Runs the email request screen: it prefills the field with the device's own address, checks what
 * the user typed, and sends a valid address to the server on a background thread while a progress
 * dialog shows. On success the address and related flags are saved in the configuration and this
 * screen is swapped for the next one in the app flow. On a SapiException the dialog is hidden and
 * a localized error message is shown instead. The progress dialog id is static, so every instance
 * shares the same show and hide state.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.EmailRequestScreen;
import com.gallavio.platform.DeviceInfoInterface;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class EmailRequestScreenController {
    
    private static final String TAG_LOG = "EmailRequestScreenController";
    
    private EmailRequestScreen screen;
    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private DisplayManager displayManager;
    
    /**
     * progressDialogId is static, so all controller instances share it. -1 means no progress dialog is
     * showing.
     */
    private static int progressDialogId = -1;
    
    public EmailRequestScreenController(EmailRequestScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        
        configuration = controller.getConfiguration();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
    }
    
    public void initScreen() {
        DeviceInfoInterface devInfo = configuration.getDeviceInfo();
        String defaultEmail = devInfo.getEmailAddress();
        // Only a non-empty device address prefills the field; otherwise the screen keeps whatever
        // it already shows.
        if (StringUtil.isNotNullNorEmpty(defaultEmail)) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Found default email address: " + defaultEmail);
            }
            screen.setEmail(defaultEmail);
        }
    }
    
    public void updateEmail() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateEmail");
        }
        String email = screen.getEmail();
        // Validation runs on the calling thread, so an invalid address never starts the worker
        // thread; it only shows a localized message and nothing is saved.
        if (isValidEmail(email)) {
            new UpdateEmailThread(email).start();
        } else {
            String msg = localization.getLanguage("emailrequestscreen_msgInvalidEmail");
            showMessage(msg);
        }
    }
    
    /**
     * Callback called by the UpdateEmailThread. When the email update operation
     * succeeds the next screen in flow is started.
     * 
     * @param email the new user address
     */
    protected void emailUpdated(String email) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "emailUpdated");
        }
        // All three flags and the address are set before the single save() call, so they are
        // written together.
        configuration.setEmailRequestPending(false);
        configuration.setEmail(email);
        // Save the new settings
        configuration.setNewAccountCreated(true);
        configuration.save();
        
        // The email update has been completed. Exit the
        // screen and move to the next one.
        AppFlowNavigator appFlowNavigator = controller.getAppFlowNavigator();
        // The value 3 is passed to the navigator as is to pick the screen that follows this one.
        int nextScreen = appFlowNavigator.getNextScreenInFlow(3);
        try {
            // A failure while hiding or showing is only logged, so the configuration saved above
            // stays changed even if the next screen never appears.
            displayManager.hideScreen(screen);
            displayManager.showScreen(nextScreen);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show next screen", ex);
        }
        
    }
    
    /**
     * Checks the validity of an email
     * @param email the email string
     * @return true if the given string is a valid address, false otherwise
     */
    private boolean isValidEmail(String email) {
        return StringUtil.isValidEmail(email);
    }
    
    private class UpdateEmailThread extends Thread {
        
        private String email;
        
        public UpdateEmailThread(String email) {
            this.email = email;
        }
        
        public void run() {
            try {
                // The progress dialog is shown before the blocking profile call, so the user sees
                // it while the request runs.
                updateStarted();
                ProfileHelper profileHelper = new ProfileHelper(controller, configuration);
                profileHelper.updateUserEmail(email);
                // This is reached only when updateUserEmail returns without throwing a
                // SapiException.
                updateSuccess(email);
            } catch (SapiException ex) {
                // The email update failed
                updateFailed(ex);
            }
        }
        
        private void updateStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Email update started");
            }
            showProgressDialog(localization.getLanguage("message_please_wait"));
        }
        
        private void updateSuccess(String email) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Email update succeeded");
            }
            hideProgressDialog();
            // emailUpdated runs on this worker thread, so the configuration save and the screen
            // switch happen off the caller's thread.
            emailUpdated(email);
        }
        
        private void updateFailed(SapiException ex) {
            Log.error(TAG_LOG, "Email update failed", ex);
            hideProgressDialog();
            String msg = LocalizationUtils.getMessageFromException(ex, localization);
            showMessage(msg);
        }
    }
    
    public boolean backPressed() {
        return true;
    }
    
    protected void showProgressDialog(String msg) {
        // While an id is stored, further requests open no new dialog, so at most one progress
        // dialog is tracked at a time.
        if (progressDialogId == -1) {
            progressDialogId = displayManager.showProgressDialog(screen, msg);
        }
    }
    
    protected void hideProgressDialog() {
        // Resetting the id to -1 lets the next showProgressDialog open a new dialog; calling this
        // again while no dialog shows does nothing.
        if (progressDialogId != -1) {
            displayManager.dismissProgressDialog(screen, progressDialogId);
            progressDialogId = -1;
        }
    }
    
    protected void showMessage(String msg) {
        displayManager.showMessage(screen, msg);
    }
}
