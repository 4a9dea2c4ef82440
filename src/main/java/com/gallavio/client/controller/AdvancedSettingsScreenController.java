/*
 * Mirrors four settings between the Configuration and the advanced settings screen. initScreen
 * copies the saved values into the screen. saveSettings copies the screen's values back only when
 * one differs, saves them and applies a new log level straight away. The current log level is read
 * from Log itself, not from the configuration. sendLog hands the upload to SendLogHandler and
 * turns the returned status into a localized message, with the screen's send command disabled in
 * the meantime.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AdvancedSettingsScreen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * Drives the advanced settings: the roaming saver, the cloud and device marks on the thumbnails,
 * the log level and the sending of the log to the server.
 */
public class AdvancedSettingsScreenController {

    private static final String TAG_LOG = AdvancedSettingsScreenController.class.getSimpleName();

    protected final AdvancedSettingsScreen screen;
    protected final Controller controller;
    protected final Configuration configuration;
    protected final Localization localization;

    /**
     * @param screen the settings screen
     * @param controller the application controller
     */
    public AdvancedSettingsScreenController(AdvancedSettingsScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
    }

    /**
     * Shows the saved settings.
     *
     * @param devSettingsAvailable false to hide the developers' section
     */
    public void initScreen(boolean devSettingsAvailable) {
        screen.setRoamingMode(configuration.getRoamingSaverStatus());
        screen.setCloudMarkDisplayed(configuration.isCloudMarkDisplayed());
        screen.setDeviceMarkDisplayed(configuration.isDeviceMarkDisplayed());
        screen.setViewLogLevel(Log.getLogLevel());
        // Starts enabled; sendLog disables it while a send is running.
        screen.enableSendLogCommand(true);
        if (!devSettingsAvailable) {
            screen.hideDevSettingsSection();
        }
    }

    /**
     * @return true if the user changed a setting that is not saved yet
     */
    private boolean hasChanges() {
        // Compares each screen value with its saved counterpart. The log level is compared with
        // the level Log runs at, which is the level saveSettings changes.
        return screen.getRoamingStatus() != configuration.getRoamingSaverStatus()
                || screen.isCloudMarkDisplayed() != configuration.isCloudMarkDisplayed()
                || screen.isDeviceMarkDisplayed() != configuration.isDeviceMarkDisplayed()
                || screen.getViewLogLevel() != Log.getLogLevel();
    }

    /**
     * Saves the settings that the user changed. A change of the marks is sent on the bus as a
     * configuration change of type 5, so that the views redraw their thumbnails.
     */
    public void saveSettings() {
        if (!hasChanges()) {
            return;
        }
        // Computed before the setters below, because afterwards the screen and the configuration
        // agree and this comparison would always be false.
        boolean marksChanged = screen.isCloudMarkDisplayed() != configuration.isCloudMarkDisplayed()
                || screen.isDeviceMarkDisplayed() != configuration.isDeviceMarkDisplayed();
        configuration.setRoamingSaverStatus(screen.getRoamingStatus());
        configuration.setCloudMarkDisplayed(screen.isCloudMarkDisplayed());
        configuration.setDeviceMarkDisplayed(screen.isDeviceMarkDisplayed());
        // All four values are written, whether or not each one changed.
        configuration.setLogLevel(screen.getViewLogLevel());
        // Log is reinitialised with its current appender only when the level differs, so logging
        // switches to the new level and keeps the same appender.
        if (screen.getViewLogLevel() != Log.getLogLevel()) {
            Log.initLog(Log.getAppender(), screen.getViewLogLevel());
        }
        configuration.save();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Advanced settings saved");
        }
        // Only a change of a mark sends the message; a change of roaming or of the log level alone
        // does not.
        if (marksChanged) {
            BusService.sendMessage(new Configuration.ConfigurationChangeMessage(5, null));
        }
    }

    /**
     * Sends the log to the server. The command is disabled until the sending ends; the outcome is
     * shown as a message.
     */
    public void sendLog() {
        screen.enableSendLogCommand(false);
        new SendLogHandler(controller).sendLog(new SendLogHandler.SendLogObserver() {
            public void sendLogStarted() {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Sending the log");
                }
            }

            // Any status other than OK or NOT_SUPPORTED maps to the generic failure text.
            public void sendLogCompleted(int status) {
                String key;
                if (status == SendLogHandler.SEND_LOG_STATUS_OK) {
                    key = "settings_send_log_ok";
                } else if (status == SendLogHandler.SEND_LOG_STATUS_NOT_SUPPORTED) {
                    key = "settings_send_log_not_supported";
                } else {
                    key = "settings_send_log_failed";
                }
                // Re-enabled before the message, whatever the outcome, so the user can retry.
                screen.enableSendLogCommand(true);
                // Without a display manager, the re-enabled command is the only sign that the send
                // ended.
                if (controller.getDisplayManager() != null) {
                    controller.getDisplayManager().showMessage(screen, localization.getLanguage(key));
                }
            }
        });
    }
}
