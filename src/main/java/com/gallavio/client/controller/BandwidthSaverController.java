/*
 * Decides whether a transfer runs now, is refused, or waits for the user's answer. The decision
 * uses the current network state and two settings in the Configuration. The roaming saver is
 * checked first, then the bandwidth saver, which applies only on a connected non-Wi-Fi link when
 * the task reports an item above LARGE_ITEM_SIZE. A refusal runs the optional CancelTask. A
 * question hands the task and a cancel runnable to askYesNoQuestion.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;

/**
 * Runs transfers under the user's bandwidth saver setting. The Controller creates the one
 * instance on first use. While roaming with the roaming saver on (status 2) no transfer runs.
 * With the bandwidth saver on (a status other than 0) and no Wi-Fi, a transfer of items bigger
 * than LARGE_ITEM_SIZE runs only if the user agrees; otherwise the transfer runs at once.
 */
public class BandwidthSaverController {

    private static final String TAG_LOG = BandwidthSaverController.class.getSimpleName();

    /** Items above this size (bytes) are worth a question before going over mobile data. */
    public static final long LARGE_ITEM_SIZE = 5L * 1024 * 1024;

    /**
     * A transfer to run.
     */
    public interface ContinueTask extends Runnable {
        /**
         * @param size a size in bytes
         * @return true if the transfer moves at least one item bigger than the size
         */
        public boolean transfersItemsBiggerThan(long size);
    }

    /**
     * What to do when the transfer does not run.
     */
    public interface CancelTask extends Runnable {
    }

    protected final Controller controller;

    /**
     * @param controller the application controller
     */
    public BandwidthSaverController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Runs a transfer under the bandwidth saver, with nothing to do if it does not run.
     */
    public void performTaskUnderBandwidthSaverControl(Screen screen, ContinueTask task,
            boolean download, boolean postponable, boolean silent) {
        performTaskUnderBandwidthSaverControl(screen, task, null, download, postponable, silent);
    }

    /**
     * Runs a transfer under the bandwidth saver.
     *
     * @param screen the screen that asks, for the question and the messages
     * @param task the transfer
     * @param cancelTask run when the transfer does not run; may be null
     * @param download true for a download, false for an upload (the wording of the question)
     * @param postponable true if a refused transfer is done later on Wi-Fi (the wording)
     * @param silent true to refuse without asking the user
     */
    public void performTaskUnderBandwidthSaverControl(Screen screen, final ContinueTask task,
            final CancelTask cancelTask, boolean download, boolean postponable, boolean silent) {
        Configuration configuration = controller.getConfiguration();
        Localization localization = controller.getLocalization();
        DisplayManager displayManager = controller.getDisplayManager();
        NetworkStatus networkStatus = null;
        // If the network state cannot be read, networkStatus stays null, both saver checks are
        // skipped and the transfer runs.
        try {
            networkStatus = new NetworkStatus();
        } catch (IllegalStateException e) {
            Log.error(TAG_LOG, "Network state unknown, running the transfer", e);
        }
        // Roaming blocks only when the roaming saver status is exactly 2 and the data connection
        // is roaming; any other status falls through to the bandwidth check.
        if (networkStatus != null && configuration.getRoamingSaverStatus() == 2
                && networkStatus.isDataConnectionOverNetworkRoaming()) {
            Log.info(TAG_LOG, "Roaming saver blocks the transfer");
            if (screen != null && displayManager != null) {
                displayManager.showMessage(screen,
                        localization.getLanguage("roaming_bar_roaming_connections_blocked"));
            }
            runCancel(cancelTask);
            return;
        }
        // Mobile means connected but not over Wi-Fi. With no connection at all, overMobile is
        // false and the task runs directly.
        boolean overMobile = networkStatus != null && networkStatus.isConnected()
                && !networkStatus.isWiFiConnected();
        // The task is asked about sizes only when the saver is on and the link is mobile. For
        // example, with the saver on and a mobile link, a 6 × 1024 × 1024 byte item leads to the
        // question, while a 4 MB item runs at once.
        if (configuration.getBandwidthSaverStatus() != 0 && overMobile
                && task.transfersItemsBiggerThan(LARGE_ITEM_SIZE)) {
            // When there is no way to ask, or when told to stay silent, a large mobile transfer is
            // refused rather than run.
            if (silent || screen == null || displayManager == null) {
                Log.info(TAG_LOG, "Bandwidth saver holds a large transfer back");
                runCancel(cancelTask);
                return;
            }
            // A download always gets the download wording. For an upload, postponable picks the
            // postpone variant.
            String key = download ? "bandwidth_saver_download_question"
                    : (postponable ? "bandwidth_saver_upload_postpone_question"
                                   : "bandwidth_saver_upload_question");
            displayManager.askYesNoQuestion(screen, localization.getLanguage(key), task,
                    new Runnable() {
                        public void run() {
                            // Goes through runCancel, so a null cancel task is allowed.
                            runCancel(cancelTask);
                        }
                    }, 0);
            // Returns without running the task; whether it runs is left to the user's answer.
            return;
        }
        task.run();
    }

    private void runCancel(CancelTask cancelTask) {
        if (cancelTask != null) {
            cancelTask.run();
        }
    }
}
